/*
 * Turns diagnostic packets that carry a list of live data items into CDSMessage pages for display,
 * and turns the user's choices back into reply packets. handleDummyMessage records the packet's
 * mode and hands the packet either to fallbackHandler or to handleMessage. handleMessage answers
 * paging queries directly and sends every other packet to refreshItems. refreshItems parses the
 * items, derives value bands, merges them into the kept displayMessage, publishes a copy to the
 * data stream screen or as a response, and then sends back the action chosen by the user.
 * onUserInput writes the window, selection and exit state that refreshItems reads later, and the
 * synchronized methods and atomic fields keep that shared state consistent.
 */
package com.draronex.appcore.diagnosis;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.appcore.diagnosis.message.CDSMessage.CDSItem;
import com.draronex.appcore.recyclerview.activity.DataStreamActivity;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.ByteUtils;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import app.cds.DataStreamFragment;
import app.db.CdsReference;
import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;
import app.dialog.ActivityState;
import app.dialog.QueueHolder;
import app.mireza.MireZa;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance holds the page state of a whole CDS session in public fields. onStart must run
 * before any packet arrives, because it creates most of the objects that the other methods
 * dereference.
 */
public final class CdsProcessor2 extends BaseProcessor {

    /** 日志标签 */
    private static final String TAG = "PtCdsProcessor";

    /** 热更新条目上限 */
    private static final int CDS_HOT_UPDATE_LIMIT = 8;

    /**
     * Maps keys of the form "name(unit)" to saved reference strings, as returned by
     * cdsStore.loadReferences. applyCustomValues and refreshItems cast each value to String.
     */
    public HashMap customValues;
    /**
     * Item list kept across refreshes. Each new packet is merged into it, and saveRanges, the
     * recorders and context.cdsMessage all read it.
     */
    public CDSMessage displayMessage;
    /**
     * Holds the items parsed from the latest packet. copyHeader clones its array into the message
     * that is published.
     */
    public CDSMessage newMessage;
    /**
     * Window start and end come from user input. refreshItems widens the window to 8 items when
     * start >= end, and echoes both values in paging replies.
     */
    public AtomicInteger windowStart;
    public AtomicInteger windowEnd;
    /**
     * The last user input. refreshItems consumes it once through isActive and markDone.
     */
    public UserInput currentSelection;
    public int itemCount;
    /**
     * Item count taken on first-page packets only. Paging replies cap the window end at this
     * value.
     */
    public int lastItemCount;
    /**
     * Index the user forced into focus, or -1 for none. When set, it overrides the packet's focus
     * index in refreshItems.
     */
    public AtomicInteger forcedIndex;
    /**
     * True while the next page must be built in full instead of merged. It is cleared after a
     * publish succeeds and set again on exit or on a selection with key 0x80.
     */
    public AtomicBoolean firstPage;
    /**
     * Set after a save so that the next refreshItems reloads the saved references.
     */
    public AtomicBoolean valuesChanged;
    public AtomicBoolean hasCustomValues;
    /**
     * Prefix of the cache key for saved references. It stays null if onStart cannot build it, and
     * then keys start with "null->".
     */
    public String diagPath;
    /**
     * Item range used by the last refresh, which saveRanges uses to pick the rows it stores.
     */
    public AtomicInteger rangeStart;
    public AtomicInteger rangeEnd;
    /**
     * Taken from the fixed-header state of non-paging packets. 0 routes everything to
     * fallbackHandler, and 1 selects native-stream publishing and command 102.
     */
    public int mode;
    public boolean pendingExit;

    /**
     * diag support data stream
     */
    public Boolean supportNativeStream;
    public CdsProcessor fallbackHandler;// 不支持原生数据流或mode为0时，使用旧逻辑处理cds消息
    /**
     * Set by the exit input when the data stream page is current. onStop reads it to decide
     * whether to tear that page down.
     */
    public boolean inDataStream = false;

    public CdsProcessor2(DiagnosisController context, int version) {
        super(context, version);
    }

    /**
     * 复制条目数组，空数组返回null
     */
    public static CDSItem[] cloneItems(CDSItem[] items) {
        // Array clone is shallow, so the returned array is new but holds the same CDSItem objects
        // as the source.
        if (items != null && items.length > 0) {
            return items.clone();
        }
        return null;
    }

