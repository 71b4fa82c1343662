/*
 * Turns diagnostic packets that carry a list of named items into a CDSMessage screen model, sends
 * it to the client, and answers the packet with a reply key. onStart creates or resets the window,
 * selection and load flags and builds the reference path prefix, and it must run before the other
 * calls because it creates startIndex, endIndex, selectedIndex and firstLoad. handleMessage either
 * answers a window request directly or hands the packet to buildMessage. buildMessage decodes the
 * items, merges ranges with the previous frame, sends the result and replies. onUserInput runs
 * between packets and only records the reply, the window bounds, the selection and the abort flag,
 * which the next buildMessage reads.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;
import app.db.CdsReference;
import com.draronex.appcore.diagnosis.message.CDSMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import io.netty.buffer.ByteBufUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CDS过程处理器
 */
public final class CdsProcessor extends BaseProcessor{

	/**
	 * 存储客户端回复消息
	 */
	public UserInput response;
	
	/**
	 * 显示模式
	 */
	public int displayMode;

	/**
	 * 内部拷贝副本
	 */
	public CDSMessage resultMessage;

	/**
	 * 是否存在历史值
	 */
	public AtomicBoolean hasPriorValues = new AtomicBoolean(false);

	/**
	 * 首次加载
	 */
	public AtomicBoolean firstLoad;

	/**
	 * 选中下标
	 */
	public AtomicInteger selectedIndex;

	/**
	 * 改变flag
	 */
	public AtomicBoolean changedFlag = new AtomicBoolean(false);

	/**
	 * 自定义值
	 */
	public HashMap customValues;

	/**
	 * 起始下标
	 */
	public AtomicInteger startIndex;

	/**
	 * 结束下标
	 */
	public AtomicInteger endIndex;
	
	/**
	 * 本次窗口起始下标
	 */
	public AtomicInteger windowStart = new AtomicInteger(0);

	/**
	 * 本次窗口结束下标
	 */
	public AtomicInteger windowEnd = new AtomicInteger(0);

	/**
	 * 强制更新
	 */
	public AtomicBoolean forceUpdate = new AtomicBoolean(false);
	
	/**
	 * 当前消息
	 */
	public CDSMessage currentMessage;
	
	/**
	 * 项目个数
	 */
	public int itemCount;

	/**
	 * 请求中断
	 */
	public boolean abortRequested;

	/**
	 * 持有参考路径前缀
	 */
	public String refPrefix;

	public CdsProcessor(DiagnosisController context, int id) {
		super(context, id);
	}

	/**
	 * 克隆消息副本
	 */
	public static CDSMessage copyMessage(CDSMessage msg) {
		// Shallow copy: the items array is cloned, so replacing an element in the copy leaves the
		// source untouched, but both arrays share the same CDSItem objects. An empty array becomes
		// null.
		CDSMessage ret = new CDSMessage();
		ret.title = msg.title;
		ret.hasHelpBtn = msg.hasHelpBtn;
		ret.hasUserBtn1 = msg.hasUserBtn1;
		ret.hasUserBtn2 = msg.hasUserBtn2;
		ret.hasReference = msg.hasReference;
		ret.hasReferenceReal = msg.hasReferenceReal;
		ret.userBtn1Text = msg.userBtn1Text;
		ret.userBtn2Text = msg.userBtn2Text;
		ret.winLeftIndex = msg.winLeftIndex;
		ret.winRightIndex = msg.winRightIndex;
		ret.showRefBtn = msg.showRefBtn;
		ret.showMode = msg.showMode;
		
		if (msg.items != null && msg.items.length > 0) {
			ret.items = msg.items.clone();
		} else {
			ret.items = null;
		}
		
		return ret;
	}
	
	/**
	 * 按小数位数生成格式串
	 */
	public static String decimalFormat(String value) {
		// Builds a format with as many decimals as the text has after its first dot. For example,
		// "12.50" gives first=2 and 5-2-1=2, so "%.2f"; "42" has no dot, so "%.0f".
		int first = value.indexOf('.');
		int afterPointCount = 0;
		if (first >= 0) {
			afterPointCount = value.length() - first - 1;
		}
		if (afterPointCount < 0) {
			afterPointCount = 0;
		}
		return "%." + afterPointCount + "f";
	}

