/*
 * Holds the selected row index that ActDiagnosisHandler sends as the right index.
 */
package com.draronex.appcore.diagnosis;

public final class SelectionState {
    public int selectedIndex;
}