    /**
     * CDS 进入时的初始化逻辑
     */
    @Override
    public final void onStart(int version) {
        // fallbackHandler is started here unconditionally, so it must be assigned before onStart
        // is called.
        DiagnosisController c = this.context;
        supportNativeStream = c.settings.getModelProfile().getSupportNativeStream();
        fallbackHandler.onStart(version);
        // 初始化分页/窗口相关
        if(this.displayMessage==null) this.displayMessage = new CDSMessage();
        if(this.windowStart==null) this.windowStart = new AtomicInteger(0);
        if(this.windowEnd==null) this.windowEnd = new AtomicInteger(0);
        if (this.forcedIndex == null) this.forcedIndex = new AtomicInteger(-1); else this.forcedIndex.set(-1);
        if(this.firstPage==null) this.firstPage = new AtomicBoolean(true);
        this.hasCustomValues.set(false);
        this.valuesChanged.set(false);
        // 生成诊断路径（用于参考值缓存键）
        try {
            // Everything up to and including the first "->" is replaced by the application id, so
            // "X->A->B" becomes appId + "A->B". A path without "->" is used unchanged.
            String cc = DataUtils.getCountryCode(c.packageInfo.getSelectedCulture());
            String path = MyExport.getDiagPath(cc);
            int i = path.indexOf("->");
            if (i >= 0) path= c.packageInfo.getApplicationId() + path.substring(i + 2);
            this.diagPath = path;
        } catch (Exception e) {
            Log.d(TAG, "can not create reference info");
        }
        // 初始化新消息对象
        if(this.newMessage==null) this.newMessage = new CDSMessage();
    }
    /**
     * CDS 退出时的收尾处理，清理缓存并关闭数据库连接。
     */
    @Override
    public final void onStop(int version) {
        // 不支持原生数据流或mode为0时，交给旧逻辑处理
        if(this.supportNativeStream!=null && !this.supportNativeStream||mode==0) {
            fallbackHandler.onStop(version);
            return;
        }
        // Per-page display state is dropped on every native stop, whichever page is showing.
        this.displayMessage = null;
        this.currentSelection = null;
        hasCustomValues.set(false);
        this.valuesChanged.set(false);
        this.customValues = null;
        // Paging state is reset and the MireZa database is closed only when exit was chosen on
        // the data stream page and that page is still current.
        if(inDataStream) {
            DataStreamActivity activity = QueueHolder.queueWorker.activity;
            if (activity != null) {
                Object fragment = activity.currentPage;
                if (fragment != null) {
                    if (fragment instanceof DataStreamFragment) {
                        this.firstPage.set(true);
                        this.windowStart.set(0);
                        this.windowEnd.set(0);
                        this.itemCount = 0;
                        this.newMessage = null;
                        this.lastItemCount = 0;
                        this.pendingExit = false;
                        Log.d(TAG, ">>>>>>>>>>>>>cds exit,start finish data stream");
                        ActivityState.markActivityDestroyed();
                        MireZa mireZa = this.context.runner.cdsStore;
                        SQLiteDatabase database = (SQLiteDatabase) mireZa.database;
                        // The store's database is closed only if it is still open, so a second
                        // stop does not close it again.
                        if (database != null && database.isOpen()) ((SQLiteDatabase) mireZa.database).close();
                    }
                }
            }
        }
        // Cleared so that a later stop does not repeat the teardown unless a new exit input sets
        // it.
        inDataStream = false;
    }


    /**
     * 处理来自诊断服务的消息，转换为界面可显示的 CDS 消息
     */
    @Override
    public final void handleMessage(DAVMServiceClient svc, FilePacket msg, DAVMNotification rsp) {
        // 处理翻页请求：更新本地窗口并把信息回发给底层/对端
        if (msg.getHeader().getFixedHeader().getSelectedIndex() == 0xFF) {
            // Uses the same lock as onUserInput and refreshItems, so the window cannot change
            // while it is being echoed.
            synchronized (this) {
                int s = this.windowStart.get();
                int e = this.windowEnd.get() + 1;
                if (e > this.lastItemCount) {
                    e = this.lastItemCount;
                }
                msg.getHeader().getFixedHeader().setItemIndex(s);
                msg.getHeader().getFixedHeader().setItemCount(e);
                msg.getHeader().getFixedHeader().setSelectedIndex(0xFFF9);
                // The reply carries only the rewritten header, because the body is dropped before
                // the packet is serialized into the shared buffer.
                msg.setBody(null);
                msg.writeTo(this.context.buffer);
                this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
                this.context.parameter.setMessageTime(new Date());
                this.context.sendParameterAndReset();
            }
            return ;
        }
        // Every other packet is a data page and goes through the full parse and merge.
        refreshItems(msg);
    }

    /**
     * 处理离线/模拟消息，直接复用在线消息处理逻辑。
     */
    @Override
    public final synchronized void handleDummyMessage(DavmClient client, FilePacket msg, DummyDAVMNotification rsp)
    {
        // get mode for splitting usage
        if(msg.getHeader().getFixedHeader().getSelectedIndex()!=0xFF) {
            this.mode = msg.getHeader().getFixedHeader().getState();
        }
        if(this.supportNativeStream!=null && !this.supportNativeStream||mode==0) {
            // The fallback receives null for both the client and the notification, as the direct
            // handleMessage call below does.
            fallbackHandler.handleMessage(null,msg,null);
            return;
        }
        // This method already holds this lock, and Java monitors are reentrant, so the nested
        // synchronized blocks do not deadlock.
        handleMessage(null, msg, null);
    }

