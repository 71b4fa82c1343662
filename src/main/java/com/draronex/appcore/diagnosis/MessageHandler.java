/*
 * Turns diagnostic message packets into UI messages, and the packet's item count picks the form. A
 * value of 16 carries a VIN scan-file prompt, 33 an image-and-text page with buttons, and any
 * other value a plain text page from the main message table. Before any of these, values 14 and 15
 * first release the peer with an unlock key. That key depends on escPressed, which onUserInput
 * sets. The handler keeps three pieces of state across packets: escPressed, lastMessage for
 * filtering out repeated text pages, and one ByteReader that is reused for every packet.
 */
package com.draronex.appcore.diagnosis;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.diagnosis.message.ImageMessage;
import com.draronex.appcore.diagnosis.message.ImageMessage.PictureButton;
import com.draronex.appcore.diagnosis.message.MsgMessage;
import com.draronex.appcore.diagnosis.message.VinDetailMessage;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.dialog.ActivityState;
import app.files.FileUtils;
import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;
import app.storage.ScanFilePaths;

import java.io.UnsupportedEncodingException;

public final class MessageHandler extends BaseProcessor
{
	/**
	 * Set by onUserInput on a first 65532 press; it is consumed by the next packet whose value is
	 * 14 or 15.
	 */
	public boolean escPressed;
	/**
	 * The last text page shown; it is compared against each new page to drop repeats.
	 */
	public MsgMessage lastMessage;
	/**
	 * Created on first use and shared across packets; data and position are reset for each packet
	 * before reading.
	 */
	public ByteReader reader;

	public MessageHandler(DiagnosisController context, int messageIndex)
	{
		super(context, messageIndex);
	}

	@Override
	public void onStart(int model)
	{
		// A new session starts with no pending key and no previous page, so the first text page is
		// always shown.
		this.escPressed = false;
		this.lastMessage = null;
	}

	@Override
	public void onStop(int model)
	{

	}

