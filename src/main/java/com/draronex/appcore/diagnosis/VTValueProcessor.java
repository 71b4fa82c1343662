/*
 * Handles voltage and temperature readout packets. handleMessage parses two groups of labelled
 * values with min and max strings, caches them in valueMessage and sends the UI a JSON message
 * (code 36) holding only the items that changed. It then replies on the same packet with the four
 * limit strings as body and a status taken from the pending user input. onStart must run before
 * handleMessage because it creates valueMessage and firstSend; onStop clears the cache and limits.
 * User input with key -1 and four values replaces the limits; limits that are still empty are
 * filled from the packet.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.appcore.diagnosis.message.VTValueMessage;
import com.draronex.appcore.diagnosis.message.VTValueMessage.GroupItem;
import com.draronex.appcore.diagnosis.message.VTValueMessage.Item;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import io.netty.buffer.ByteBufUtil;
import app.comm.channel.FilePacket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VTValueProcessor extends BaseProcessor {
    /**
     * Last input given to onUserInput; handleMessage reads its key for the reply status and then
     * marks it done so it applies only once.
     */
    public UserInput pendingInput;
    public AtomicBoolean firstSend;
    /**
     * The four limits are written together inside synchronized(this), so handleMessage copies a
     * consistent set.
     */
    public volatile String voltageMin;
    public volatile String voltageMax;
    public volatile String temperatureMin;
    public volatile String temperatureMax;
    /**
     * Values from the previous packet, used to detect which items changed.
     */
    public VTValueMessage valueMessage;

    public VTValueProcessor(DiagnosisController context, int id) {
        super(context, id);
    }

    @Override
    public final void onStart(int status) {
        // After onStop the cache is null, so a restart begins with empty values and every item is
        // reported again.
        if (valueMessage == null)
            valueMessage = new VTValueMessage();
        if (null == firstSend)
            firstSend = new AtomicBoolean(true);
        else
            firstSend.set(true);
    }

    /**
     * 停止后清空处理器保存状态
     */
    @Override
    public final void onStop(int status) {
        valueMessage = null;
        pendingInput = null;
        synchronized (this) {
            voltageMin = null;
            voltageMax = null;
            temperatureMin = null;
            temperatureMax = null;
        }
    }

    @Override
    public final void handleMessage(DAVMServiceClient client, FilePacket request, DAVMNotification notification) {
        // Selected index 255 is answered at once with indexes zeroed, status 65529 and no body,
        // without parsing or a UI update.
        if (request.getHeader().getFixedHeader().getSelectedIndex() == 255) {
            request.getHeader().getFixedHeader().setItemIndex(0);
            request.getHeader().getFixedHeader().setFocusIndex(0);
            request.getHeader().getFixedHeader().setSelectedIndex(65529);
            request.setBody(null);
            request.writeTo(context.buffer);
            context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
            context.parameter.setMessageTime(new Date());
            context.sendParameterAndReset();
            return;
        }

        valueMessage.title = DataUtils.escapeString(request.getHeader().getTitle());
        int count = request.getHeader().getFixedHeader().getItemCount();
        ByteReader reader = new ByteReader();
        reader.data = request.getBody();
        reader.position = request.getBodyIndex();
        // Header items only move the reader forward: per item an unsigned short, that many bytes
        // when it is positive, then three findTerminator calls; nothing is kept.
        for (int i = 0; i < count; i++) {
            int icoId = reader.readUnsignedShort();
            if (icoId > 0) reader.position += icoId;
            reader.findTerminator();
            reader.findTerminator();
            reader.findTerminator();
        }

        // 电压
        valueMessage.all = false;
        if (valueMessage.voltage == null)
            valueMessage.voltage = new GroupItem();
        String title = DataUtils.escapeString(reader.readString("UTF-8"));
        // The mask keeps the count in 0..65535.
        int num = reader.readUnsignedShort() & 0xFFFF;
        List<Item> voltageList = null;
        if (num > 0) {
            voltageList = new ArrayList<>(num);
            // A new count gives a fresh array of empty items, so every item in the group is
            // reported as changed.
            if (valueMessage.voltage.items == null || valueMessage.voltage.items.length != num) {
                valueMessage.voltage.items = new Item[num];
                valueMessage.all = true;
            }
            for (int i = 0; i < num; i++) {
                if (valueMessage.voltage.items[i] == null)
                    valueMessage.voltage.items[i] = new Item();
                String text = DataUtils.escapeString(reader.readString("UTF-8"));
                String value = DataUtils.escapeString(reader.readString("UTF-8"));
                // An item is reported when its cached value is empty, or when the new value is
                // non-empty and different; e.g. cached "12.1" and new "12.3" is reported, while a
                // new "" is not reported but clears the cache, so the next value is reported.
                if (TextUtils.isEmpty(valueMessage.voltage.items[i].value) || (!TextUtils.isEmpty(value) && !TextUtils.equals(value, valueMessage.voltage.items[i].value))) {
                    Item item = new Item();
                    item.id = i;
                    item.text = text;
                    item.value = value;
                    voltageList.add(item);
                }
                // The cache is always overwritten, empty values included.
                valueMessage.voltage.items[i].id = i;
                valueMessage.voltage.items[i].text = text;
                valueMessage.voltage.items[i].value = value;
            }
        }
        valueMessage.voltage.title = title;
        // Group min and max strings follow the items in the body.
        valueMessage.voltage.min = DataUtils.escapeString(reader.readString("UTF-8"));
        valueMessage.voltage.max = DataUtils.escapeString(reader.readString("UTF-8"));

        // 温度
        if (valueMessage.temperature == null)
            valueMessage.temperature = new GroupItem();
        title = DataUtils.escapeString(reader.readString("UTF-8"));
        num = reader.readUnsignedShort() & 0xFFFF;
        List<Item> temperatureList = null;
        if (num > 0) {
            temperatureList = new ArrayList<>(num);
            if (valueMessage.temperature.items == null || valueMessage.temperature.items.length != num) {
                valueMessage.temperature.items = new Item[num];
                valueMessage.all = true;
            }
            for (int i = 0; i < num; i++) {
                if (valueMessage.temperature.items[i] == null)
                    valueMessage.temperature.items[i] = new Item();
                String text = DataUtils.escapeString(reader.readString("UTF-8"));
                String value = DataUtils.escapeString(reader.readString("UTF-8"));
                if (TextUtils.isEmpty(valueMessage.temperature.items[i].value) || (!TextUtils.isEmpty(value) && !TextUtils.equals(value, valueMessage.temperature.items[i].value))) {
                    Item item = new Item();
                    item.id = i;
                    item.text = text;
                    item.value = value;
                    temperatureList.add(item);
                }
                valueMessage.temperature.items[i].id = i;
                valueMessage.temperature.items[i].text = text;
                valueMessage.temperature.items[i].value = value;
            }
        }
        valueMessage.temperature.title = title;
        valueMessage.temperature.min = DataUtils.escapeString(reader.readString("UTF-8"));
        valueMessage.temperature.max = DataUtils.escapeString(reader.readString("UTF-8"));

        // A fresh message is sent so the cache keeps every item while the UI gets only changed
        // ones; a group with no changes has null items.
        VTValueMessage message = new VTValueMessage();
        message.title = valueMessage.title;
        message.all = valueMessage.all;
        message.voltage = new GroupItem();
        message.voltage.title = valueMessage.voltage.title;
        message.voltage.min = valueMessage.voltage.min;
        message.voltage.max = valueMessage.voltage.max;
        if (voltageList != null && voltageList.size() > 0) {
            message.voltage.items = new Item[voltageList.size()];
            message.voltage.items = voltageList.toArray(message.voltage.items);
        }
        message.temperature = new GroupItem();
        message.temperature.title = valueMessage.temperature.title;
        message.temperature.min = valueMessage.temperature.min;
        message.temperature.max = valueMessage.temperature.max;
        if (temperatureList != null && temperatureList.size() > 0) {
            message.temperature.items = new Item[temperatureList.size()];
            message.temperature.items = temperatureList.toArray(message.temperature.items);
        }

        String jsonString;
        if (firstSend.get()) {
            jsonString = message.toJsonString();
            firstSend.set(false);
        } else
            jsonString = message.toJsonString();
        // The UI update is sent before the reply to the packet.
        sendResult(36, jsonString);
        // Default status is 65529; a pending key of 65532, or any non-negative key other than
        // 65529, replaces it, e.g. key 3 gives 3 and key -1 keeps 65529.
        int status = 65529;
        UserInput pending = pendingInput;
        if (null != pending && pending.isActive()) {
            int key = pending.getKey();
            if (key == 65532)
                status = 65532;
            else if (key != 65529 && key >= 0)
                status = key;
            pending.markDone();
        }

        // 回复前短暂等待
        DataUtils.sleepQuietly(50);
        String vmin;
        String vmax;
        String tmin;
        String tmax;
        // A limit is filled from the packet only while empty, so values set by the user or taken
        // from the first packet stay until onStop; e.g. voltageMin from "9.0" stays even when a
        // later packet sends "9.5".
        synchronized (this) {
            if (TextUtils.isEmpty(voltageMin))
                voltageMin = valueMessage.voltage.min;
            if (TextUtils.isEmpty(voltageMax))
                voltageMax = valueMessage.voltage.max;
            if (TextUtils.isEmpty(temperatureMin))
                temperatureMin = valueMessage.temperature.min;
            if (TextUtils.isEmpty(temperatureMax))
                temperatureMax = valueMessage.temperature.max;
            vmin = voltageMin;
            vmax = voltageMax;
            tmin = temperatureMin;
            tmax = temperatureMax;
        }
        // Body order is vmin, vmax, tmin, tmax, each zero-terminated; a null limit makes
        // encodeStrings return null, leaving the body empty.
        byte[] bytes = encodeStrings(context.settings.getUserProfile().getCulture(), new String[]{vmin, vmax, tmin, tmax});
        request.getHeader().getFixedHeader().setSelectedIndex(status);
        request.setBody(bytes);
        request.writeTo(context.buffer);
        context.parameter.setMessageContent(ByteBufUtil.getBytes(context.buffer));
        DiagnosisUtils.stampTime(context.parameter);
        context.sendParameterAndReset();
    }

    @Override
    public final void handleDummyMessage(DavmClient client, FilePacket request, final DummyDAVMNotification notification) {
        // handleMessage never uses the client or notification, so nulls are passed.
        handleMessage(null, request, null);
    }

    @Override
    public final boolean onUserInput(UserInput input) {
        // Stored before any check, so even a cancel key (65532) reaches the reply status in the
        // next handleMessage.
        pendingInput = input;
        boolean hasValue = input.values != null && input.values.length > 0;
        if (input.getKey() == 65532)
            return true;
        // Only key -1 with exactly four values updates the limits, and marking it done keeps the
        // next reply at the default status.
        if (input.getKey() == -1 && hasValue && input.values.length == 4) {
            synchronized (this) {
                voltageMin = input.values[0];
                voltageMax = input.values[1];
                temperatureMin = input.values[2];
                temperatureMax = input.values[3];
                pendingInput.markDone();
            }
        }
        return true;
    }
}
