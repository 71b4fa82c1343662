/*
 * NameDialog callbacks: onConfirm from the confirm button, onRename from the other action button;
 * the name is never empty.
 */
package app.dialog;

public interface OnNameActionListener {
    void onConfirm(String name);
    void onRename(String name);
}