    /**
     * 用户输入处理：
     * 负责处理诊断过程中用户的各种输入操作，如退出、选择、翻页、保存范围等。
     *   1.设置pendingExit:是否退出
     *   2.设置currentSelection:用户点击的操作按钮
     *   3.设置windowStart,windowEnd:用户页面位置
     *   4.设置forcedIndex: 强制选中的条目
     */
    @Override
    public final synchronized boolean onUserInput(UserInput ctx) {
        // Every path of this method returns true, including the delegated one.
        if(this.supportNativeStream!=null && !this.supportNativeStream||mode==0) {
            fallbackHandler.onUserInput(ctx);
            return true;
        }
        //视窗退出
        if(ctx.key == -100) {
            this.pendingExit = false;
            return true;
        }
        // The input is stored before any branching, so refreshItems also sees save, window and
        // focus inputs as the current selection.
        this.currentSelection = ctx;
        boolean args = ctx.values != null && ctx.values.length > 0;
        Log.d("hsz",">>>>>>>>>>>>>select:key="+ctx.key+","+JSON.toJSONString(ctx.values));
        // 如果退出
        if(ctx.key==65532) {
            this.context.cdsMessage = this.displayMessage;
            this.pendingExit = true;
            //退出时可能在主页或者数据流
            boolean dataStreamPage = false;
            DataStreamActivity activity = QueueHolder.queueWorker.activity;
            if (activity != null) {
                Object fragment = activity.currentPage;
                if (fragment != null && fragment instanceof DataStreamFragment) {
                    dataStreamPage = true;
                }
            }
            this.inDataStream = dataStreamPage;
            return true;
        }
        // 保存数据流
        if(ctx.key==-3) {
            // A save does nothing unless the displayed page has items. Otherwise it stores the
            // visible ranges, applies the stored values and flags a reload for the next refresh.
            if(this.displayMessage != null && this.displayMessage.items != null && this.displayMessage.items.length != 0){
                saveRanges();
                // 更新最后的值
                applyCustomValues();
                this.valuesChanged.set(true);
                return true;
            }
            return true;
        }
        //是否强制聚焦
        if(args && ctx.key == -1) {
            // Integer.valueOf throws NumberFormatException on a non-numeric value. The key is then
            // set to -1987, which is negative, so refreshItems sends 0xFFF9 instead of this key.
            this.forcedIndex.set(Integer.valueOf(ctx.values[0]));
            if(this.currentSelection!=null)this.currentSelection.key = -1987;
        }
        else {
            //支持选择数据区间
            if(args && ctx.values.length == 2) {
                if(ctx.key ==-2) {// vsmin,vsmax
                    this.windowStart.set(Integer.valueOf(ctx.values[0]));
                    this.windowEnd.set(Integer.valueOf(ctx.values[1]));
                    if(this.currentSelection!=null)this.currentSelection.key = -1987;
                    return true;
                }
                if(ctx.key == 128) {
                    this.windowStart.set(0);
                    if (ctx.values!=null) this.windowEnd.set(ctx.values.length<=CDS_HOT_UPDATE_LIMIT?ctx.values.length:CDS_HOT_UPDATE_LIMIT);
                    Log.d("hsz",">>>>>>>>>>>>>select:"+JSON.toJSONString(ctx.values));
                }
                return true;
            }
            // In every other case the window restarts at 0, and its end becomes the value count
            // capped at 8, so 11 values give 0..8. When values is null, only the start is reset.
            this.windowStart.set(0);
            if (ctx.values!=null) {
                Log.d("hsz",">>>>>>>>>>>>>select:"+JSON.toJSONString(ctx.values));
                this.windowEnd.set(ctx.values.length<=CDS_HOT_UPDATE_LIMIT?ctx.values.length:CDS_HOT_UPDATE_LIMIT);
            }
        }
        return true;
    }

    /**
     * user choose data range,enter data stream
     */
    public final void saveRanges() {
        // Walks the range inclusively but stops at the array end, so a range of 0..8 over 5 items
        // visits indexes 0 to 4. A negative start stores nothing.
        int start = this.rangeStart.get();
        int end = this.rangeEnd.get();
        String key = this.diagPath + "->" + this.displayMessage.title;
        List<CdsReference> references = new LinkedList<>();
        while(start<=end && start>=0 && start<this.displayMessage.items.length) {
            CDSItem item = this.displayMessage.items[start++];
            if(item==null)continue;
            if(item.name==null||item.unit==null) continue;
            // 已有参考值的条目不保存
            if(this.displayMessage.hasReferenceReal && !TextUtils.isEmpty(item.ref)) continue;
            // Only rows with a numeric min/max history are stored, because text items have both
            // real bounds set to null.
            if(TextUtils.isEmpty(item.realMin)||TextUtils.isEmpty(item.realMax)) continue;
            CdsReference reference = new CdsReference();
            reference.path = key;
            // Uses the same "name(unit)" key that applyCustomValues and refreshItems look up.
            reference.item = item.name + "(" + item.unit + ")";
            // Locale.ENGLISH keeps the output in the form "[1.2, 3.4]" in every locale, so the
            // format does not depend on the device locale.
            reference.refValue = String.format(Locale.ENGLISH,"[%s, %s]",item.realMin,item.realMax);
            references.add(reference);
        }
        if(references.size()>0) {
            this.context.runner.cdsStore.saveReferences(references.toArray(new CdsReference[references.size()]));
        }
        // Reloaded even when nothing was saved, so customValues always reflects the store after a
        // save.
        this.customValues = this.context.runner.cdsStore.loadReferences(key);
    }

