/*
 * Turns ACT packets from the diagnostic engine into an ACTMessage, sends it to the UI as JSON with
 * code 11, and answers the engine with an UNLOCK_USED_BY_CDS_ACT control carrying a command and
 * two indices. Packets of type 255 get only that reply, with a window worked out from itemCount
 * and the user's range. Other packets are read from the body in a fixed order: rows, then buttons,
 * then for @NEWUIDATA1 row statuses and DTCs. They are compared with dataCache so that only
 * changed rows are listed. onUserInput stores a key, a picked row and a visible range, which the
 * next handleMessage uses; onStart resets them.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;
import app.dialog.ActivityState;
import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ActDiagnosisHandler extends BaseProcessor {
    public ACTMessage actMessage;
    /**
     * rangeStart and rangeEnd hold the visible row range that key -2 input sets. They pick the
     * window for type-255 packets and clamp the left index of every other reply.
     */
    public AtomicInteger rangeStart;
    public AtomicInteger rangeEnd;
    public UserInput userInput;
    /**
     * The row the user picked through key -1, or -1 for none. handleMessage copies it into
     * selection once and then resets it to -1.
     */
    public AtomicInteger selectedIndex;
    /**
     * Row count of the last parsed packet. It is zero before any packet arrives, and again after
     * onStop or a 65532 reply.
     */
    public int itemCount;
    public ActDataCache dataCache;
    public ACTMessage.ACTItem[] actItems;
    public DTCMessage.ButtonItem[] buttons;
    public String[] buttonJsons;
    public ByteReader reader;
    /**
     * forceSend makes the next parsed screen go out even if it is idle. lastReady records whether
     * the last screen sent was idle.
     */
    public boolean forceSend;
    public boolean lastReady;
    public SelectionState selection;

    public ActDiagnosisHandler(DiagnosisController context, int subMode) {
        super(context, subMode);
    }

    /**
     * Starts a session: the next screen is forced out, the range atomics are created at 0, the
     * pending pick is cleared and the cache is emptied. Mode 4 keeps the previous SelectionState
     * index; any other mode puts it back to 0.
     */
    @Override
    public final void onStart(int i) {
        this.forceSend = true;
        this.lastReady = false;

        if (this.rangeStart == null) {
            this.rangeStart = new AtomicInteger(0);
        }
        if (this.rangeEnd == null) {
            this.rangeEnd = new AtomicInteger(0);
        }

        if (this.selectedIndex == null) {
            this.selectedIndex = new AtomicInteger(-1);
        } else {
            AtomicInteger idx = this.selectedIndex;
            idx.set(-1);
        }

        // Emptying the cache's map makes the first packet after a start count as all new, so every
        // row is sent.
        if (this.dataCache == null) {
            this.dataCache = new ActDataCache();
        } else {
            this.dataCache.clear();
        }

        if (i != 4) {
            SelectionState sel = this.selection;
            if (sel != null) {
                sel.selectedIndex = 0;
            }
        }
    }

    @Override
    public final void onStop(int i) {
        this.itemCount = 0;
    }

    /**
     * Each call that returns normally sends exactly one sendUnlockUsedByCds reply, either from the
     * type-255 branch or at the end.
     */
    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket packet, DAVMNotification notification) {
        int packetType = packet.getHeader().getFixedHeader().getType();
        // Type 255 has no body to parse. Only a window [winLeft, winRight] is computed and sent,
        // with command 0xFFF9, which is 65529, the same default used further down.
        if (packetType == 255) {
            int winLeft = 0;
            int winRight;

            int count = this.itemCount;
            if (count > 0) {
                int start = this.rangeStart.get();
                winRight = this.rangeEnd.get();

                // A start at or past the item count falls back to 0.
                if (start < count) {
                    winLeft = start;
                }

                if (winRight < count) {
                    if (winRight == 0) {
                        // Default to a window of at most ten items
                        winRight = 10;
                        if (count <= 10) {
                            winRight = count;
                        }
                    }
                } else {
                    winRight = count;
                }

                // The right edge grows by one when that stays within count. Examples: count 25
                // with range 0..0 gives 10, then 11, so 0|11 is sent; count 5 gives 5; count 25
                // with range 30..40 gives left 0 and right 25.
                int next = winRight + 1;
                if (next <= count) {
                    winRight = next;
                }
            } else {
                // With no rows yet, both edges are 0.
                winRight = 0;
            }

            DiagnosisController ctx = this.context;
            ctx.sendUnlockUsedByCds(0xFFF9, winLeft, winRight);
            return;
        }

        this.rangeStart.get();
        this.rangeEnd.get();

        // A new ACTMessage is made for each packet; it is recycled after it is sent or when
        // parsing fails.
        ACTMessage act = ACTMessage.newInstance();
        this.actMessage = act;

        String escapedTitle = DataUtils.escapeString(packet.getHeader().getTitle());
        act.title = escapedTitle;

        int itemCount = packet.getHeader().getFixedHeader().getItemCount();
        this.itemCount = itemCount;

        // One ByteReader is reused, and pointing it at the body and its start index begins a new
        // read. Every read below moves it forward, so the reads must keep the body's order: rows,
        // buttons, then the @NEWUIDATA1 tail.
        if (this.reader == null) {
            this.reader = new ByteReader();
        }
        ByteReader br = this.reader;
        byte[] body = packet.getBody();
        int bodyIndex = packet.getBodyIndex();
        br.data = body;
        br.position = bodyIndex;

        boolean success = true;

        int count2 = this.itemCount;
        if (count2 > 0) {
            br = this.reader;
            // The row array is kept while the count stays the same, so its ACTItem objects are
            // reused and overwritten in place.
            if (this.actItems == null || this.actItems.length != count2) {
                this.actItems = null;
                this.actItems = new ACTMessage.ACTItem[count2];
            }

            for (int i = 0; i < this.itemCount; i++) {
                ACTMessage.ACTItem item = this.actItems[i];
                if (item == null) {
                    item = new ACTMessage.ACTItem();
                    this.actItems[i] = item;
                }
                // Each row is a readBytes field that is not kept, then name, value and unit as
                // UTF-8 strings. Any exception stops parsing; with success false, buttons, the
                // diff and the UI send are skipped, but the reply below still goes out.
                try {
                    br.readBytes();
                    item.id = i;

                    String name = br.readString("UTF-8");
                    item.name = DataUtils.escapeString(name);

                    String value = br.readString("UTF-8");
                    item.value = DataUtils.escapeString(value);

                    String unit = br.readString("UTF-8");
                    item.unit = DataUtils.escapeString(unit);
                } catch (Exception e) {
                    String msg = e.getMessage();
                    Log.d("ACT", "error: " + msg);
                    success = false;
                    break;
                }
            }
        } else {
            // An empty packet resets the range, the pending pick and the cache, so the next
            // non-empty screen is diffed from scratch.
            this.actItems = new ACTMessage.ACTItem[0];
            ACTMessage.ACTItem[] items = new ACTMessage.ACTItem[0];
            this.actMessage.items = items;

            this.rangeStart.set(0);
            this.rangeEnd.set(0);
            this.selectedIndex.set(-1);
            this.dataCache.clear();
        }

        if (this.selection == null) {
            this.selection = new SelectionState();
        }

        // 65535 means the header gives no selection. The user's pending pick is used if there is
        // one, and an index at or beyond itemCount drops to 0; for example, a pick of 7 with 5
        // rows becomes 0. An index that the header supplies is not clamped.
        int packetSelection = packet.getHeader().getFixedHeader().getSelectedIndex();
        if (packetSelection != 65535) {
            this.selection.selectedIndex = packet.getHeader().getFixedHeader().getSelectedIndex();
        } else {
            AtomicInteger idx = this.selectedIndex;
            int stored = idx.get();
            if (stored > -1) {
                this.selection.selectedIndex = this.selectedIndex.get();
            }

            SelectionState sel = this.selection;
            if (sel.selectedIndex >= this.itemCount) {
                sel.selectedIndex = 0;
            }
        }

        // The pending pick is used once, whether or not it was applied.
        this.selectedIndex.set(-1);

        if (success) {
            br = this.reader;
            // The button count comes from DiagnosisUtils, not from itemCount. Buttons follow the
            // rows in the body, each as a UTF-8 text and an enabled byte.
            int buttonCount = DiagnosisUtils.getItemCount(packet);

            // Both arrays are replaced together when the count changes, so every button's JSON is
            // rebuilt on that pass.
            if (this.buttons == null || this.buttons.length != buttonCount) {
                this.buttons = new DTCMessage.ButtonItem[buttonCount];
                this.buttonJsons = new String[buttonCount];
            }

            for (int i = 0; i < buttonCount; i++) {
                DTCMessage.ButtonItem btn = this.buttons[i];
                if (btn == null) {
                    btn = new DTCMessage.ButtonItem();
                    this.buttons[i] = btn;
                }
                btn.key = i;
                btn.mask = 0;

                String btnText = br.readString("UTF-8");
                String escapedBtnText = DataUtils.escapeString(btnText);

                int enabledByte = br.readByte();
                boolean enabled = enabledByte != 0;

                String existingText = btn.text;
                // A button's JSON is rebuilt only when its text or enabled flag differs from the
                // last packet; otherwise the cached string in buttonJsons is sent again.
                if (existingText == null || !existingText.equals(escapedBtnText) || btn.enabled != enabled) {
                    btn.text = escapedBtnText;
                    btn.enabled = enabled;
                    String json = btn.toJsonString();
                    this.buttonJsons[i] = json;
                }
            }

            ActDataCache cache = this.dataCache;
            // active is reset to false at the end of every successful pass, so changedItems is
            // normally emptied here before each diff.
            if (!cache.active) {
                ArrayList changed = cache.changedItems;
                if (changed == null) {
                    cache.changedItems = new ArrayList();
                } else {
                    changed.clear();
                }

                if (cache.valueMap == null) {
                    cache.valueMap = new HashMap();
                }

                cache.active = true;
                cache.showMode = 0;
            }

            ActDataCache cache2 = this.dataCache;
            ACTMessage.ACTItem[] items = this.actItems;

            // Rows are keyed by index to name, value and unit joined together; for example "RPM",
            // "800" and "rpm" give "RPM800rpm".
            if (items != null && items.length != 0 && cache2.active) {
                HashMap map = cache2.valueMap;
                int mapSize = map.size();

                // An empty map, as on the first packet after a start or clear, stores and lists
                // every row with showMode 0.
                if (mapSize == 0) {
                    for (int j = 0; j < items.length; j++) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(items[j].name);
                        sb.append(items[j].value);
                        sb.append(items[j].unit);
                        String valueStr = sb.toString();

                        cache2.valueMap.put(j, valueStr);
                        ArrayList changed = cache2.changedItems;
                        changed.add(items[j]);
                    }
                    cache2.showMode = 0;
                } else if (items.length < cache2.valueMap.size()) {
                    cache2.valueMap.clear();
                    for (int j = 0; j < items.length; j++) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(items[j].name);
                        sb.append(items[j].value);
                        sb.append(items[j].unit);
                        String valueStr = sb.toString();

                        cache2.valueMap.put(j, valueStr);
                        ArrayList changed = cache2.changedItems;
                        changed.add(items[j]);
                    }
                    cache2.showMode = 0;
                } else {
                    // Only new or changed rows are listed. showMode stays 1 unless a new index
                    // above 0 appears, which gives 2, or row 0 changes on a screen of several
                    // rows, which gives 3. Row 0 is checked first, so 3 wins. Example: 3 cached
                    // rows and 4 arriving, with row 0 unchanged, gives 2.
                    cache2.showMode = 1;

                    for (int j = 0; j < items.length; j++) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(items[j].name);
                        sb.append(items[j].value);
                        sb.append(items[j].unit);
                        String valueStr = sb.toString();

                        HashMap valueMap = cache2.valueMap;
                        boolean containsKey = valueMap.containsKey(j);

                        if (!containsKey) {
                            valueMap.put(j, valueStr);
                            ArrayList changed = cache2.changedItems;
                            changed.add(items[j]);

                            if (j > 0 && cache2.showMode == 1) {
                                cache2.showMode = 2;
                            }
                        } else {
                            String existingValue = (String) valueMap.get(j);
                            if (!existingValue.equals(valueStr)) {
                                valueMap.put(j, valueStr);
                                ArrayList changed = cache2.changedItems;
                                changed.add(items[j]);

                                if (j == 0 && items.length > 1) {
                                    cache2.showMode = 3;
                                }
                            }
                        }
                    }
                }
            }

            // Clearing active lets the next pass empty changedItems. The message gets the changed
            // rows as an array, which is empty when nothing changed.
            ActDataCache cache3 = this.dataCache;
            if (cache3.active) {
                cache3.active = false;
            }

            ArrayList changed = cache3.changedItems;
            int showMode = cache3.showMode;

            ACTMessage actMsg = this.actMessage;
            actMsg.showMode = showMode;
            actMsg.items = new ACTMessage.ACTItem[changed.size()];

            if (changed.size() > 0) {
                ACTMessage.ACTItem[] dest = this.actMessage.items;
                changed.toArray(dest);
            }

            br = this.reader;
            // Header info "@NEWUIDATA1" marks a tail of a status byte, one unsigned short per row
            // and an update byte. When that byte is 1, an update index, a DTC count and five UTF-8
            // strings per DTC follow. Other packets leave these fields at 0 or null.
            String dataType = packet.getHeader().getInfo();
            boolean isNewUiData = dataType.equals("@NEWUIDATA1");

            ACTMessage act2 = this.actMessage;
            act2.isNew = 0;
            act2.status = 0;
            act2.isUpdate = 0;
            act2.updateIndex = 0;
            act2.dtcCount = 0;
            act2.dtcItems = null;

            if (isNewUiData) {
                act2.isNew = 1;
                act2.status = br.readByte();

                // Statuses are written to every row in actItems; the listed changed rows are these
                // same objects, so they carry the statuses too.
                for (int i = 0; i < this.actItems.length; i++) {
                    int statusCode = br.readUnsignedShort();
                    this.actItems[i].status = statusCode;
                }

                int updateFlag = br.readByte();
                act2 = this.actMessage;
                act2.isUpdate = updateFlag;
                act2.updateIndex = 0;
                act2.dtcCount = 0;
                act2.dtcItems = null;

                if (act2.isUpdate == 1) {
                    int updateIndex = br.readUnsignedShort();
                    act2.updateIndex = updateIndex;
                    this.actMessage.dtcCount = br.readUnsignedShort();

                    ACTMessage act3 = this.actMessage;
                    int dtcCount = act3.dtcCount;
                    if (dtcCount > 0) {
                        SpecMessage.DtcItem[] dtcItems = new SpecMessage.DtcItem[dtcCount];
                        act3.dtcItems = dtcItems;

                        for (int i = 0; i < this.actMessage.dtcCount; i++) {
                            SpecMessage.DtcItem dtc = new SpecMessage.DtcItem();

                            String code = br.readString("UTF-8");
                            dtc.code = code;

                            String text = br.readString("UTF-8");
                            String escapedText = DataUtils.escapeString(text);
                            dtc.text = escapedText;

                            String status = br.readString("UTF-8");
                            String escapedStatus = DataUtils.escapeString(status);
                            dtc.status = escapedStatus;

                            String help = br.readString("UTF-8");
                            String escapedHelp = DataUtils.escapeString(help);
                            dtc.help = escapedHelp;

                            String info = br.readString("UTF-8");
                            String escapedInfo = DataUtils.escapeString(info);
                            dtc.info = escapedInfo;

                            this.actMessage.dtcItems[i] = dtc;
                        }
                    }
                }
            }

            // The UI gets the header's item index and the current selection, the same pair the
            // engine reply starts from.
            this.actMessage.winLeftIndex = packet.getHeader().getFixedHeader().getItemIndex();

            ACTMessage act4 = this.actMessage;
            act4.winRightIndex = this.selection.selectedIndex;

            // Idle means a @NEWUIDATA1 screen with no update and status 0.
            boolean idleState = act4.isNew == 1 && act4.isUpdate == 0 && act4.status == 0;

            // An unchanged idle screen is only sent once
            if (this.forceSend || !idleState || !this.lastReady) {
                // A run of idle screens sends only its first one; sending resumes on a non-idle
                // screen, on onStart, or on a key -1 input that sets forceSend.
                this.forceSend = false;
                this.lastReady = idleState;

                DiagnosisController ctx = this.context;
                String msgBody = act4.toJsonString(this.buttonJsons);
                ctx.message.setBody(msgBody);
                ctx.message.setCode(11);
                ctx.flushMessage();

                act4.recycle();
            }

            DataUtils.sleepQuietly(80);
        } else {
            this.actMessage.recycle();
        }

        // The command defaults to 65529 unless an active user input carries a key other than -1.
        int winLeft = packet.getHeader().getFixedHeader().getItemIndex();
        int winRight = this.selection.selectedIndex;

        UserInput input = this.userInput;
        int userCode = 65529;

        boolean hasInput = false;
        if (input != null) {
            hasInput = input.isActive();
        }

        if (hasInput) {
            int key = input.key;
            if (key != -1) {
                userCode = key;
            }
            // After use the key is overwritten with -1987, the same value onUserInput writes after
            // storing a pick or a range.
            input.key = -1987;
        }

        int clampLeft = this.rangeStart.get();
        int clampRight = this.rangeEnd.get();

        // Clamping applies when either bound is non-negative, which holds after onStart because
        // both start at 0. Examples: item index 30 with range 0..20 sends 20; range 0..0 always
        // sends 0.
        boolean hasRange = false;
        if (clampLeft >= 0) {
            hasRange = true;
        }
        if (!hasRange) {
            if (clampRight >= 0) {
                hasRange = true;
            }
        }

        if (hasRange) {
            if (winLeft < clampLeft) {
                winLeft = clampLeft;
            } else if (winLeft > clampRight) {
                winLeft = clampRight;
            }
        }

        DiagnosisController ctx = this.context;
        int cmdCode = userCode;
        ctx.sendUnlockUsedByCds(cmdCode, winLeft, winRight);

        // A 65532 command also wipes the range, pick, item count and cache after the reply, so the
        // next packet starts like a new session.
        if (cmdCode == 65532) {
            this.rangeStart.set(0);
            this.rangeEnd.set(0);
            this.selectedIndex.set(-1);
            this.itemCount = 0;

            if (this.dataCache != null) {
                this.dataCache.clear();
            }
        }
    }

    /**
     * Dummy packets take the same path; handleMessage never reads its client or notification
     * arguments, so null is passed for both.
     */
    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket packet, DummyDAVMNotification notification) {
        this.handleMessage(null, packet, null);
    }

    /**
     * Stores the input for the next handleMessage and always returns true. Key -1 forces the next
     * screen out, and with a value it sets the pending pick from values[0]. Key -2 with exactly
     * two values sets rangeStart and rangeEnd. A value that is not a number makes Integer.valueOf
     * throw NumberFormatException.
     */
    @Override
    public final boolean onUserInput(UserInput userInput) {
        this.userInput = userInput;

        int key = userInput.key;

        if (key == -1) {
            this.forceSend = true;
        }

        if (key == 0xFFFC) {
            boolean stopping = ActivityState.stopping;
        }

        String[] values = userInput.values;
        if (values != null && values.length > 0) {
            if (key == -1) {
                AtomicInteger idx = this.selectedIndex;
                String val = values[0];
                idx.set(Integer.valueOf(val));
                this.userInput.key = -1987;
            } else if (key == -2 && values.length == 2) {
                AtomicInteger start = this.rangeStart;
                String startVal = values[0];
                start.set(Integer.valueOf(startVal));

                AtomicInteger end = this.rangeEnd;
                String endVal = values[1];
                end.set(Integer.valueOf(endVal));

                this.userInput.key = -1987;
            }
        }

        return true;
    }
}