	/**
	 * 起始
	 */
	@Override
	public final void onStart(int step) {
		DiagnosisController context = this.context;
		
		// Objects are created only once and reused on later starts. selectedIndex -1 means no
		// client selection, so buildMessage falls back to the packet's focus index. With firstLoad
		// true, the first sendMessage uses the full JSON form.
		if (this.currentMessage == null){
			this.currentMessage = new CDSMessage();
		}
		
		if (this.startIndex == null){
			this.startIndex = new AtomicInteger(0);
		}
		
		if (this.endIndex == null){
			this.endIndex = new AtomicInteger(0);
		}
		
		if (this.selectedIndex == null){
			this.selectedIndex = new AtomicInteger(-1);
		} else {
			this.selectedIndex.set(-1);
		}
		
		if (this.firstLoad == null){
			this.firstLoad = new AtomicBoolean(true);
		} else {
			this.firstLoad.set(true);
		}
		
		this.hasPriorValues.set(false);
		this.changedFlag.set(false);

		try {
			// When the diag path contains "->", the part before it is replaced by the application
			// id with no separator, so "X->Engine" becomes id + "Engine". If this fails, refPrefix
			// keeps its earlier value, which is null on the first start and then appears as
			// "null->" in reference titles.
			final String cc = DataUtils.getCountryCode(context.packageInfo.getSelectedCulture());
			String refTemp = MyExport.getDiagPath(cc);
			final int followIndex = refTemp.indexOf("->");
			if (followIndex >= 0) {
				String top = context.packageInfo.getApplicationId();
				refTemp = top + refTemp.substring(followIndex + 2);
			}
			this.refPrefix = refTemp;
		} catch (Exception ignored) {
			Log.d("PtCdsProcessor", "can not create reference info");
		}

		if (this.resultMessage == null){
			this.resultMessage = new CDSMessage();
		}
	}

	/**
	 * 退出
	 */
	@Override
	public final void onStop(int step) {
		// Only per-screen content is cleared. startIndex, endIndex and itemCount survive, so the
		// next screen starts from the last window unless an abort reset them.
		this.currentMessage = null;
		this.response = null;
		this.resultMessage = null;
		this.hasPriorValues.set(false);
		this.firstLoad.set(true);
		this.changedFlag.set(false);

		this.customValues = null;
	}

	/**
	 * 消息处理
	 */
	@Override
	public final void handleMessage(DAVMServiceClient st, FilePacket p, DAVMNotification mm) {
		// A selected index of 0xff asks for a window instead of carrying items. The reply reuses
		// the packet header with an empty body, is written to the controller buffer, and its bytes
		// are sent as the parameter content.
		if (p.getHeader().getFixedHeader().getSelectedIndex() == 0xff) {
			synchronized (this) {
				int idx = 0;
				int count = 8;
				
				// Trace with itemCount 20 and start 0, end 0: count 0 becomes 8 and is stored as
				// endIndex, the increment makes it 9, and 0/9 is sent. With itemCount 5, count
				// becomes 5, then 6, and is clamped back to 5. With itemCount 0, the count ends at
				// 0.
				if (this.itemCount > 0) {
					idx = this.startIndex.get();
					count = this.endIndex.get();
					if (idx >= this.itemCount) {
						idx = 0;
					}
					if (count < this.itemCount) {
						if (this.itemCount > 8) {
							if (count == 0) {
								count = (this.itemCount > 8) ? 8 : this.itemCount;
								this.endIndex.set(count);
							}
						} else {
							count = this.itemCount;
							this.endIndex.set(count);
						}
					}
				}

				count++;
				if (count > this.itemCount) {
					count = this.itemCount;
				}

				p.getHeader().getFixedHeader().setItemIndex(idx);
				p.getHeader().getFixedHeader().setItemCount(count);
				p.getHeader().getFixedHeader().setSelectedIndex(0xfff9);
				p.setBody(null);
				p.writeTo(this.context.buffer);

				this.context.parameter.setMessageContent(ByteBufUtil.getBytes(this.context.buffer));
				this.context.parameter.setMessageTime(new Date());
				this.context.sendParameterAndReset();
			}
		} else {
			// sendMessage later uses code 102 when this value is 1, otherwise 10.
			this.displayMode = DiagnosisUtils.getItemCount(p);
			this.buildMessage(p);
		}
	}

