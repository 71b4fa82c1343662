/*
 * Builds a multi-field input form from a packet and sends it to the UI as JSON with code 6,
 * keeping the packet for the reply. Each field is read from the body as a prompt, a default value
 * and an enabled byte. A prompt starting with "@PROMPT" ends the list, and the string after it
 * becomes the form's overall prompt. A default value containing "|" becomes a selectable list, in
 * which an entry starting with "@" marks the selection. onUserInput can only run after
 * handleMessage, because it edits the stored request and writes it back to the peer.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.InputMessage.FieldType;
import com.draronex.appcore.diagnosis.message.InputMessage.InputField;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.pelnezo.DavmClient;
import app.comm.channel.FilePacket;

import java.util.ArrayList;

public final class MultiInputHandler extends BaseProcessor
{
	/**
	 * The packet being answered; it is cleared on start and stop.
	 */
	public FilePacket request;
	
	public MultiInputHandler(DiagnosisController context, int messageIndex)
	{
		super(context, messageIndex);
	}

	@Override
	public void onStart(int model)
	{
		this.request = null;
	}

	@Override
	public void onStop(int model)
	{
		this.request = null;
	}

	@Override
	public void handleMessage(DAVMServiceClient davm, FilePacket r, DAVMNotification notification)
	{
		this.request = r;
		
		InputMessage msg = new InputMessage();
		
		msg.title = r.getHeader().getTitle();
		// The item count is the most fields that will be read. Parsing can stop earlier on the
		// "@PROMPT" marker or on a read error.
		final int inputCharMaxLen = r.getHeader().getFixedHeader().getItemCount();
		
		ByteReader reader = new ByteReader();
		reader.data = r.getBody();
		reader.position = r.getBodyIndex();
		
		ArrayList<InputField> inputFields = new ArrayList<>();
		for(int i = 0; i < inputCharMaxLen; i++)
		{
			try
			{
				String prompt = reader.readString("UTF-8");
				if(prompt.startsWith("@PROMPT"))
				{
					msg.prompt = reader.readString("UTF-8");
					break;
				}
				
				InputField field = new InputField();
				field.fieldText = prompt;
				String defaultValue = reader.readString("UTF-8");
				final int enabled = reader.readByte() & 0x00FF;
				// 判断是否为列表
				if(defaultValue.indexOf("|") >= 0)
				{
					field.fieldType = FieldType.LIST;
					String[] values = TextUtils.split(defaultValue, "\\|");
					ArrayList<String> listValues = new ArrayList<String>();
					int selectedIndex = -1;
					// An "@" entry sets the selection and is left out of the list. For example,
					// "A|@B|C" gives the selection "B", index 1, and the list [A, C].
					for(int j = 0; j < values.length; j++)
					{
						if(values[j].startsWith("@"))
						{
							if(values[j].length() > 1)
								field.selectedValue = values[j].substring(1);
							else
								field.selectedValue = "";
							selectedIndex = j;
							continue;
						}
						listValues.add(values[j]);
					}
					// A bare "@" leaves the selection empty, so it is filled from the list at the
					// marker's index, counted after the marker was removed. For example, "A|@|C"
					// selects "C". With no marker, the first entry is selected.
					if(selectedIndex > -1)
					{
						if(TextUtils.isEmpty(field.selectedValue) && selectedIndex < listValues.size())
							field.selectedValue = listValues.get(selectedIndex);
					}
					else if(listValues.size() > 0)
						field.selectedValue = listValues.get(0);
					else
						field.selectedValue = "";
					 
					field.defaultValue = new String[listValues.size()];
					if(listValues.size() > 0)
						listValues.toArray(field.defaultValue);
					
					field.enabled = enabled == 0 ? false : true;
					listValues.clear();
				}
				else
				{
					field.fieldType = FieldType.TEXT;
					field.defaultValue = new String[] {defaultValue};
					field.enabled = enabled == 0 ? false : true;
				}
				inputFields.add(field);
			}
			catch(Exception e)
			{
				// A read error stops parsing, and the fields read so far are still sent.
				e.printStackTrace();
				break;
			}
		}
		
		msg.fields = new InputField[inputFields.size()];
		if(msg.fields.length > 0)
			inputFields.toArray(msg.fields);
		
		this.context.message.setBody(JSON.toJSONString(msg));
		this.context.message.setCode(6);
		this.context.flushMessage();
	}

	@Override
	public void handleDummyMessage(DavmClient davm, FilePacket request, DummyDAVMNotification notification)
	{
		this.handleMessage(null, request, null);
	}

	@Override
	public boolean onUserInput(UserInput input)
	{
		// Holds the fixed-header type. Only types 5, 6, 7, 17, 18 and 19 are answered; for any
		// other type the method returns false and nothing is sent.
		final int inputCharMaxLen = request.getHeader().getFixedHeader().getType();
		if(inputCharMaxLen == 5 ||
				inputCharMaxLen == 6 ||
				inputCharMaxLen == 7 ||
				inputCharMaxLen == 18 ||
				inputCharMaxLen == 17 ||
				inputCharMaxLen == 19)
		{
			// 读取输入内容
			String culture = this.context.settings.getUserProfile().getCulture();
			final int key = input.key;
			if(input.values != null && input.values.length > 0)
			{
				// 对输入内容进行编码
				if(key == 65530)
				{
					byte[] textData = BaseProcessor.encodeStrings(culture, input.values);
					if(null != textData)
						request.setBody(textData);
				}
			}
			// 65530 is the only key whose values replace the body, and it is reported as status 0.
			// Any other key, such as 65532, goes out as its own status with the original body.
			if(key == 65530)
				DiagnosisUtils.setStatus(request, 0);
			else
				DiagnosisUtils.setStatus(request, key);
			// The edited request is written into the shared buffer, the shared parameter is
			// time-stamped, and the reply is sent.
			request.writeTo(this.context.buffer);
			DiagnosisUtils.stampTime(this.context.parameter);
			
			// 回复到对方
			DiagnosisUtils.sendContent(this.context.buffer, this.context.parameter, this.context);
			return true;
		}
		return false;
	}
}
