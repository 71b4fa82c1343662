/*
 * Shows the text of an unlock-wait packet to the UI with code 67 and answers the peer with a key.
 * The packet's item count sets messageType. When it is 1, a reply goes out at once: the key the
 * user entered earlier, or 65529 if none is pending. For any other type, user input is answered as
 * soon as it arrives. After each reply with a key, both pendingKey and messageType are reset to 0.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

public final class UnlockKeyHandler extends BaseProcessor // 等待解锁码界面处理
{
	public FilePacket request;
	public int messageType = 0;
	/**
	 * The latest user input that has not been sent yet. In type 1 it waits here for the next
	 * packet.
	 */
	public UserInput pendingKey;
	
	public UnlockKeyHandler(DiagnosisController context, int messageIndex)
	{
		super(context, messageIndex);
	}

	@Override
	public void onStart(int model)
	{

	}

	@Override
	public void onStop(int model)
	{

	}

	@Override
	public void handleMessage(DAVMServiceClient davm, FilePacket r, DAVMNotification notification)
	{
		this.request = r;
		
		this.messageType = DiagnosisUtils.getItemCount(r);
		Log.d("PT_JUI", "message model: " + this.messageType);

		ByteReader reader = new ByteReader();
		reader.data = r.getBody();
		reader.position = r.getBodyIndex();
		String str = reader.readString("UTF-8");
		this.context.message.setBody(str);
		this.context.message.setCode(67);
		this.context.flushMessage();
		
		// For type 1 the reply does not wait for the user.
		if(this.messageType == 0x01)
			unlockWithKey(this.messageType);
	}

	@Override
	public void handleDummyMessage(DavmClient davm, FilePacket request, DummyDAVMNotification notification)
	{
		this.handleMessage(null, request, null);
	}

	@Override
	public boolean onUserInput(UserInput input)
	{
		this.pendingKey = input;
		
		// In type 1 the input is only stored, and the next type 1 packet sends it.
		if(this.messageType != 1)
			unlockWithKey(0);
		
		return true;
	}
	
	public void unlockWithKey(int mode)
	{
		UserInput input = this.pendingKey;
		// In mode 1 with nothing pending, 65529 is sent and the state is kept. In mode 0 with
		// nothing pending, nothing happens.
		if(input == null && mode == 1)
		{
			Log.d("PT_JUI", "unlock KEY_NONE...");
			this.context.sendUnlockSelectedKey(65529);
		}
		else if(null != input)
		{
			// 65532 goes through sendUnlockSelectedKey. Any other key writes its values into the
			// request body, with no culture, and replies with the key as status.
			if(input.key == 65532)
			{
				Log.d("PT_JUI", "unlock KEY_ESC...");
				this.context.sendUnlockSelectedKey(65532);
			}
			else
			{
				Log.d("PT_JUI", "unlock key " + this.pendingKey.key);
				
				final int key = this.pendingKey.key;
				if(this.pendingKey.values != null && this.pendingKey.values.length > 0)
				{
					// 对输入内容进行编码
					byte[] encoded = BaseProcessor.encodeStrings(null, this.pendingKey.values);
					if(null != encoded)
						request.setBody(encoded);
				}
				DiagnosisUtils.setStatus(this.request, key);
				this.request.writeTo(this.context.buffer);
				DiagnosisUtils.stampTime(this.context.parameter);
				// 回复到对方
				DiagnosisUtils.sendContent(this.context.buffer, this.context.parameter, this.context);
			}
			
			// State is cleared after every sent key, so the next input is answered at once until
			// another type 1 packet arrives.
			this.pendingKey = null;
			this.messageType = 0;
		}
	}
}
