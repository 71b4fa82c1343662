package app.datastream2;

/**
 * Gives ListAdapter the layout of its items and fills an item's views.
 */
public interface ItemBinder {

    int getLayoutId();

    void bindViewHolder(Object data, ItemViewHolder holder, int position);
}
