package app.datastream;

/**
 * The item view delegate of MessageListAdapter: the list has one kind of row (a data-stream item,
 * laid out by MessageListAdapter itself), so the delegate only marks that kind in ItemDelegateMap.
 */
public final class DataStreamItemDelegate {
}
