/*
 * Decodes a grid packet into a ShelfMessage and flushes it with code 32. The message holds escaped
 * column titles, rows and buttons, with a header row only when some title is non-empty.
 * onUserInput handles two value-carrying commands: key -1 sets a selected position and key -2 sets
 * a range, and both rewrite the key to -1987. If the command then reports active, it is answered
 * through the controller's unlock calls. onStart creates the counters that onUserInput reads, so
 * it must run first, and a packet must be stored before non-cancel input arrives.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.GridMessage;
import com.draronex.appcore.diagnosis.message.ShelfMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import java.util.concurrent.atomic.AtomicInteger;

public final class ShelfHandler extends BaseProcessor {
    public FilePacket request;
    /**
     * Created once by onStart and kept across restarts, so rangeStart and rangeEnd are never
     * reset.
     */
    public AtomicInteger rangeStart;
    public AtomicInteger rangeEnd;
    /**
     * Reset to -1 on every onStart; it is the position sent with non-cancel commands.
     */
    public AtomicInteger selectedIndex;
    /**
     * The same object the caller passed in, so rewriting its key also changes the caller's action.
     */
    public UserInput pendingCommand;

    public ShelfHandler(DiagnosisController controller, int type) {
        super(controller, type);
    }

    @Override
    public final void onStart(int flag) {
        request = null;

        if (rangeStart == null) {
            rangeStart = new AtomicInteger(0);
        }

        if (rangeEnd == null) {
            rangeEnd = new AtomicInteger(0);
        }

        if (selectedIndex == null) {
            selectedIndex = new AtomicInteger(-1);
        } else {
            selectedIndex.set(-1);
        }
    }

    @Override
    public final void onStop(int flag) {
        request = null;
    }

    @Override
    public final void handleMessage(DAVMServiceClient sender, FilePacket request, DAVMNotification pdu) {
        this.request = request;

        ShelfMessage message = new ShelfMessage();
        message.title = DataUtils.escapeString(request.getHeader().getTitle());

        // Column count comes from the item index, row count from the item count, and the focus
        // from the focus index.
        int columnCount = request.getHeader().getFixedHeader().getItemIndex();
        int rowCount = request.getHeader().getFixedHeader().getItemCount();
        message.focus = request.getHeader().getFixedHeader().getFocusIndex();

        ByteReader reader = new ByteReader();
        reader.reset(request.getBodyIndex(), request.getBody());

        GridMessage.GridRow headerRow = new GridMessage.GridRow();
        headerRow.cols = new String[columnCount];
        boolean hasTitle = false;

        for (int i = 0; i < columnCount; i++) {
            // This per-column unsigned short is read and discarded, keeping the reader aligned on
            // the title that follows.
            reader.readUnsignedShort();

            String title = DataUtils.escapeString(reader.readString("UTF-8"));

            if (!TextUtils.isEmpty(title)) {
                hasTitle = true;
            }

            headerRow.cols[i] = title;
        }

        int dataIndex = 0;

        // A header row is added only if some title is non-empty; it takes slot 0 and data rows
        // shift by one, so 3 data rows become 4 rows.
        if (hasTitle) {
            message.rows = new GridMessage.GridRow[rowCount + 1];
            message.rows[0] = headerRow;
            dataIndex = 1;
        } else {
            message.rows = new GridMessage.GridRow[rowCount];
        }

        for (int i = 0; i < rowCount; i++) {
            GridMessage.GridRow row = new GridMessage.GridRow();
            row.cols = new String[columnCount];
            for (int j = 0; j < columnCount; j++) {
                row.cols[j] = DataUtils.escapeString(reader.readString("UTF-8"));
            }
            message.rows[i + dataIndex] = row;
        }

        int buttonCount = reader.readUnsignedShort();
        // Each button is an escaped text, a mask byte and its position as key.
        message.buttons = new DTCMessage.ButtonItem[buttonCount];
        for (int i = 0; i < buttonCount; i++) {
            DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
            button.text = DataUtils.escapeString(reader.readString("UTF-8"));
            button.mask = reader.readByte();
            button.key = i;
            message.buttons[i] = button;
        }

        String msgJson = message.toJsonString();
        context.message.setBody(msgJson);
        context.message.setCode(32);
        context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient sender, FilePacket request, DummyDAVMNotification pdu) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput action) {
        pendingCommand = action;

        if (action.values != null && action.values.length > 0) {
            // Key -1 takes the first value as the selected position; Integer.valueOf throws on
            // non-numeric text.
            if (action.key == -1) //sets current position
            {
                selectedIndex.set(Integer.valueOf(action.values[0]));
                pendingCommand.key = -1987;
            } else if (action.key == -2 && action.values.length == 2) {
                rangeStart.set(Integer.valueOf(action.values[0]));
                rangeEnd.set(Integer.valueOf(action.values[1]));
                pendingCommand.key = -1987;
            }
        }

        // Cancel (0xFFFC) goes through sendUnlockSelectedKey. Any other active key is sent with
        // the packet's item index and the selected position, so `request` must be non-null here.
        if (pendingCommand.isActive()) {
            if (pendingCommand.key == 0xFFFC) //cancel action
            {
                context.sendUnlockSelectedKey(pendingCommand.key);
            } else {
                context.sendUnlockUsedByCds(pendingCommand.key, request.getHeader().getFixedHeader().getItemIndex(), selectedIndex.get());
            }

            // The key is rewritten to -1987 once the command has been sent.
            pendingCommand.key = -1987;
        }

        return true;
    }
}
