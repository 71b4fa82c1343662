/*
 * Extends the grid message with buttons and a focus index, and overrides toJsonString to write
 * them after the title and rows.
 */
package com.draronex.appcore.diagnosis.message;

import java.io.Serializable;
import java.util.Locale;

public class ShelfMessage extends GridMessage implements Serializable {

    public DTCMessage.ButtonItem[] buttons;

    public int focus;

    @Override
    public String toJsonString() {
        // Rows reuse GridRow.toJsonArrayString, so this part matches GridMessage's output; the
        // buttons go through DTCMessage.ButtonItem.
        String rowArrStr = GridRow.toJsonArrayString(rows);
        String btArrStr = DTCMessage.ButtonItem.toJsonArrayString(buttons);
        return String.format(Locale.ENGLISH,
                "{\"title\":\"%s\",\"rows\":%s,\"buttons\":%s,\"focus\":%d}",
                title, rowArrStr, btArrStr, focus);
    }
}