	/**
	 * 虚拟模式下不需要特殊处理
	 */
	@Override
	public final void handleDummyMessage(DavmClient st, FilePacket p, DummyDAVMNotification dm) {
		// handleMessage never reads the client or notification arguments, so passing null is
		// enough.
		this.handleMessage(null, p, null);
	}

	/**
	 * 客户端操作
	 */
	@Override
	public final boolean onUserInput(UserInput ui) {
		// The reply is kept so that buildMessage can read its key and mark it done. Only the -3
		// key does real work here; the others adjust shared window state for the next frame.
		this.response = ui;
		final String[] userValues = this.response.values;
		boolean hasUserValues = userValues != null && userValues.length > 0;
		
		int dk = this.response.key;
		
		DiagnosisController context = this.context;

		// The abort is deferred: buildMessage sees abortRequested, answers 65532 and clears the
		// window.
		if (dk == 65532) {
			context.cdsMessage = this.currentMessage;
			this.abortRequested = true;
			return true;
		} else if (dk == -3) {
			if (this.currentMessage == null || this.currentMessage.items == null
					|| this.currentMessage.items.length == 0) {
				return true;
			}

			final int startIndex = this.windowStart.get();
			final int endIndex = this.windowEnd.get();
			final String title = this.refPrefix + "->" + this.currentMessage.title;
			LinkedList<CdsReference> tempRefs = new LinkedList<CdsReference>();

			// windowEnd can be start+8 and so run past the array, which is why the loop stops at
			// the array end.
			for (int index = startIndex; index <= endIndex; index++) {
				if (index < 0 || index >= this.currentMessage.items.length){
					break;
				}
				CDSMessage.CDSItem item = this.currentMessage.items[index];
				if (item == null || item.name == null || item.unit == null){
					continue;
				}
				// An item is saved only when the vendor sent no references at all or this item's
				// vendor reference is empty.
				if (!((this.currentMessage.hasReferenceReal && TextUtils.isEmpty(item.ref)) ||
						!this.currentMessage.hasReferenceReal)){
					continue;
				}
				if (TextUtils.isEmpty(item.realMin) || TextUtils.isEmpty(item.realMax)){
					continue;
				}
				
				final CdsReference reference = new CdsReference();
				reference.path = title;
				reference.item = item.name + "(" + item.unit + ")";
				reference.refValue = String.format(Locale.ENGLISH, "[%s, %s]", item.realMin, item.realMax);
				tempRefs.add(reference);
			}
			if (tempRefs.size() > 0) {
				final CdsReference[] refs = new CdsReference[tempRefs.size()];
				context.runner.cdsStore.saveReferences(tempRefs.toArray(refs));
			}

			this.customValues = context.runner.cdsStore.loadReferences(title);
			// This does nothing unless hasPriorValues was already true, so after a first save the
			// values appear only once the next buildMessage has recounted.
			this.applyCustomValues();
			this.changedFlag.set(true);
			return true;
		}

		// Integer.valueOf throws NumberFormatException on non-numeric text. Once the selection or
		// window has been taken, the key is overwritten with -1987.
		if (hasUserValues && dk == -1) {
			this.selectedIndex.set(Integer.valueOf(userValues[0]));
			this.response.key = -1987;
		} else if (hasUserValues && dk == -2) {
			// Only an exact pair of values is accepted as start and end. Any other length leaves
			// the window as it was.
			if (userValues.length == 2) {
				this.startIndex.set(Integer.valueOf(userValues[0]));
				this.endIndex.set(Integer.valueOf(userValues[1]));
				this.response.key = -1987;
			}
		} else if (dk != 128) {
			this.startIndex.set(0);
			if (userValues != null) {
				final int amount = userValues.length;
				final int capacity = 8;
				final int restore = (amount > capacity) ? capacity : amount;
				this.endIndex.set(restore);
			}
		}

		return true;
	}


