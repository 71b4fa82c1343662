/*
 * Decodes a table packet into a PlayMessage and flushes it as JSON with code 15. The header's item
 * index gives the column count and its item count gives the row count. The body holds one
 * width/alignment pair per column, followed by the cells row by row. Widths are normalized to
 * fractions of their total. Row selections are answered by writing the key into the stored packet,
 * so handleMessage must have run since the last onStart or onStop.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.PlayMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

/**
 * 播放表格
 */
public final class PlayTableHandler extends BaseProcessor {
    public FilePacket request;

    public PlayTableHandler(DiagnosisController controller, int type) {
        super(controller, type);
    }

    @Override
    public final void onStart(int flag) {
        request = null;
    }

    @Override
    public final void onStop(int flag) {
        request = null;
    }

    @Override
    public final void handleMessage(DAVMServiceClient sender, FilePacket request, DAVMNotification pdu) {
        this.request = request;

        PlayMessage message = new PlayMessage();
        message.title = request.getHeader().getTitle();

        // Columns come from the item-index field, not a dedicated column field.
        int columnCount = request.getHeader().getFixedHeader().getItemIndex();
        int rowCount = request.getHeader().getFixedHeader().getItemCount();

        message.columns = new PlayMessage.Column[columnCount];
        message.rows = new PlayMessage.Row[rowCount];

        ByteReader reader = new ByteReader();
        reader.reset(request.getBodyIndex(), request.getBody());

        float totalCol = 0;
        for (int i = 0; i < columnCount; i++) {
            PlayMessage.Column col = new PlayMessage.Column();
            col.widthScale = reader.readUnsignedShort();

            // A width of 0 is raised to 1, so every column gets a share and the total is nonzero
            // whenever there are columns.
            if (col.widthScale == 0)
                col.widthScale = 1;

            int alignment = reader.readUnsignedShort();

            // 1 means center and 2 means right; any other value falls back to left.
            switch (alignment) {
                case 1:
                    col.alignment = PlayMessage.Alignment.CENTER;
                    break;
                case 2:
                    col.alignment = PlayMessage.Alignment.RIGHT;
                    break;
                default:
                    col.alignment = PlayMessage.Alignment.LEFT;
                    break;
            }

            totalCol += col.widthScale;
            message.columns[i] = col;
        }

        for (int i = 0; i < columnCount; i++) {
            // For example, widths 1, 2 and 1 give a total of 4 and become 0.25, 0.5 and 0.25.
            message.columns[i].widthScale = message.columns[i].widthScale / totalCol;
        }

        for (int i = 0; i < rowCount; i++) {
            PlayMessage.Row row = new PlayMessage.Row();
            row.cols = new String[columnCount];
            for (int j = 0; j < columnCount; j++) {
                // Cells are read row-major: columnCount UTF-8 strings per row.
                row.cols[j] = reader.readString("UTF-8");
            }
            message.rows[i] = row;
        }

        // Only when the utility's item count is 1 is the UI asked to report row selection, and the
        // header's selected index copied.
        boolean notify = DiagnosisUtils.getItemCount(request) == 1;
        message.notifyWhenSelectRow = notify;

        if (notify) {
            message.selectedIndex = request.getHeader().getFixedHeader().getSelectedIndex();
        }

        // Clamp to the last row; for example, with 5 rows an index of 7 becomes 4.
        if (message.selectedIndex >= rowCount) {
            message.selectedIndex = rowCount - 1;
        }

        String msgJson = JSON.toJSONString(message);
        context.message.setBody(msgJson);
        context.message.setCode(15);
        context.flushMessage();
    }

    @Override
    public final void handleDummyMessage(DavmClient sender, FilePacket request, DummyDAVMNotification pdu) {
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput action) {
        // Throws if no packet has been received since onStart or onStop cleared `request`.
        request.getHeader().getFixedHeader().setSelectedIndex(action.key);

        request.writeTo(context.buffer);
        DiagnosisUtils.stampTime(context.parameter);
        DiagnosisUtils.sendContent(context.buffer, context.parameter, context);

        return true;
    }
}