    /**
     * 拷贝一份消息的“头部”信息，用于后续覆盖更新。
     */
    public final CDSMessage copyHeader() {
        // Header fields come from displayMessage, but the items come from the latest packet in
        // newMessage. The clone is shallow, so these items are the same objects as in newMessage.
        // With no parsed items, the array is empty rather than null.
        CDSMessage message = new CDSMessage();
        message.title = this.displayMessage.title;
        message.hasHelpBtn = this.displayMessage.hasHelpBtn;
        message.hasUserBtn1 = this.displayMessage.hasUserBtn1;
        message.hasUserBtn2 = this.displayMessage.hasUserBtn2;
        message.hasReference = this.displayMessage.hasReference;
        message.hasReferenceReal = this.displayMessage.hasReferenceReal;
        message.userBtn1Text = this.displayMessage.userBtn1Text;
        message.userBtn2Text = this.displayMessage.userBtn2Text;
        message.winLeftIndex = this.displayMessage.winLeftIndex;
        message.winRightIndex = this.displayMessage.winRightIndex;
        message.showRefBtn = this.displayMessage.showRefBtn;
        message.showMode = this.displayMessage.showMode;
        // 老图新值
        message.items = this.newMessage.items!=null?this.newMessage.items.clone():new CDSItem[0];
        return message;
    }

    /**
     * 应用自定义值
     */
    public final void applyCustomValues() {
        // Requires customValues to be loaded whenever hasCustomValues is true. refreshItems sets
        // both together when it reloads.
        if(!this.hasCustomValues.get()) return;
        if(this.displayMessage.items==null || this.displayMessage.items.length==0)return;
        if(this.customValues.isEmpty())return;
        for(int i=0;i<this.displayMessage.items.length;i++) {
            CDSItem item = this.displayMessage.items[i];
            if(item==null)continue;
            // Built without null checks, so a null name or unit becomes the text "null" in the
            // key.
            String key = item.name + "(" + item.unit + ")";
            if(this.customValues.containsKey(key)){
                this.displayMessage.items[i].custom = (String) this.customValues.get(key);
            }
        }
    }

    /**
     * 将消息发送到数据流界面或作为响应返回。
     */
    public final synchronized void publish(CDSMessage message) {
        // Both paths use the command code; the native path only uses it for the check below.
        int command = this.mode==1? 102: 10;
        if(this.mode==1 && this.supportNativeStream!=null && this.supportNativeStream) {
            // 不是数据流页面时，启动数据流页面
            if(!ActivityState.isDataStreamActivityTop()&&!this.context.finished.get()) {
                boolean mainTopActivity = ActivityState.isMainActivityTop();
                synchronized (ActivityState.sendPending) {// 原子操作
                    if(!mainTopActivity&&ActivityState.sendPending.get()) {//已启动过，不再重复启动
                    } else {
                        DataStreamActivity.launch();
                        ActivityState.sendPending.set(true);
                    }
                }
            }
            if(message.showMode) {
                Log.d("hsz",">>>>>>>>>>>>>>>新页面");
            }
            // Queueing is retried up to 50 times with a 200 ms sleep each, so publish can block
            // about 10 s while it holds this lock. If every attempt fails, the message is dropped
            // after the log.
            boolean result = QueueHolder.queueWorker.pendingMessages.add(message);
            int tries = 0;
            while(!result &&tries<50){
                result = QueueHolder.queueWorker.pendingMessages.add(message);
                tries++;
                if(result)break;
                DataUtils.sleepQuietly(200);
            }
            if(!result) {// CDS发送失败
                Log.d("hsz",">>>>>>>>>>>>>>>发送失败");
            }
            //设置DS窗口显示的起始和结束位置
            if(message.showMode) {
                // A first page resets the window to start at 0 and end at the item count capped at
                // 8. For example, 12 items give "0"-"8", 5 items give "0"-"5", and null items give
                // "0"-"0".
                String[] values = new String[2];
                values[0] = "0";
                values[1] = "" + Math.min(message.items != null && message.items.length < 8 ? message.items.length : (message.items == null ? 0 : 8), 8);
                Log.d("cds",">>>>>>>>>>>>>>>>>>>>>UserInput:"+values[0]+"-"+values[1]);
                onUserInput(new UserInput(values,-2));
            }
            // firstPage is cleared only if queueing succeeded, so after a failure the next refresh
            // builds a full page again.
            if(result && this.firstPage.get()) {
                this.firstPage.set(false);
            }
        }
        else{
            String buffer;
            // The first page is serialized with toJsonString(), and later pages with the
            // toJsonString(true) overload.
            if(this.firstPage.get()) {
                buffer = message.toJsonString();
                this.firstPage.set(false);
            }
            else{
                buffer = message.toJsonString(true);
            }
            this.context.message.setBody(buffer);
            this.context.message.setCode(command);
            this.context.flushMessage();
        }
        // The recorders receive displayMessage, the merged page, and not the published copy.
        if (this.context.hexStore != null && this.context.hexStore.running.get()) {
            this.context.hexStore.storeRecord(this.displayMessage);
        }
        if (this.context.csvRecorder != null && this.context.csvRecorder.running.get()) {
            this.context.csvRecorder.appendMessage(this.displayMessage);
        }
    }