	/**
	 * 应用自定义值
	 */
	public final void applyCustomValues() {
		// Requires hasPriorValues and a loaded, non-empty customValues map. Keys follow the same
		// "name(unit)" form used when saving. Because currentMessage.items is a shallow clone of
		// resultMessage.items, writing custom here also changes the shared resultMessage item.
		if (!this.hasPriorValues.get()) {
			return;
		}
		if (this.currentMessage.items == null || this.currentMessage.items.length == 0) {
			return;
		}
		if (this.customValues.isEmpty()) {
			return;
		}
		for (int index = 0; index < this.currentMessage.items.length; index++) {
			CDSMessage.CDSItem item = this.currentMessage.items[index];
			if (item != null) {
				final String key = item.name + "(" + item.unit + ")";
				if (this.customValues.containsKey(key)) {
					final String value = (String) this.customValues.get(key);
					this.currentMessage.items[index].custom = value;
				}
			}
		}
	}

	/**
	 * 独立发送信息
	 */
	public final synchronized void sendMessage(CDSMessage message) {
		String data = null;
		// Only the first send after a (re)load uses the no-argument toJsonString. Later sends use
		// toJsonString(true) until firstLoad is set again.
		if (this.firstLoad.get()) {
			data = message.toJsonString();
			this.firstLoad.set(false);
		} else {
			data = message.toJsonString(true);
		}
		int code = (displayMode == 1) ? 102 : 10;
		DiagnosisController context = this.context;

		context.message.setBody(data);
		context.message.setCode(code);
		context.flushMessage();
		
		// 记录数据、记录历史
		if(context.hexStore != null && context.hexStore.running.get()){
			context.hexStore.storeRecord(message);
		}
		// 存储数据流
		if(context.csvRecorder != null && context.csvRecorder.running.get()){
			context.csvRecorder.appendMessage(message);
		}
	}

