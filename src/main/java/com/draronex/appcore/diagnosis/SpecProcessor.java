/*
 * Shows a paged list of name, value and unit rows with buttons and a prompt, and tracks the window
 * of rows the user is viewing. A packet with selected index 255 is only a query: it is answered
 * with 65529, a start position and a size computed from the stored actionIndex, countLimit and
 * itemCount. Any other packet rebuilds spec, sends it as JSON with code 12, and then unlocks with
 * the pending key, a clamped position and the selected index. onStart must run first because it
 * creates the atomic counters.
 */
package com.draronex.appcore.diagnosis;

import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;
import app.dialog.ActivityState;

import java.util.concurrent.atomic.AtomicInteger;

public final class SpecProcessor
        extends BaseProcessor {

    public SpecMessage spec;
    /**
     * Number of rows in the last full packet. It is zero before any packet, after onStop and after
     * a 65532 unlock, and it drives the query branch.
     */
    public int itemCount;
    public int selectedIndex;
    /**
     * The first row index and row count of the viewed window, set by a -2 input; both zero means
     * no window is set.
     */
    public AtomicInteger actionIndex;
    public AtomicInteger countLimit;

    public UserInput pendingResult;
    /**
     * A row index chosen by the user, with -1 meaning none. It is used only when a packet carries
     * no focus index.
     */
    public AtomicInteger pendingIndex;

    public SpecProcessor(DiagnosisController controller, int busId) {
        super(controller, busId);
    }

    @Override
    public final void onStart(int stopFlags) {
        if (null == actionIndex)
            this.actionIndex = new AtomicInteger(0);

        if (null == countLimit)
            this.countLimit = new AtomicInteger(0);

        if (null == pendingIndex)
            this.pendingIndex = new AtomicInteger(-1);

        selectedIndex = 0;
    }

    @Override
    public final void onStop(int stopFlags) {
        pendingResult = null;
        itemCount = 0;
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket packet, DAVMNotification notification) {
        int id = packet.getHeader().getFixedHeader().getSelectedIndex();
        // Query example: itemCount 25, actionIndex 5, countLimit 0 gives position 5 and size 10.
        // With countLimit 8 the size is 8. With actionIndex 30 the position stays 0, and with
        // itemCount 0 both are 0.
        if (id == 255) {
            int position = 0;
            int size = 0;
            if (itemCount > 0) {
                final int firstIndex = actionIndex.get();
                int count = countLimit.get();
                if (firstIndex < itemCount) {
                    position = firstIndex;
                }
                final int maxCount = Math.min(count, itemCount);
                if (maxCount == 0) {
                    if (itemCount > 10) {
                        size = 10;
                    } else {
                        size = itemCount;
                    }
                } else {
                    size = maxCount;
                }
            }
            context.sendUnlockUsedByCds(65529, position, size);
            return;
        }

        int firstIndex = actionIndex.get();
        int count = countLimit.get();

        // A fresh spec is built for every full packet and recycled after it is sent.
        spec = SpecMessage.newInstance();
        String title = packet.getHeader().getTitle();
        title = DataUtils.escapeString(title);
        this.spec.title = title;
        this.itemCount = packet.getHeader().getFixedHeader().getItemCount();
        final ByteReader byteReader = new ByteReader();
        byteReader.data = packet.getBody();
        byteReader.position = packet.getBodyIndex();

        boolean readDone = true;
        if (this.itemCount > 0) {
            this.spec.items = null;
            this.spec.items = new ACTMessage.ACTItem[itemCount];
            for (int idx = 0; idx < this.spec.items.length; idx++) {
                ACTMessage.ACTItem item = new ACTMessage.ACTItem();
                try {
                    // Each row begins with a byte block that is read and discarded; the row id is
                    // its position in the list.
                    byteReader.readBytes();
                    item.id = idx;
                    String name = byteReader.readString("UTF-8");
                    name = DataUtils.escapeString(name);
                    item.name = name;
                    String value = byteReader.readString("UTF-8");
                    value = DataUtils.escapeString(value);
                    item.value = value;
                    String unit = byteReader.readString("UTF-8");
                    unit = DataUtils.escapeString(unit);
                    item.unit = unit;
                    this.spec.items[idx] = item;
                } catch (Exception e) {
                    e.printStackTrace();
                    readDone = false;
                    break;
                }
            }
        } else {
            // An empty list also resets the window and the pending selection.
            this.spec.items = new ACTMessage.ACTItem[0];
            this.actionIndex.set(0);
            this.countLimit.set(0);
            this.pendingIndex.set(-1);
        }

        // A focus index of 65535 means the packet names none. In that case a pending user
        // selection, if any, becomes selectedIndex; otherwise the previous value stays.
        if (packet.getHeader().getFixedHeader().getFocusIndex() != 65535) {
            this.selectedIndex = packet.getHeader().getFixedHeader().getFocusIndex();
        } else {
            if (this.pendingIndex.get() > -1) {
                this.selectedIndex = this.pendingIndex.get();
            }
        }

        this.pendingIndex.set(-1);

        if (readDone) {
            int btnCount = DiagnosisUtils.getItemCount(packet);

            this.spec.buttons = new DTCMessage.ButtonItem[btnCount];

            // Buttons are keyed by their position, 0 to btnCount-1, and each is enabled when its
            // state byte is nonzero.
            for (int idx = 0; idx < btnCount; idx++) {
                DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
                button.key = idx;
                button.mask = 0;
                String text = byteReader.readString("UTF-8");
                text = DataUtils.escapeString(text);
                button.text = text;
                button.enabled = byteReader.readByte() != 0;
                this.spec.buttons[idx] = button;
            }

            String prompt = byteReader.readString("UTF-8");
            prompt = DataUtils.escapeString(prompt);
            this.spec.prompt = prompt;

            // winLeftIndex is the header's item index; winRightIndex is the current selection.
            this.spec.winLeftIndex = packet.getHeader().getFixedHeader().getItemIndex();
            this.spec.winRightIndex = this.selectedIndex;

            DataUtils.sleepQuietly(10);
            final SpecMessage message = this.spec;
            context.message.setBody(message.toJsonString());
            context.message.setCode(12);
            context.flushMessage();
            message.recycle();
        }

        final int pItemCount = packet.getHeader().getFixedHeader().getItemIndex();
        final int pSelectIndex = this.selectedIndex;

        int userInput = 65529;
        if ((null != this.pendingResult)
                && (this.pendingResult.isActive())) {
            // Keys -1 and -2 only carry data, so 65529 is sent in their place. The input is marked
            // consumed in every case.
            if (this.pendingResult.key != -1 && this.pendingResult.key != -2) {
                userInput = this.pendingResult.key;
            }
            // -1987 marks the input as consumed
            this.pendingResult.key = -1987;
        }

        firstIndex = this.actionIndex.get();
        count = this.countLimit.get();
        int position;
        // Position is clamped by the window. For example, with actionIndex 5 and countLimit 20, an
        // item index of 3 gives 5, 25 gives 20 and 12 gives 12.
        if (firstIndex > 0 || count > 0) {
            if (pItemCount < firstIndex) {
                position = firstIndex;
            } else if (pItemCount >= count) {
                position = count;
            } else {
                position = pItemCount;
            }
        } else {
            position = pItemCount;
        }
        // The size sent with the unlock is the selected index, not a row count.
        int size = pSelectIndex;

        context.sendUnlockUsedByCds(userInput, position, size);

        // A 65532 unlock clears the window, the pending selection and itemCount, so a later query
        // reports position 0 and size 0.
        if (userInput == 65532) {
            this.actionIndex.set(0);
            this.countLimit.set(0);
            this.pendingIndex.set(-1);
            this.itemCount = 0;
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket packet, DummyDAVMNotification notification) {
        final DAVMServiceClient serviceClient = null;
        handleMessage(serviceClient, packet, null);
    }

    @Override
    public final boolean onUserInput(UserInput userInput) {
        final int key = userInput.key;
        if (key == 65532) {
            boolean stopping = ActivityState.stopping;
        }

        // Every input is kept as pending, including 65532, until the next full packet consumes it.
        this.pendingResult = userInput;

        final String[] values = userInput.values;
        if (null != values && values.length > 0) {
            // -1 carries a selected index, -2 carries the first index and the count
            if (key == -1) {
                // The key is marked -1987 at once, so the next handleMessage sends 65529 instead
                // of -1. The 0..10 check below reads the changed key and does not fire again.
                this.pendingIndex.set(Integer.valueOf(values[0]));
                this.pendingResult.key = -1987;
            } else if (key == -2 && values.length == 2) {
                this.actionIndex.set(Integer.valueOf(values[0]));
                this.countLimit.set(Integer.valueOf(values[1]));
                this.pendingResult.key = -1987;
            }

            // Keys 0 to 10 that carry exactly one value also set the pending selection, while the
            // key itself is still forwarded.
            if (userInput.key >= 0 && userInput.key <= 10) {
                if (values.length == 1) {
                    pendingIndex.set(Integer.valueOf(values[0]));
                }
            }
        }
        return true;
    }
}