    /**
     * 解析浮点数，无法解析时返回null
     */
    public static Float parseFloatOrNull(String src) {
        // Null or empty text gives null, and so does non-numeric text such as "ON". Callers treat
        // a null result as a text item.
        if(TextUtils.isEmpty(src))return null;
        try { return Float.parseFloat(src);
        } catch (NumberFormatException e1) {
            try {
                return Integer.parseInt(src) * 1.0F;//换成float
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * 构造数值格式化模板，小数位数与原值一致
     */
    public static String buildDecimalFormat(String src) {
        // The precision equals the number of digits after the first '.'. For example, "12.345"
        // gives "%.3f", "7" gives "%.0f", and "5." gives "%.0f".
        int indexOf = src.indexOf('.');
        if(indexOf >= 0) {
            indexOf = src.length() - indexOf - 1;
        }
        int precision = indexOf >= 0 ? indexOf : 0;
        return "%." + precision + "f";
    }

    /**
     * 刷新 items 列表。
     * 这是核心方法，负责缓存、窗口、分页、参考值等。
     * @param msg diag message
     */
    public final synchronized void refreshItems(FilePacket msg) {
        // window start and end index
        int winFrom = this.windowStart.get();
        // Both window ends are read once at the start, so input that arrives later cannot move the
        // window during this refresh.
        int winTo = this.windowEnd.get();
        //默认一屏8条数据
        if(winFrom >= winTo) {
            // For example, a window of 0..0 becomes 0..8. The same default applies whenever start
            // >= end.
            winTo = winFrom + CDS_HOT_UPDATE_LIMIT;
        }
        this.rangeStart.set(winFrom);
        this.rangeEnd.set(winTo);
        this.displayMessage.title = DataUtils.escapeString(msg.getHeader().getTitle());
        // Bit 0 of the button flags enables help, bit 1 enables user button 1 and bit 2 enables
        // user button 2.
        int flags = msg.getHeader().getFixedHeader().getButton();
        this.displayMessage.hasHelpBtn = (flags & 1) > 0;
        this.displayMessage.hasUserBtn1 = (flags & 2) > 0;
        this.displayMessage.hasUserBtn2 = (flags & 4) > 0;
        this.displayMessage.hasReference = msg.getHeader().getInfo().equals("@REFERENCE");
        this.displayMessage.hasReferenceReal = this.displayMessage.hasReference;
        int count = msg.getHeader().getFixedHeader().getItemCount();
        boolean changed = false;
        // A different item count, a missing display list or a pending save forces the saved
        // references to be reloaded and custom values taken from them for this refresh.
        if(this.valuesChanged.get() || this.displayMessage.items==null || this.displayMessage.items.length != count) {
            this.valuesChanged.set(false);
            changed = true;
        }
        if (changed) {
            //这里为了区分不同的CDS,将title再次拼接好
            final String path = this.diagPath + "->" + this.displayMessage.title;
            this.hasCustomValues.set(getContext().runner.cdsStore.countReferences(path) > 0);
            if(this.customValues!=null){
                this.customValues = null;
            }
            this.customValues = getContext().runner.cdsStore.loadReferences(path);
        }
        // showMode tells later code to rebuild the page when true and to merge into the kept items
        // when false.
        this.displayMessage.showMode = this.firstPage.get();
        this.itemCount = count;//多少个item
        if (this.displayMessage.showMode) {
            this.lastItemCount = count;
        }
        boolean success = true;
        if (count > 0) {
            if(newMessage!=null && newMessage.items !=null){
                newMessage.items = null;
            }
            // A fresh array is built on every packet, and the null check below always creates new
            // CDSItem objects. This breaks any sharing with displayMessage from the previous first
            // page.
            newMessage.items = new CDSItem[count];
            ByteReader reader = new ByteReader();
            byte[] data = msg.getBody();
            // The body is read in sequence from bodyIndex. For each item the order is id bytes,
            // name, value, unit and help, so any change here must match the packet layout.
            reader.reset(msg.getBodyIndex(), data);
            for(int i = 0; i<this.itemCount;i++) {
                if(this.newMessage.items[i]==null) this.newMessage.items[i]=new CDSItem();
                byte[] bytes = reader.readBytes();
                this.newMessage.items[i].id = String.valueOf(i);
                this.newMessage.items[i].pgId = ByteUtils.bytesToLong(bytes);
                this.newMessage.items[i].name = reader.readString("UTF-8");
                this.newMessage.items[i].hexid = "" + this.newMessage.items[i].pgId;//使用pgId的十进制
                this.newMessage.items[i].value = reader.readString("UTF-8");
                this.newMessage.items[i].unit = reader.readString("UTF-8");
                this.newMessage.items[i].help = reader.readString("UTF-8");
                try {
                    if (this.hasCustomValues.get()) {
                        // When no reload happened, displayMessage.items is non-null and has
                        // exactly count entries, because a different length sets changed. Index i
                        // is therefore valid there.
                        if (changed) {
                            Object saved = this.customValues.get(this.newMessage.items[i].name + "(" + this.newMessage.items[i].unit + ")");
                            this.newMessage.items[i].custom = saved != null ? (String) saved : "";
                        }
                        else this.newMessage.items[i].custom = this.displayMessage.items[i].custom;
                    }
                    // Numeric values get a ±10% band at the value's precision. "20" gives min "18"
                    // and max "22". For negative values the factors swap, so "-20" gives min "-22"
                    // and max "-18".
                    Float value = parseFloatOrNull(this.newMessage.items[i].value);
                    if(value!=null) {
                        String format = buildDecimalFormat(this.newMessage.items[i].value);
                        if(value.floatValue() < 0.0F) {
                            this.newMessage.items[i].min = String.format(Locale.ENGLISH,format,1.1F * value.floatValue());
                            this.newMessage.items[i].max = String.format(Locale.ENGLISH,format,0.9F * value.floatValue());
                        }
                        else {
                            this.newMessage.items[i].max = String.format(Locale.ENGLISH,format,1.1F * value.floatValue());
                            this.newMessage.items[i].min = String.format(Locale.ENGLISH,format,0.9F * value.floatValue());
                        }
                        // Both real bounds start at the current value. The merge below then widens
                        // them into the observed minimum and maximum.
                        this.newMessage.items[i].realMax = this.newMessage.items[i].value;
                        this.newMessage.items[i].realMin = this.newMessage.items[i].value;
                        this.newMessage.items[i].text = null;
                    } else{
                        this.newMessage.items[i].min = null;
                        this.newMessage.items[i].max = null;
                        this.newMessage.items[i].realMin= null;
                        this.newMessage.items[i].realMax= null;
                        this.newMessage.items[i].text = this.newMessage.items[i].value;
                    }
                } catch(Exception e) {
                    // A parse failure skips the trailer, the reference section and the publish,
                    // but the loop still reads the remaining items and the action reply is still
                    // sent.
                    success = false;
                }
            }
            if(success) {
                // One trailer string is read and discarded to reach the two user-button texts.
                reader.readString("UTF-8");
                this.displayMessage.userBtn1Text = reader.readString("UTF-8");
                this.displayMessage.userBtn2Text = reader.readString("UTF-8");
                // The reference section holds three strings per item: reference text, min and max.
                // For example, "OK" with "1" and "3" displays as "OK\n[1, 3]", while min and max
                // both "2" with no text display as "[2]".
                if(this.displayMessage.hasReferenceReal) {
                    int refCount = 0;//拥有参考值的item数量
                    for (int i = 0; i < itemCount; i++) {
                        String ref = reader.readString("UTF-8");
                        String min = reader.readString("UTF-8");
                        String max = reader.readString("UTF-8");
                        this.newMessage.items[i].refValue = ref;
                        this.newMessage.items[i].refMin = min;
                        this.newMessage.items[i].refMax = max;
                        String display;
                        if (!TextUtils.isEmpty(ref)) {
                            display = ref;
                        } else {
                            display = null;
                        }
                        if (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max)) {
                            String mm = min.equals(max) ? min : (min + ", " + max);
                            if (TextUtils.isEmpty(display)) {
                                display = "[" + mm + "]";
                            } else {
                                display = display + "\n[" + mm + "]";
                            }
                        }
                        this.newMessage.items[i].ref = display;
                        if (!TextUtils.isEmpty(ref) || (!TextUtils.isEmpty(min) && !TextUtils.isEmpty(max))) {
                            refCount++;
                        }
                    }
                    // The reference button stays visible unless every item got a reference text or
                    // a min/max pair.
                    if(refCount != this.itemCount) {
                        this.displayMessage.showRefBtn = true;
                    } else {
                        this.displayMessage.showRefBtn = false;
                    }
                }
                else{
                    this.displayMessage.showRefBtn = true;
                }
                //部分没有新值的item 采用之前的值
                try {
                    if (this.displayMessage.showMode) {
                        // A first page replaces the kept list with a shallow clone, so the kept
                        // items and newMessage items share objects until the next packet.
                        this.displayMessage.items = cloneItems(this.newMessage.items);//首次用户点进来
                        applyCustomValues();
                    } else {
                        // Each new item is matched by hexid against kept items in the window only,
                        // and only the first match is merged.
                        int displayStart = winFrom>=0?winFrom:0;
                        for (int i = 0; i < this.newMessage.items.length; ++i) {//以新的数据主导
                            for (int j = displayStart; j <= winTo; j++) {//找出老数据的对应的range
                                if(j < this.displayMessage.items.length) {
                                    if (this.newMessage.items[i].hexid.equals(this.displayMessage.items[j].hexid)) {//当新数据与老数据中的id一样
                                        Float value = parseFloatOrNull(this.newMessage.items[i].value);
                                        if(value==null) {// text
                                            String samId = "";
                                            if(TextUtils.isEmpty(this.displayMessage.items[j].text)) {
                                                for (int k = 0; k < this.newMessage.items.length; ++k) {
                                                    if(this.displayMessage.items[j].hexid.equals(this.newMessage.items[k].hexid)) {
                                                        samId = this.newMessage.items[k].text;
                                                        break;
                                                    }
                                                }
                                            }
                                            else {
                                                try {
                                                    samId = this.displayMessage.items[j].text;
                                                    // Text values collect as distinct entries joined
                                                    // with "|", so "ON" followed by "OFF" gives
                                                    // "ON|OFF". A substring already present is not
                                                    // appended again.
                                                    if (samId.indexOf(this.newMessage.items[i].text) < 0) {
                                                        samId = samId + "|";
                                                        samId += this.newMessage.items[i].text;
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            this.newMessage.items[i].text = samId;
                                        }
                                        else {// 大小值
                                            // Real bounds and band bounds only widen. For example,
                                            // a new realMax "25" against a kept "30" stays "30",
                                            // reformatted to the new value's precision. Each bound
                                            // that fails to parse is left as computed.
                                            String format = buildDecimalFormat(this.newMessage.items[i].value);
                                            if(!TextUtils.isEmpty(this.displayMessage.items[j].realMax)) {
                                                try{
                                                    float currentMax = Float.parseFloat(this.newMessage.items[i].realMax);
                                                    float lastMax = Float.parseFloat(this.displayMessage.items[j].realMax);
                                                    if(currentMax < lastMax) {
                                                        this.newMessage.items[i].realMax = String.format(Locale.ENGLISH, format, lastMax);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            if(!TextUtils.isEmpty(this.displayMessage.items[j].realMin)) {
                                                try{
                                                    float currentMin = Float.parseFloat(this.newMessage.items[i].realMin);
                                                    float lastMin = Float.parseFloat(this.displayMessage.items[j].realMin);
                                                    if(currentMin > lastMin) {
                                                        this.newMessage.items[i].realMin = String.format(Locale.ENGLISH, format, lastMin);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            if(!TextUtils.isEmpty(this.displayMessage.items[j].max)) {
                                                try{
                                                    float currentMax = Float.parseFloat(this.newMessage.items[i].max);
                                                    float lastMax = Float.parseFloat(this.displayMessage.items[j].max);
                                                    if(currentMax < lastMax) {
                                                        this.newMessage.items[i].max = String.format(Locale.ENGLISH, format, lastMax);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            if(!TextUtils.isEmpty(this.displayMessage.items[j].min)) {
                                                try{
                                                    float currentMin = Float.parseFloat(this.newMessage.items[i].min);
                                                    float lastMin = Float.parseFloat(this.displayMessage.items[j].min);
                                                    if(currentMin > lastMin) {
                                                        this.newMessage.items[i].min = String.format(Locale.ENGLISH, format, lastMin);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        //仅在新id还在老数据中存在的情形下更新。
                        for (int i = 0; i < this.newMessage.items.length; ++i) {
                            for (int j = 0; j < this.displayMessage.items.length; j++) {
                                if(this.displayMessage.items[j].hexid.equals(this.newMessage.items[i].hexid)) {
                                    this.displayMessage.items[j].hexid = this.newMessage.items[i].hexid;
                                    this.displayMessage.items[j].pgId = this.newMessage.items[i].pgId;
                                    this.displayMessage.items[j].id = this.newMessage.items[i].id;
                                    this.displayMessage.items[j].name = this.newMessage.items[i].name;
                                    this.displayMessage.items[j].value = this.newMessage.items[i].value;
                                    this.displayMessage.items[j].unit = this.newMessage.items[i].unit;
                                    this.displayMessage.items[j].help = this.newMessage.items[i].help;
                                    this.displayMessage.items[j].ref = this.newMessage.items[i].ref;
                                    if (!TextUtils.isEmpty(this.newMessage.items[i].min)) {
                                        this.displayMessage.items[j].min = this.newMessage.items[i].min;
                                    }
                                    if (!TextUtils.isEmpty(this.newMessage.items[i].max)) {
                                        this.displayMessage.items[j].max = this.newMessage.items[i].max;
                                    }
                                    if (!TextUtils.isEmpty(this.newMessage.items[i].realMin)) {
                                        this.displayMessage.items[j].realMin = this.newMessage.items[i].realMin;
                                    }
                                    if (!TextUtils.isEmpty(this.newMessage.items[i].realMax)) {
                                        this.displayMessage.items[j].realMax = this.newMessage.items[i].realMax;
                                    }
                                    if (!TextUtils.isEmpty(this.newMessage.items[i].refMin)) {
                                        this.displayMessage.items[j].refMin = this.newMessage.items[i].refMin;
                                    }
                                    if (!TextUtils.isEmpty(this.newMessage.items[i].refMax)) {
                                        this.displayMessage.items[j].refMax = this.newMessage.items[i].refMax;
                                    }
                                    this.displayMessage.items[j].refValue = this.newMessage.items[i].refValue;
                                    this.displayMessage.items[j].text = this.newMessage.items[i].text;
                                    this.displayMessage.items[j].custom = this.newMessage.items[i].custom;
                                    break;
                                }
                            }
                        }
                    }
                    // References count as present if the packet carried them or if saved custom
                    // values exist for this page.
                    this.displayMessage.hasReference = this.displayMessage.hasReferenceReal || this.hasCustomValues.get();
                } catch(Exception e) {
                }
            }
        }
        else{
            // An empty page clears the forced focus, and copyHeader then publishes an empty item
            // array.
            this.forcedIndex.set(-1);//清除强制选中的条目
            if(newMessage!=null) {
                newMessage.items = null;
            }
        }
        // 0xFFFF表示没有默认索引
        int activeIndex = msg.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF ? msg.getHeader().getFixedHeader().getFocusIndex() : 0;
        // A focus forced by the user wins over the packet's own focus index.
        if(this.forcedIndex.get() > -1) {
            activeIndex = this.forcedIndex.get();
        }
        if(success) {
            // The published page carries the current window, which may have changed since winFrom
            // and winTo were read at the start of this refresh.
            this.displayMessage.winLeftIndex = this.windowStart.get();
            this.displayMessage.winRightIndex = this.windowEnd.get();
            CDSMessage map = copyHeader();
            if (map.items != null) {// 老图新值
                for (int i = 0; i < map.items.length; ++i) {
                    // Rows without a reference show the saved custom value instead. Because the
                    // items are shared with newMessage, this also sets ref on those items.
                    if ((TextUtils.isEmpty(map.items[i].ref)) && this.hasCustomValues.get()) {
                        map.items[i].ref = map.items[i].custom;
                    }
                }
            }
            publish(map);
        }
        // Set even when parsing failed, so the controller still sees the last kept page.
        getContext().cdsMessage = this.displayMessage;
        //用户操作
        int action = 0xFFF9;
        if (this.currentSelection != null && this.currentSelection.isActive()) {
            // The exit key or a pending exit always wins and is consumed. Any other key is
            // forwarded unless it is 0xFFF9 or negative, and those send 0xFFF9.
            if (this.currentSelection.getKey() == 0xFFFC || pendingExit) {//0xFFFC:退出
                this.pendingExit = false;
                action = 0xFFFC;
            }
            else if(this.currentSelection.getKey() != 0xFFF9){
                action = this.currentSelection.getKey();
                if(action < 0) action = 0xFFF9;
            }
            this.currentSelection.markDone();
        }
        else if(this.pendingExit) {
            this.pendingExit = false;
            action = 0xFFFC;
        }
        // Action 0x80 can only come from a current selection, so currentSelection is non-null
        // here. The selected indexes are sent sorted, each as a short. For example, "5","2" is
        // written as 2 then 5, and the next page is rebuilt in full.
        if(action == 0x80) {
            // 回传用户选中的条目索引
            firstPage.set(true);
            int[] indexes = this.currentSelection.parseIntValues();
            int n = indexes.length;
            msg.getHeader().getFixedHeader().setSelectedIndex(0xFFED);
            msg.getHeader().getFixedHeader().setItemCount(n);
            msg.getHeader().writeTo(getContext().getBuffer());
            Arrays.sort(indexes);
            String indexesString = "";
            for(int i=0;i<n;i++){
                int id = indexes[i];
                getContext().getBuffer().writeShort(id);
                indexesString += id + ",";
            }
            Log.d("CDS",">>>>>>>>>>"+indexesString);
            getContext().parameter.setMessageTime(new Date());
            getContext().parameter.setMessageContent(ByteBufUtil.getBytes(getContext().getBuffer()));
            getContext().sendParameterAndReset();
        }
        else {
            // After an exit, the next page that arrives is built as a first page again.
            if(action == 0xFFFC) {
                firstPage.set(true);
            }
            // Every other action is acknowledged together with the packet's item index and the
            // resolved focus index.
            getContext().sendUnlockUsedByCds(action, msg.getHeader().getFixedHeader().getItemIndex(), activeIndex);
        }
    }

}