	@Override
	public void handleMessage(DAVMServiceClient davm, FilePacket r, DAVMNotification notification)
	{
		final int messageModel = DiagnosisUtils.getItemCount(r);
		// For 14 and 15, the peer is released with 65532 if that key was pressed since the last
		// such packet, otherwise with 65529. The flag is then cleared, so one press affects only
		// one packet.
		if(messageModel == 15
				|| messageModel == 14)
		{
			if(escPressed)
				this.context.sendControl("UNLOCK_WITH_SELECTED_KEY", String.valueOf(65532));
			else
				this.context.sendControl("UNLOCK_WITH_SELECTED_KEY", String.valueOf(65529));
			
			if(escPressed)
				escPressed = false; // 释放掉按键按下的状态
		}
		
		switch(messageModel)
		{
		/** 车架号文件路径提示 */
		case 16:
		{
			final int flag = DiagnosisUtils.getItemCount(r);
			
			VinDetailMessage msg = new VinDetailMessage();
			msg.flag = flag;
			msg.title = r.getHeader().getTitle();
			msg.vin = this.context.arg1;
			
			if(this.reader == null)
				this.reader = new ByteReader();
			ByteReader reader = this.reader;
			reader.data = r.getBody();
			reader.position = r.getBodyIndex();
			// Only in mode 1 is the body read: the prompt text and then the scan file path. The
			// path is also kept in context.arg2 and put in the report.
			if(this.context.mode == 1)
			{
				try
				{
					msg.text = reader.readString("UTF-8");
					String scanFilePath = reader.readString("UTF-8");
					this.context.arg2 = scanFilePath;
					msg.scanPath = scanFilePath;
					
					Context context = this.context.context;
					String vin = msg.vin;
					// The path is saved to the per-VIN file only when both the VIN and the path
					// are non-empty. A read or write error is only printed, and the message is
					// still reported.
					if(!TextUtils.isEmpty(vin) && !TextUtils.isEmpty(scanFilePath))
						FileUtils.writeString(ScanFilePaths.buildScanPath(context, vin), scanFilePath, "UTF-8", false);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				// 添加到上报队列
				byte[] bytes = null;
				try
				{
					bytes = msg.getBodyStr().getBytes("UTF-8");
				}
				catch(UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}
				// Reporting is skipped once the context has finished or when no reporter is set.
				if(!this.context.finished.get() && this.context.reporter != null)
					this.context.reporter.sendNotification(bytes, 0x79, 0x04);
			}

			// 获取扫描数据包说明文件后全部确认
			String unlockWithSelectedKeyData = String.valueOf(1);
			// The prompt is confirmed with value 1 whatever the mode, so the peer continues even
			// when nothing was read.
			this.context.sendControl("UNLOCK_WITH_SELECTED_KEY", unlockWithSelectedKeyData);
		}
		break;
		
		/** 图文消息体 */
		case 33:
		{
			final int flag = DiagnosisUtils.getItemCount(r);
			ImageMessage msg = new ImageMessage();
			msg.title = r.getHeader().getTitle();	// 菜单标题
			msg.flag = flag;
			// This refers to the shared field, because the case 16 local is scoped to its own
			// block.
			if(reader == null)
				reader = new ByteReader();
			reader.data = r.getBody();
			reader.position = r.getBodyIndex();
			// The body is read in this order: top HTML flag byte, top prompt, image type byte,
			// image data, bottom HTML flag byte, bottom text, an unsigned short button count, then
			// for each button an unsigned short id, a text and a status byte.
			msg.isTopHtml = (reader.readByte() & 0x00FF) == 0x01;
			msg.topPrompt = reader.readString("UTF-8");	// 顶部栏
			msg.imageType = reader.readByte() & 0x00FF; // 图片资源类型
			msg.imageData = reader.readString("UTF-8");	// 图片资源
			msg.isBottomHtml = (reader.readByte() & 0x00FF) == 0x01;
			msg.bottomPrompt = reader.readString("UTF-8");	// 底部栏文字
			
			int buttonCount = reader.readUnsignedShort(); // 按钮数量
			msg.buttons = new PictureButton[buttonCount];
			for(int i = 0; i < buttonCount; i++) // 按钮部分
			{
				msg.buttons[i] = new PictureButton();
				msg.buttons[i].id = reader.readUnsignedShort();
				msg.buttons[i].text = reader.readString("UTF-8"); // 按钮文字
				msg.buttons[i].status = reader.readByte() & 0x00FF; // 按钮状态
			}
			// WriteMapNullValue keeps null fields in the JSON. The page goes out with code 4, the
			// same code used for text pages.
			this.context.message.setBody(JSON.toJSONString(msg, SerializerFeature.WriteMapNullValue));
			this.context.message.setCode(4);
			this.context.flushMessage();
			break;
		}
		/** 主信息表 */
		default:
		{
			if(lastMessage == null)
				lastMessage = new MsgMessage();
			final int flag = DiagnosisUtils.getItemCount(r);
			
			final int index = r.getHeader().getFixedHeader().getItemIndex();
			final boolean sameFlag = lastMessage.flag == flag;
			final boolean sameIndex = lastMessage.index == index;
			// A repeat of flag 14 with the same item index is dropped before the body is read at
			// all.
			if(flag == 14 
					&& sameFlag
					&& sameIndex)
				break;
			
			if(this.reader == null)
				this.reader = new ByteReader();
			ByteReader reader = this.reader;
			reader.data = r.getBody();
			reader.position = r.getBodyIndex();
			
			String title = r.getHeader().getTitle();
			String content = reader.readString("UTF-8");
			
			// Otherwise a page is pushed only when its flag, index or text differs from the last
			// one. For example, flag 3, index 2 and text "A" arriving twice are shown once.
			final boolean sameContent = TextUtils.equals(lastMessage.text, content);
		
			// 筛掉重复的A模式页面的消息
			if(!sameFlag
					|| !sameIndex
					|| !sameContent)
			{
				lastMessage.title = title;
				lastMessage.flag = flag;
				lastMessage.index = index;
				lastMessage.text = content;
				Log.d("MSG", ">>>>>>>" + lastMessage.text);
				this.context.message.setBody(lastMessage.getBodyStr());
				this.context.message.setCode(4);
				this.context.flushMessage();
			}
		}
		break;
		}
	}

	@Override
	public void handleDummyMessage(DavmClient davm, FilePacket request, DummyDAVMNotification notification)
	{
		// Dummy packets take the same path, with no client or notification.
		this.handleMessage(null, request, null);
	}

	/**
	 * Clearing the stored text makes the next page pass the repeat check even if its content is
	 * unchanged. The method always reports the input as handled.
	 */
	@Override
	public boolean onUserInput(UserInput input)
	{
		// 当主消息表发生更新时需要同时更新消息文字
		if(this.lastMessage != null)
			this.lastMessage.text = "";
		
		boolean disconnect = ActivityState.stopping;
		// A first 65532 press is only recorded and is sent with the next 14 or 15 packet. Any
		// other key, or a second 65532 while one is already pending, is sent at once.
		if(!this.escPressed && input.key == 65532)
			this.escPressed = true;
		else
			this.context.sendControl("UNLOCK_WITH_SELECTED_KEY", String.valueOf(input.key));
		return true;
	}
}