	/**
	 * 消息容器，创建最终消息并处理客户端回复
	 */
	public final synchronized void buildMessage(FilePacket p) {
		// 纠正起始结束下标
		int realStart = this.startIndex.get();
		// Window bounds are inclusive. When start >= end, the window is widened to start+8; for
		// example, 0/0 becomes indices 0..8. Each loop below uses this corrected window.
		int realEnd = this.endIndex.get();
		if (realStart >= realEnd) {
			realEnd = realStart + 8;
		}
		this.windowStart.set(realStart);
		this.windowEnd.set(realEnd);
		
		// 标题接收
		this.currentMessage.title = DataUtils.escapeString(p.getHeader().getTitle());
		
		// Button bits: 0x01 help, 0x02 user button 1, 0x04 user button 2.
		int style = p.getHeader().getFixedHeader().getButton();
		currentMessage.hasHelpBtn = (style & 0x01) > 0;
		currentMessage.hasUserBtn1 = (style & 0x02) > 0;
		currentMessage.hasUserBtn2 = (style & 0x04) > 0;
		// Vendor references are present only when the info text is exactly "@REFERENCE".
		// hasReference is recomputed near the end to include stored values.
		currentMessage.hasReference = p.getHeader().getInfo().equals("@REFERENCE");
		if (currentMessage.hasReference) {
			currentMessage.hasReferenceReal = true;
		} else {
			currentMessage.hasReferenceReal = false;
		}

		// 赋值条目个数，对比是否改变
		int count = p.getHeader().getFixedHeader().getItemCount();
		boolean isChanged = false;
		// A frame counts as changed after a -3 save (changedFlag) or when the item count differs
		// from the items held. Only then are the stored references re-queried under the same path
		// used for saving.
		if (this.changedFlag.get() || 
				(this.currentMessage.items == null || this.currentMessage.items.length != count)) {
			isChanged = true;
			this.changedFlag.set(false);
		} else {
			isChanged = false;
		}
		
		if (isChanged) {
			// 有无历史值
			final String title = this.refPrefix + "->" + this.currentMessage.title;
			this.hasPriorValues.set(this.getContext().runner.cdsStore.countReferences(title) > 0);
			// 保留历史值MAP
			this.customValues = this.getContext().runner.cdsStore.loadReferences(title);
		}	
		
		// 条目个数变化时整体刷新
		if (this.itemCount != count) {
			this.currentMessage.showMode = true;
			this.firstLoad.set(true);
		} else {
			this.currentMessage.showMode = false;
		}
		if (this.firstLoad.get() || this.forceUpdate.get()){
			this.currentMessage.showMode = true;
		}
		this.forceUpdate.set(false);
		
		// 赋值条目个数
		this.itemCount = count;
		boolean isOk = true;
		if (count > 0) {
			if (isChanged) {
				// On an unchanged frame the old array is reused, and its elements are the same
				// objects that currentMessage.items points to.
				this.resultMessage.items = new CDSMessage.CDSItem[count];
			}
			ByteReader reader = new ByteReader();
			reader.reset(p.getBodyIndex(), p.getBody());
			for(int i=0; i<this.itemCount; i++){
				// 重要数据读取，不要改顺序
				if (this.resultMessage.items[i] == null || (!isChanged && realStart <= i && realEnd >= i
						&& this.resultMessage.items[i] == this.currentMessage.items[i])) {
					this.resultMessage.items[i] = new CDSMessage.CDSItem();
				}
				
				// Every item record is consumed in order (a byte block, then name, value, unit,
				// help), even outside the window, so the reader stays aligned for the trailing
				// fields.
				reader.readBytes();
				resultMessage.items[i].id = String.valueOf(i);
				resultMessage.items[i].name = DataUtils.escapeString(reader.readString("UTF-8"));
				resultMessage.items[i].value = DataUtils.escapeString(reader.readString("UTF-8"));
				resultMessage.items[i].unit = DataUtils.escapeString(reader.readString("UTF-8"));
				resultMessage.items[i].help = DataUtils.escapeString(reader.readString("UTF-8"));
				
				if (realStart > i || realEnd < i){
					continue;
				}
				
				try{
					// On a changed frame, stored custom values are blanked here and refilled by
					// applyCustomValues. Otherwise they are carried over from the previous item.
					if (this.hasPriorValues.get()) {
						if (isChanged) {
							this.resultMessage.items[i].custom = "";
						} else {
							this.resultMessage.items[i].custom = this.currentMessage.items[i].custom;
						}
					}
					
					Float value = null;
					try {
						value = Float.parseFloat(resultMessage.items[i].value);
					} catch (NumberFormatException ee1) {
						try {
							value = Integer.parseInt(resultMessage.items[i].value) * 1.0f;
						} catch (NumberFormatException ee2) {
							value = null;
						}
					}

					// Display bounds are ±10% at the value's own precision: "20" gives "%.0f", max
					// 22 and min 18. For "-20", min is -22 and max is -18, so min stays below max.
					// realMin and realMax start at the value itself.
					if (value != null) {
						final String format = decimalFormat(this.resultMessage.items[i].value);
						final float newValue = value;
						if (newValue < 0) {
							this.resultMessage.items[i].min = String.format(Locale.ENGLISH, format,
									1.1f * newValue);
							this.resultMessage.items[i].max = String.format(Locale.ENGLISH, format,
									newValue * 0.9f);
						} else {
							this.resultMessage.items[i].max = String.format(Locale.ENGLISH, format,
									1.1f * newValue);
							this.resultMessage.items[i].min = String.format(Locale.ENGLISH, format,
									newValue * 0.9f);
						}

						this.resultMessage.items[i].realMin = this.resultMessage.items[i].realMax = this.resultMessage.items[i].value;
						this.resultMessage.items[i].text = null;
					} else {
						// A non-numeric value becomes a text item with no ranges.
						this.resultMessage.items[i].max = this.resultMessage.items[i].min = this.resultMessage.items[i].realMin = this.resultMessage.items[i].realMax = null;
						this.resultMessage.items[i].text = this.resultMessage.items[i].value;
					}
				} catch(Exception ee) {
					// A failure marks the frame as not OK. The trailing fields are then not read,
					// nothing is sent, and the window indices are not published.
					isOk = false;
				}
			}
			
			
			if (isOk) {
				//页面重命名，不要改顺序
				reader.readString("UTF-8");
				currentMessage.userBtn1Text = reader.readString("UTF-8");
				currentMessage.userBtn2Text = reader.readString("UTF-8");
				
				// 厂商提供了参考值
				if(currentMessage.hasReferenceReal) {
					int nullCount = 0;
					for(int i=0; i<this.itemCount; i++){
						final String refValue = reader.readString("UTF-8");
						final String refMin = reader.readString("UTF-8");
						final String refMax = reader.readString("UTF-8");
						
						if (realStart <= i && realEnd >= i) {
							this.resultMessage.items[i].refValue = refValue;
							this.resultMessage.items[i].refMin = refMin;
							this.resultMessage.items[i].refMax = refMax;
							
							String newRef = null;
							if (!TextUtils.isEmpty(refValue)) {
								newRef = refValue;
							}
							if (!(TextUtils.isEmpty(refMin) || TextUtils.isEmpty(refMax))) {
								newRef = TextUtils.isEmpty(newRef) ? String.format(Locale.ENGLISH, "[%s, %s]", refMin, refMax) :
										(newRef + "\n" + String.format(Locale.ENGLISH, "[%s, %s]", refMin, refMax));
							}
							this.resultMessage.items[i].ref = newRef;
						}
						
						if (TextUtils.isEmpty(refValue) && (TextUtils.isEmpty(refMin) || TextUtils.isEmpty(refMax))){
							nullCount ++;
						}
					}
					this.currentMessage.showRefBtn = nullCount != 0;
				} else {
					this.currentMessage.showRefBtn = true;
				}
				
				try {
					// A changed frame adopts the new items as they are and then overlays the
					// stored custom values.
					if (isChanged) {
						if (this.resultMessage.items != null && this.resultMessage.items.length > 0) {
							this.currentMessage.items = this.resultMessage.items.clone();
						} else {
							this.currentMessage.items = null;
						}

						// 配置自定义值
						this.applyCustomValues();
					} else {
						// An unchanged frame widens each windowed item's range against the
						// previous frame. For example, a previous realMax "30" with new value "25"
						// keeps "30", formatted with the new value's decimals. Unparseable bounds
						// are left as they are.
						int start = realStart;
						if (start < 0){
							start = 0;
						}

						for (int i = start; i <= realEnd; i++){
							if (i >= this.currentMessage.items.length){
								break;
							}
							
							Object value = this.resultMessage.items[i].value;
							try {
								value = Float.parseFloat(this.resultMessage.items[i].value);
							} catch (NumberFormatException ee1) {
								try {
									value = Integer.parseInt(this.resultMessage.items[i].value) * 1.0f;
								} catch (NumberFormatException ee2) {
									value = null;
								}
							}

							if (value != null) {
								String fmtStr = decimalFormat(this.resultMessage.items[i].value);
								if (!TextUtils.isEmpty(currentMessage.items[i].realMax)){
									try{
										float more = Float.parseFloat(this.resultMessage.items[i].realMax);
										float fixed = Float.parseFloat(this.currentMessage.items[i].realMax);
										if (more < fixed){
											this.resultMessage.items[i].realMax = String.format(Locale.ENGLISH, fmtStr, fixed);
										}
									} catch(Exception ee){
										// Nothing
									}
								}
								if (!TextUtils.isEmpty(currentMessage.items[i].realMin)){
									try{
										float min = Float.parseFloat(this.resultMessage.items[i].realMin);
										float fixed = Float.parseFloat(this.currentMessage.items[i].realMin);
										if(min > fixed){
											this.resultMessage.items[i].realMin = String.format(Locale.ENGLISH, fmtStr, fixed);
										}
									} catch(Exception ee){
										// Nothing
									}
								}
								if (!TextUtils.isEmpty(currentMessage.items[i].max)){
									try{
										float more = Float.parseFloat(this.resultMessage.items[i].max);
										float fixed = Float.parseFloat(this.currentMessage.items[i].max);
										if(more < fixed){
											this.resultMessage.items[i].max = String.format(Locale.ENGLISH, fmtStr, fixed);
										}
									} catch(Exception ee){
										// Nothing
									}
								}
								if (!TextUtils.isEmpty(currentMessage.items[i].min)){
									try{
										float min = Float.parseFloat(this.resultMessage.items[i].min);
										float fixed = Float.parseFloat(this.currentMessage.items[i].min);
										if(min > fixed){
											this.resultMessage.items[i].min = String.format(Locale.ENGLISH, fmtStr, fixed);
										}
									} catch(Exception ee){
										// Nothing
									}
								}
							} else {
								// Text items accumulate distinct readings joined by "|": "Open"
								// then "Closed" gives "Open|Closed". A reading already contained
								// in the text is not added again.
								String newText = "";
								if (TextUtils.isEmpty(this.currentMessage.items[i].text)) {
									newText = this.resultMessage.items[i].text;
								} else {
									try{
										newText = this.currentMessage.items[i].text;
										if(newText.indexOf(this.resultMessage.items[i].text) < 0){
											newText += "|";
											newText += this.resultMessage.items[i].text;
										}
									} catch (Exception ee){
										// Nothing
									}
								}
								
								this.resultMessage.items[i].text = newText;
							}
						}

						if (this.resultMessage.items != null && this.resultMessage.items.length > 0) {
							this.currentMessage.items = this.resultMessage.items.clone();
						} else {
							this.currentMessage.items = null;
						}
					}
					
					// 更新一次是否需要带参考按钮
					this.currentMessage.hasReference = this.currentMessage.hasReferenceReal || this.hasPriorValues.get();
				} catch (Exception ex) {
					// Nothing
				}
			}
		} else{
			// An empty list clears the items and the client selection.
			this.selectedIndex.set(-1);
			this.currentMessage.items = null;
		}
		
		// 默认选中
		int selection = p.getHeader().getFixedHeader().getFocusIndex();
        int sendCount = 0;
        if (selection != 65535) {
            sendCount = p.getHeader().getFixedHeader().getFocusIndex();
        }
        if (this.selectedIndex.get() > -1) {
            sendCount = this.selectedIndex.get();
        }

        if (isOk){
			// 选中左右箭头下标
	        this.currentMessage.winLeftIndex = this.startIndex.get();
	        this.currentMessage.winRightIndex = this.endIndex.get();
		}

		// 提交副本
		CDSMessage toSubmit = copyMessage(this.currentMessage);
		// In the submitted copy, an item without a ref but with stored values is replaced by
		// item.copy() with ref set to custom, so currentMessage's shared items are not changed.
		if (toSubmit.items != null) {
			for (int i = 0; i < toSubmit.items.length; i++) {
				if (TextUtils.isEmpty(toSubmit.items[i].ref)) {
					if (this.hasPriorValues.get()) {
						toSubmit.items[i] = toSubmit.items[i].copy();
						toSubmit.items[i].ref = toSubmit.items[i].custom;
					}
				}
			}
		}

		// send 控制
		if (isOk) {
			this.sendMessage(toSubmit);
		}

		// The controller's copy is updated even when the frame failed and nothing was sent.
		this.getContext().cdsMessage = toSubmit;

		// 检查是否需要回复
		int key = 65529;
		if(this.response != null && this.response.isActive()){
			if (this.response.getKey() == 65532 || this.abortRequested) {
				this.abortRequested = false;
				key = 65532;
			}else if (this.response.getKey() != 65529) {
				if (this.response.getKey() >= 0) {
					key = this.response.getKey();
				}
			}
			this.response.markDone();
		} else if (this.abortRequested){
			this.abortRequested = false;
			key = 65532;
		}
		
		// After an abort, itemCount 0 makes the next packet's count differ, which forces showMode
		// and a full first load.
		if (key == 65532) {
			this.startIndex.set(0);
			this.endIndex.set(0);
			this.itemCount = 0;
		}

		// 短暂休眠
		DataUtils.sleepQuietly(15);
		
		// Key 128 forces a full refresh on the next frame and answers with the header followed by
		// the reply's integers sorted ascending as shorts. For example, values 5,2,9 are written
		// as 2,5,9, with the count 3 in the header.
		if (key == 128) {
			this.firstLoad.set(true);
			this.forceUpdate.set(true);

			final int[] r = this.response.parseIntValues();
			count = r.length;

			p.getHeader().getFixedHeader().setSelectedIndex(0xFFED);
			p.getHeader().getFixedHeader().setItemCount(count);
			p.getHeader().writeTo(this.getContext().getBuffer());

			// 排序
			Arrays.sort(r);
			String acc = "";
			for (int i = 0; i < count; i++) {
				int val = r[i];
				this.getContext().getBuffer().writeShort(val);
				acc += val + ",";
			}
			Log.d("CDS", ">>>>>>>>>>" + acc);

			this.getContext().parameter.setMessageTime(new Date());
			this.getContext().parameter.setMessageContent(ByteBufUtil.getBytes(this.getContext().getBuffer()));
			this.getContext().sendParameterAndReset();
		} else {
			// Every other key is sent along with the packet's item index and the selection worked
			// out above.
			this.getContext().sendUnlockUsedByCds(key, p.getHeader().getFixedHeader().getItemIndex(), sendCount);
		}
	}
}
