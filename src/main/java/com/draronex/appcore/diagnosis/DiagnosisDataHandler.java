/*
 * Converts diagnostic frames from the device into UI messages and sends index and control codes
 * back. handleMessage reads each packet body in a fixed order (items, buttons, a prompt JSON
 * string, an optional DTC section) into a SpecMessage and a TopologicalDiagramBean. sendMessage
 * then serialises that bean either whole or, for UI versions of 622 and above, as a difference
 * from lastDiagram, built by buildDiffJson, removeDuplicateItems and subtractNodes. onUserInput
 * stores requested index ranges and a pending index in atomic fields, which handleMessage and
 * sendControl read later. Packet handling, input and sending all lock this instance, and setting
 * lastDiagram to null makes the next frame go out whole.
 */
package com.draronex.appcore.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.ACTMessage;
import com.draronex.appcore.diagnosis.message.DTCMessage;
import com.draronex.appcore.diagnosis.message.LinesDTO;
import com.draronex.appcore.diagnosis.message.NodesDTO;
import com.draronex.appcore.diagnosis.message.PromptDTO;
import com.draronex.appcore.diagnosis.message.SpecMessage;
import com.draronex.appcore.diagnosis.message.TopologicalDiagramBean;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import io.netty.util.internal.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class DiagnosisDataHandler extends BaseProcessor {
    /**
     * One reader is created on first use and then reused for every packet; handleMessage points
     * its data and position at each new body.
     */
    public ByteReader reader;
    /**
     * Most recent user input; sendControl reads its key and then overwrites it with -1987 so that
     * the same request is not sent twice.
     */
    public UserInput request;

    // 用户请求的最小索引值
    public AtomicInteger minIndex;
    // 用户请求的最大索引值
    public AtomicInteger maxIndex;
    // 待处理（发送给设备端）的索引值，收到数据后将更新为新的索引值。
    public AtomicInteger pendingIndex;

    /**
     * Right window index sent with each control reply; it keeps its previous value when a frame
     * has no focus index and no pending user index.
     */
    public int rightIndex;
    // 数据项条目个数
    public int itemCount;
    /**
     * Message being built for the current packet only; handleMessage sets it to null after each
     * frame, so readItems, readButtons and readDtcItems only work while a packet is being handled.
     */
    public SpecMessage currentMessage;

    /**
     * 相邻两帧比较法使用的变量
     */
    public TopologicalDiagramBean lastDiagram;
    /**
     * Item count of the previous frame; a drop in count (for example 12 then 9) sets showMode for
     * the next bean.
     */
    public int lastItemCount;
    public boolean showMode;

    /**
     * Set after a new-format frame with status 0 has been flushed, so that later frames of that
     * kind are held back until onStart or onUserInput clears it.
     */
    public boolean lastSent;

    /**
     * The controller and version are passed unchanged to BaseProcessor, which supplies the context
     * used for sending.
     */
    public DiagnosisDataHandler(DiagnosisController device, int version) {
        super(device, version);
    }

    @Override
    public final void onStart(int uiCode) {
        lastSent = false;
        if (minIndex == null) {
            minIndex = new AtomicInteger(0);
        }
        if (maxIndex == null) {
            maxIndex = new AtomicInteger(0);
        }
        if (pendingIndex == null) {
            pendingIndex = new AtomicInteger(-1);
        }
        rightIndex = 0;
        itemCount = 0;
    }

    @Override
    public final void onStop(int uiCode) {
        // 清空缓存数据
        if (uiCode == 4 || uiCode == 15 || uiCode == 17) {
            lastDiagram = null;
        }

    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket diagRequest, DAVMNotification notification) {

        // Selected index 0xFF is a range query: the reply carries the clamped user range and no
        // data. Any other value is a data frame that gets parsed and sent.
        int code = diagRequest.getHeader().getFixedHeader().getSelectedIndex();
        if (code == 0xFF) {
            synchronized (this) {
                int minIndex = 0;
                int maxIndex;
                int dataCount = this.itemCount;

                // Clamps the stored range to the item count. With 25 items and no range set, the
                // reply is 0..10. With min 5 and max 20 it is 5..20. With 8 items and max 0 it is
                // 0..8. A max at or above the count falls back to the count.
                if (dataCount > 0) {
                    int min = this.minIndex.get();
                    int max = this.maxIndex.get();
                    maxIndex = dataCount;
                    if (min < dataCount) {
                        minIndex = min;
                    }
                    if (max < dataCount) {
                        // 未设置最大索引时最多取10条
                        if (max == 0) {
                            if (maxIndex > 10) {
                                maxIndex = 10;
                            }
                        } else {
                            maxIndex = max;
                        }
                    }
                } else {
                    maxIndex = 0;
                }

                // 65529 is also the default code that sendControl uses when there is no active
                // request.
                context.sendUnlockUsedByCds(65529, minIndex, maxIndex);
            }
        } else {
            synchronized (this) {
                int min = minIndex.get();
                int max = maxIndex.get();

                // The body is read in order: item records, buttons, the prompt string, then the
                // DTC section. Each read moves the shared reader forward, so changing this order
                // would misread every field after the change.
                currentMessage = SpecMessage.newInstance();
                currentMessage.title = DataUtils.escapeString(diagRequest.getHeader().getTitle());
                int infoCount = diagRequest.getHeader().getFixedHeader().getItemCount();
                itemCount = infoCount;
                // Compared before lastItemCount is overwritten, so showMode is true only when this
                // frame has fewer items than the one before.
                showMode = lastItemCount > infoCount;
                lastItemCount = infoCount;
                if (reader == null) {
                    reader = new ByteReader();
                }
                reader.data = diagRequest.getBody();
                reader.position = diagRequest.getBodyIndex();

                boolean success = true;
                if (itemCount > 0) {
                    success = readItems(reader);
                } else {
                    // An empty frame also resets the requested range and pending index, so a later
                    // frame starts from an unrestricted window.
                    currentMessage.items = new ACTMessage.ACTItem[0];
                    minIndex.set(0);
                    maxIndex.set(0);
                    pendingIndex.set(-1);
                }

                // A focus index of 0xFFFF means the device gave none; the index the user last
                // clicked is used next, and otherwise rightIndex keeps its previous value.
                if (diagRequest.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF) {
                    rightIndex = diagRequest.getHeader().getFixedHeader().getFocusIndex();
                } else if (pendingIndex.get() > -1) {
                    rightIndex = pendingIndex.get();
                }

                // The pending index is used for at most one frame, whether or not parsing
                // succeeded.
                pendingIndex.set(-1);

                // When an item failed to parse, no UI message is sent for this frame, but the
                // control reply below still goes out so that the exchange with the device
                // continues.
                if (success) {
                    readButtons(reader, diagRequest);
                    String jsonStr = reader.readString("UTF-8");

                    // readDtcItems must run after readItems, because in the new format it reads
                    // one status value per item already in currentMessage.items.
                    readDtcItems(reader, diagRequest);
                    currentMessage.prompt = DataUtils.escapeString(jsonStr);
                    currentMessage.winLeftIndex = diagRequest.getHeader().getFixedHeader().getItemIndex();
                    currentMessage.winRightIndex = rightIndex;

                    //数据整合，重新传给ui端
                    currentMessage.topologicalDiagramBean = new TopologicalDiagramBean();
                    currentMessage.topologicalDiagramBean.title = currentMessage.title;

                    // The same prompt string is kept in escaped form on the message and parsed raw
                    // into PromptDTO for the tree data that buildDiffJson compares.
                    currentMessage.topologicalDiagramBean.promptDTO = JSON.parseObject(jsonStr, PromptDTO.class);
                    currentMessage.topologicalDiagramBean.winLeftIndex = currentMessage.winLeftIndex;
                    currentMessage.topologicalDiagramBean.winRightIndex = rightIndex;

                    List<ACTMessage.ACTItem> items = Arrays.asList(currentMessage.items);
                    // Both lists are copied into ArrayLists because Arrays.asList has a fixed
                    // size, and removeDuplicateItems removes entries from the items list.
                    currentMessage.topologicalDiagramBean.items = new ArrayList<>(items);
                    List<DTCMessage.ButtonItem> buttonItems = Arrays.asList(currentMessage.buttons);
                    currentMessage.topologicalDiagramBean.buttons = new ArrayList<>(buttonItems);
                    currentMessage.topologicalDiagramBean.showMode = showMode;
                    // Cleared only after it has been copied into the bean, so one shrink event
                    // marks exactly one sent frame.
                    showMode = false;

                    currentMessage.topologicalDiagramBean.isNew = currentMessage.isNew;
                    currentMessage.topologicalDiagramBean.status = currentMessage.status;
                    currentMessage.topologicalDiagramBean.dtcCount = currentMessage.dtcCount;
                    currentMessage.topologicalDiagramBean.dtcItems = currentMessage.dtcItems;
                    currentMessage.topologicalDiagramBean.isUpdate = currentMessage.isUpdate;
                    currentMessage.topologicalDiagramBean.updateIndex = currentMessage.updateIndex;

                    DataUtils.sleepQuietly(30);
                    sendMessage(currentMessage);
                }

                // Sent for every data frame, with the device's left item index and the resolved
                // right index; sendControl may clamp the left value to the user range.
                sendControl(diagRequest.getHeader().getFixedHeader().getItemIndex(), rightIndex);
                currentMessage = null;
            }
        }
    }

    @Override
    public final void handleDummyMessage(DavmClient dummy, FilePacket diagRequest, DummyDAVMNotification notification) {
        // handleMessage never reads its client or notification arguments, so passing null for both
        // is enough for the dummy path.
        handleMessage(null, diagRequest, null);
    }


    @Override
    public final synchronized boolean onUserInput(UserInput h) {
        // 按键事件，键值为 0-10 时， values 表示的是用户点击的索引值
        this.request = h;
        final String[] values = h.values;
        boolean hasValues = (values != null && values.length > 0);
        lastSent = false;
        /*
         * 按键事件，键值为 -1 时，#0 表示用户请求的索引值；
         * 键值为 -2 时，#0、#1 表示用户请求的最小、最大索引值
         */
        if (hasValues) {
            if (h.key == -1) {
                // Key -1 requests a single index and key -2 requests a min/max range. Both then
                // change the key to -1987, the same value sendControl writes once a request has
                // been used.
                pendingIndex.set(Integer.valueOf(values[0]));
                request.key = -1987;
            } else if (h.key == -2 && values.length == 2) {
                minIndex.set(Integer.valueOf(values[0]));
                maxIndex.set(Integer.valueOf(h.values[1]));
                request.key = -1987;
            }

            // 清空缓存数据
            if (h.key == 0 || h.key == 65532 || h.key == 2) {
                lastDiagram = null;
            }


            // Keys 0 to 10 with exactly one value are clicks on a row, and that row index becomes
            // the right index of the next frame.
            if (h.key >= 0 && h.key <= 10 && h.values.length == 1) {
                pendingIndex.set(Integer.valueOf(values[0]));
            }

        }

        return true;
    }

    public final synchronized void sendControl(int leftIndex, int rightIndex) {

        int code = 65529;
        // An active request's key becomes the reply code, but -1 and -2 are mapped to the default
        // 65529; the key is then overwritten so that each request is sent at most once.
        if (request != null && request.isActive()) {
            code = request.key;
            if (code == -1 || code == -2) {
                code = 65529;
            }

            // 清除用户操作请求
            request.key = -1987;
        }
        int min = minIndex.get();
        int max = maxIndex.get();

        // The clamp applies only when a range is set. With min 5 and max 20, a left index of 3
        // becomes 5 and 25 becomes 20; 20 also maps to 20 because the test is >=.
        if (min > 0 || max > 0) {
            if (leftIndex < min) {
                leftIndex = min;
            } else if (leftIndex >= max) {
                leftIndex = max;
            }
        }

        context.sendUnlockUsedByCds(code, leftIndex, rightIndex);

        // 0xFFFC below is the same value as 65532, so for that code both blocks run: the cache is
        // dropped and the whole index state is reset.
        if (code == 0 || code == 65532) {
            // 清空缓存数据
            lastDiagram = null;
        }

        if (code == 0xFFFC) {
            minIndex.set(0);
            maxIndex.set(0);
            pendingIndex.set(-1);
            itemCount = 0;
        }
    }

    /**
     * 相邻两帧比较法，生成差异数据
     */
    public final String buildDiffJson(TopologicalDiagramBean currentDiagram) {
        String diffString = "";
        try {

            if (lastDiagram != null && currentDiagram != null) {

                if (lastDiagram.items != null && currentDiagram.items != null) {
                    int lastItemSize = currentDiagram.items.size();
                    int lastDiagramSize = lastDiagram.items.size();
                    // A different item count, for example 10 against 12, cannot be matched row by
                    // row, so the whole frame is sent.
                    if (lastItemSize != lastDiagramSize) {
                        currentDiagram.showMode = true;
                        diffString = JSON.toJSONString(currentDiagram);
                        return diffString;
                    } else {
                        List<ACTMessage.ACTItem> lastItems = lastDiagram.items;
                        List<ACTMessage.ACTItem> sourceItems = currentDiagram.items;
                        //lastItems与sourceItems长度相同
                        removeDuplicateItems(lastItems, sourceItems);
                        currentDiagram.items = sourceItems;
                    }
                }

                //判断树形节点是否需要做差异处理
                if (lastDiagram.promptDTO != null && currentDiagram.promptDTO != null) {
                    // Trees are compared only when the prompt names match; a renamed prompt is
                    // serialised with all its nodes.
                    if (currentDiagram.promptDTO.getName().equals(lastDiagram.promptDTO.getName())) {


                        // When the current prompt has forks, each fork is matched to a previous
                        // fork by name, and their lines by name, before nodes are subtracted.
                        // Without forks, the top-level lines are compared the same way.
                        if (currentDiagram.promptDTO.getForks() != null && currentDiagram.promptDTO.getForks().size() > 0) {
                            //分叉模式
                            if (lastDiagram.promptDTO.getForks() != null && lastDiagram.promptDTO.getForks().size() > 0) {
                                for (int i = 0; i < currentDiagram.promptDTO.getForks().size(); i++) {
                                    PromptDTO sourceForkPromptDTO = currentDiagram.promptDTO.getForks().get(i);
                                    for (int j = 0; j < lastDiagram.promptDTO.getForks().size(); j++) {
                                        PromptDTO lastForkPromptDTO = lastDiagram.promptDTO.getForks().get(j);
                                        if (sourceForkPromptDTO != null && lastForkPromptDTO != null && sourceForkPromptDTO.getName().equals(lastForkPromptDTO.getName())
                                                && sourceForkPromptDTO.getLines() != null && sourceForkPromptDTO.getLines().size() > 0
                                                && lastForkPromptDTO.getLines() != null && lastForkPromptDTO.getLines().size() > 0) {

                                            // A different line count in a matched fork sends the
                                            // full frame.
                                            if (lastForkPromptDTO.getLines().size() != sourceForkPromptDTO.getLines().size()) {
                                                currentDiagram.showMode = true;
                                                diffString = JSON.toJSONString(currentDiagram);
                                                return diffString;
                                            }

                                            for (int k = 0; k < lastForkPromptDTO.getLines().size(); k++) {
                                                LinesDTO lastLinesDTO = lastForkPromptDTO.getLines().get(k);
                                                for (int l = 0; l < sourceForkPromptDTO.getLines().size(); l++) {
                                                    LinesDTO sourceLinesDTO = sourceForkPromptDTO.getLines().get(l);

                                                    if (!StringUtil.isNullOrEmpty(sourceLinesDTO.getName()) && !StringUtil.isNullOrEmpty(lastLinesDTO.getName())
                                                            && sourceLinesDTO.getName().equals(lastLinesDTO.getName()) && sourceLinesDTO.getNodes() != null && lastLinesDTO.getNodes() != null) {

                                                        // A changed node count sends the full frame, unless
                                                        // the previous line had no nodes, in which case
                                                        // subtractNodes returns its first argument
                                                        // unchanged.
                                                        if (sourceLinesDTO.getNodes().size() != lastLinesDTO.getNodes().size() &&
                                                                lastLinesDTO.getNodes().size() > 0) {
                                                            currentDiagram.showMode = true;
                                                            diffString = JSON.toJSONString(currentDiagram);
                                                            return diffString;
                                                        }


                                                        // Keeps the nodes of the current line that have no
                                                        // identical node in the previous line, and writes
                                                        // that list back into the current fork's line at
                                                        // index l.
                                                        List<NodesDTO> nodesDTOS = subtractNodes(sourceLinesDTO.getNodes(), lastLinesDTO.getNodes());
                                                        currentDiagram.promptDTO.getForks().get(i).getLines().get(l).setNodes(nodesDTOS);

                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                            }


                        } else {

                            //通道不为空
                            if (currentDiagram.promptDTO.getLines() != null && currentDiagram.promptDTO.getLines().size() > 0
                                    && lastDiagram.promptDTO.getLines() != null && lastDiagram.promptDTO.getLines().size() > 0) {
                                //相比对前两帧长度
                                if (lastDiagram.promptDTO.getLines().size() != currentDiagram.promptDTO.getLines().size()) {
                                    currentDiagram.showMode = true;
                                    diffString = JSON.toJSONString(currentDiagram);
                                    return diffString;
                                }
                                // Named lastLineSize, but this holds the current frame's line
                                // count; at this point it equals the previous count.
                                int lastLineSize = currentDiagram.promptDTO.getLines().size();
                                for (int i = 0; i < lastDiagram.promptDTO.getLines().size(); i++) {
                                    LinesDTO lastLinesDTO = lastDiagram.promptDTO.getLines().get(i);
                                    for (int j = 0; j < lastLineSize; j++) {
                                        LinesDTO linesDTO = currentDiagram.promptDTO.getLines().get(j);
                                        if (!StringUtil.isNullOrEmpty(linesDTO.getName()) && !StringUtil.isNullOrEmpty(lastLinesDTO.getName())
                                                && linesDTO.getName().equals(lastLinesDTO.getName()) && linesDTO.getNodes() != null && lastLinesDTO.getNodes() != null) {

                                            if (linesDTO.getNodes().size() != lastLinesDTO.getNodes().size() &&
                                                    lastLinesDTO.getNodes().size() > 0) {
                                                currentDiagram.showMode = true;
                                                diffString = JSON.toJSONString(currentDiagram);
                                                return diffString;
                                            }
                                            //处理大树
                                            List<NodesDTO> nodesDTOS = subtractNodes(linesDTO.getNodes(), lastLinesDTO.getNodes());
                                            currentDiagram.promptDTO.getLines().get(j).setNodes(nodesDTOS);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }

            // Reached when no size check forced a full frame; by now the bean contains only the
            // differing items and nodes.
            diffString = JSON.toJSONString(currentDiagram);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return diffString;
    }

    /**
     * Removes each item in sourceItems whose id, name, value and unit all equal those of some item
     * in lastItems, changing sourceItems in place. Decrementing k after a removal stops the loop
     * from skipping the element that moves into that slot: with [A, B, C] and A matched, B is
     * checked next at index 0. Exceptions, for example from a null name, are printed and leave the
     * list partly pruned.
     */
    public static void removeDuplicateItems(List<ACTMessage.ACTItem> lastItems, List<ACTMessage.ACTItem> sourceItems) {
        try {
            for (int k = 0; k < sourceItems.size(); k++) {
                ACTMessage.ACTItem item = sourceItems.get(k);
                for (int l = 0; l < lastItems.size(); l++) {
                    ACTMessage.ACTItem last = lastItems.get(l);
                    if (item.id == last.id && item.name.equals(last.name) && item.value.equals(last.value) && item.unit.equals(last.unit)) {
                        //查询符合重复类型条件
                        sourceItems.remove(item);
                        k--;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void sendMessage(SpecMessage message) {
        if (message == null) {
            return;
        }

        // The UI version string has its dots removed and is read as an integer: 6.2.2 gives 622
        // and enables difference frames, while 6.1 gives 61 and does not. A version without a dot,
        // or that does not parse, keeps full messages.
        String versionName = context.core.settings.state.getUiVersion();

        //用于判断是否需要进行相邻两点差异处理
        boolean needDiffFrame = false;
        if (!StringUtil.isNullOrEmpty(versionName) && versionName.contains(".")) {
            versionName = versionName.replace(".", "");
            try {
                int versionNumber = Integer.parseInt(versionName);
                if (versionNumber >= 622) {
                    needDiffFrame = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String data = "";
        if (needDiffFrame) {
            if (message.topologicalDiagramBean != null) {
                // The full JSON is taken before buildDiffJson strips the bean, and a copy parsed
                // from it becomes lastDiagram. The next comparison therefore runs against the
                // whole previous frame, not against the difference that was sent.
                String originalJson = JSON.toJSONString(message.topologicalDiagramBean);
                data = originalJson;
                if (lastDiagram != null) {
                    data = buildDiffJson(message.topologicalDiagramBean);
                }
                if (StringUtil.isNullOrEmpty(originalJson)) {
                    lastDiagram = message.topologicalDiagramBean;
                } else {
                    lastDiagram = JSON.parseObject(originalJson, TopologicalDiagramBean.class);
                }
            }
        } else {
            data = message.toJsonString();
        }

        // Always sent for a nonzero status or an old-format frame. A new-format frame with status
        // 0 is sent only when lastSent is false, and after sending, lastSent is set to whether the
        // status was 0.
        if (message.topologicalDiagramBean.status != 0 || message.isNew == 0 || !lastSent) {
            context.message.setBody(data);
            // 0x25 is the message code under which the body built above is flushed to the UI.
            context.message.setCode(0x25);

            context.flushMessage();
            lastSent = message.topologicalDiagramBean.status == 0 ? true : false;
        }

        message.recycle();
    }

    /**
     * Removes from the first list every node that equals a node in the second list on name,
     * abbreviation, checked flag, DTC count, string, status and node type, and returns the first
     * list after that change. If the first list is null or empty, the second list is returned
     * unchanged. Exceptions are printed and the list is returned partly pruned.
     */
    public static List subtractNodes(List<NodesDTO> lastList, List<NodesDTO> nodesDTOS) {

        try {

            if (lastList == null || lastList.size() == 0) {
                return nodesDTOS;
            }

            for (int indexA = 0; indexA < lastList.size(); indexA++) {
                NodesDTO targetDto = lastList.get(indexA);
                for (int indexB = 0; indexB < nodesDTOS.size(); indexB++) {
                    NodesDTO dto = nodesDTOS.get(indexB);
                    if (targetDto.getName().equals(dto.getName()) &&
                            targetDto.getAbbr().equals(dto.getAbbr()) &&
                            targetDto.getChecked() == dto.getChecked() &&
                            targetDto.getDtccount() == dto.getDtccount() &&
                            targetDto.getString().equals(dto.getString()) &&
                            targetDto.getStatus() == dto.getStatus() &&
                            targetDto.getNodetype() == dto.getNodetype()

                    ) {

                        lastList.remove(targetDto);
                        // Stepping indexA back after a removal makes the element that moves into
                        // the freed slot get checked.
                        indexA--;
                        break;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastList;
    }


    public final void readButtons(ByteReader reader, FilePacket diagRequest) {
        // The button count comes from DiagnosisUtils.getItemCount on the packet, not from the
        // header item count used for data items.
        int buttonsSize = DiagnosisUtils.getItemCount(diagRequest);
        currentMessage.buttons = new DTCMessage.ButtonItem[buttonsSize];
        for (int i = 0; i < buttonsSize; ++i) {
            DTCMessage.ButtonItem button = new DTCMessage.ButtonItem();
            // Keys follow button order, so a click on button i later comes back through
            // onUserInput as key i.
            button.key = i;
            button.mask = 0;
            button.text = DataUtils.escapeString(reader.readString("UTF-8"));
            button.enabled = reader.readByte() != 0;

            currentMessage.buttons[i] = button;
        }
    }

    public final boolean readItems(ByteReader reader) {
        currentMessage.items = null;
        // Each record starts with a byte block that is read and skipped, followed by the name,
        // value and unit strings; the id is the record's position in the frame.
        currentMessage.items = new ACTMessage.ACTItem[itemCount];
        for (int i = 0; i < currentMessage.items.length; ++i) {
            ACTMessage.ACTItem item = new ACTMessage.ACTItem();
            try {
                reader.readBytes();
                item.id = i;
                item.name = DataUtils.escapeString(reader.readString("UTF-8"));
                item.value = DataUtils.escapeString(reader.readString("UTF-8"));
                item.unit = DataUtils.escapeString(reader.readString("UTF-8"));

                currentMessage.items[i] = item;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    public final void readDtcItems(ByteReader reader, FilePacket diagRequest) {
        // Only packets whose info is exactly @NEWUIDATA1 carry the status and DTC section; for any
        // other value nothing more is read and every field stays at zero or null.
        boolean isNew = diagRequest.getHeader().getInfo().equals("@NEWUIDATA1");

        this.currentMessage.isNew = 0;
        this.currentMessage.status = 0;
        this.currentMessage.isUpdate = 0;
        this.currentMessage.updateIndex = 0;
        this.currentMessage.dtcCount = 0;
        this.currentMessage.dtcItems = null;

        // 只有"@NEWUIDATA1"时才需要取items的状态
        if (isNew) {

            this.currentMessage.isNew = 1;

            // 状态
            this.currentMessage.status = reader.readByte();
            // 每一个item状态
            for (int i = 0; i < this.currentMessage.items.length; i++) {
                // Each per-item status is read as an unsigned 32-bit value and cast to int, so
                // values above Integer.MAX_VALUE become negative.
                this.currentMessage.items[i].status = (int) reader.readUInt32();
            }

            // 是否更新
            this.currentMessage.isUpdate = reader.readByte();

            // 初始化为不更新
            this.currentMessage.updateIndex = 0;
            this.currentMessage.dtcCount = 0;
            this.currentMessage.dtcItems = null;

            //  更新
            if (this.currentMessage.isUpdate == 1) {

                // 更新索引
                this.currentMessage.updateIndex = (int) reader.readUInt32();

                // 更新的条目个数
                this.currentMessage.dtcCount = (int) reader.readUInt32();
                this.currentMessage.dtcItems = null;
                // 每个条目至少占用一个字节，条目个数不能超过剩余数据长度
                if (this.currentMessage.dtcCount > remainingBytes(reader)) {
                    this.currentMessage.dtcCount = 0;
                }
                if (this.currentMessage.dtcCount > 0) {
                    this.currentMessage.dtcItems = new SpecMessage.DtcItem[this.currentMessage.dtcCount];
                    for (int j = 0; j < this.currentMessage.dtcCount; j++) {
                        SpecMessage.DtcItem dtcItem = new SpecMessage.DtcItem();
                        // 每个更新DTC的code
                        dtcItem.code = reader.readString("UTF-8");
                        // 每个更新DTC的text
                        dtcItem.text = reader.readString("UTF-8");
                        // 每个更新DTC的status
                        dtcItem.status = reader.readString("UTF-8");
                        // 每个更新DTC的help
                        dtcItem.help = reader.readString("UTF-8");
                        // 每个更新DTC的info
                        dtcItem.info = reader.readString("UTF-8");

                        this.currentMessage.dtcItems[j] = dtcItem;
                    }

                }
            }

            return;
        }


        return;
    }

    /**
     * Bytes left after the reader's position, never below 0; with no data it returns 0.
     */
    private static int remainingBytes(ByteReader reader) {
        if (reader.data == null) {
            return 0;
        }
        return Math.max(0, reader.data.length - reader.position);
    }

}
