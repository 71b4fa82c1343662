package app.dialog;

/**
 * Told when the confirm button of an InfoDialog is pressed: the record file it asked about is
 * taken (named and kept).
 */
public interface ActionListener {

    void onFileSelected();
}
