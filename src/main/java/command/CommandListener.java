package command;

/**
 * Entry of a dummy package's session state: while it is present, the package's messages are
 * delivered to its client (SettingsDispatcher's session mode).
 */
public final class CommandListener {
}
