/*
 * Carries one copy-install event: the archive path, its error code and its action.
 */
package app.diag;

public final class InstallEvent {
    public String archiveFile;
    public int errorCode;
    public String action;
}
