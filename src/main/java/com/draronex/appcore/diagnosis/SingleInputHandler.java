/*
 * Builds a single-field input form from a packet and sends it to the UI as JSON with code 5. The
 * field type comes from a character code in the item count, and the field's maximum length comes
 * from the fixed header's item count. The packet is kept so that onUserInput can write the entered
 * text into its body and send it back with the pressed key as status.
 */
package com.draronex.appcore.diagnosis;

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

public final class SingleInputHandler extends BaseProcessor
{
	public FilePacket request;
	
	public SingleInputHandler(DiagnosisController context, int messageIndex)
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
		request = r;
		
		InputMessage msg = new InputMessage();
		msg.fields = new InputField[1];
		msg.fields[0] = new InputField();
		
		msg.title = r.getHeader().getTitle();
		// The value is compared against character codes. For example, 'n' selects NUMERIC, 'h' HEX
		// and '#' HEX_AND_DEC, while 'P' shares the HEX branch. Any code not listed, such as 'u',
		// falls back to TEXT.
		final int messageModel = DiagnosisUtils.getItemCount(r);
		
		final int inputCharMaxLen = r.getHeader().getFixedHeader().getItemCount();
		
		// 'P' is handled like 'X'
		switch(messageModel == 'P' ? 'X' : messageModel)
		{
		case 'D':
		case 'd':
		case 'N':
		case 'n':
		case 'F':
		case 'f':
			
			msg.fields[0].fieldType = FieldType.NUMERIC;
			break;
			
		case 'X':
		case 'x':
		case 'H':
		case 'h':
			
			msg.fields[0].fieldType = FieldType.HEX;
			break;
			
		case 'A':
		case 'a':
		case 'C':
		case 'c':
		case 'U':
		case 'L':

			msg.fields[0].fieldType = FieldType.NUMERICANDCHARACTER;
			break;
			
		case 'V':
		case 'v':
		case '*':
		case '?':

			msg.fields[0].fieldType = FieldType.TEXT;
			break;
			
		case '#':

			msg.fields[0].fieldType = FieldType.HEX_AND_DEC;
			break;
			
		default:

			msg.fields[0].fieldType = FieldType.TEXT;
			break;
		}
		
		ByteReader reader = new ByteReader();
		reader.data = r.getBody();
		reader.position = r.getBodyIndex();
		try
		{
			// The body holds the field label and then the default value, which also becomes the
			// initial selection. On a read error the partly filled field is still sent.
			msg.fields[0].fieldText = reader.readString("UTF-8");
			msg.fields[0].defaultValue = new String[1];
			msg.fields[0].defaultValue[0] = reader.readString("UTF-8");
			msg.fields[0].selectedValue = msg.fields[0].defaultValue[0];
			msg.fields[0].enabled = true;
			msg.fields[0].maxLen = inputCharMaxLen;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		this.context.message.setBody(JSON.toJSONString(msg));
		this.context.message.setCode(5);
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
		// The packet type is checked the same way as in MultiInputHandler. Types other than 5, 6,
		// 7, 17, 18 and 19 return false with no reply.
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
			// For any key except 65532, only the first value is encoded, using the user's culture,
			// and a null result becomes a single zero byte. With 65532, or with no values, the
			// original body is sent back.
			if(key != 65532) // ESC
			{
				// 对输入内容进行编码
				if(input.values != null && input.values.length > 0)
				{
					byte[] encoded = BaseProcessor.encodeString(input.values[0], culture);
					if(null == encoded)
						encoded = new byte[] {0};
					request.setBody(encoded);
				}
			}
			// The pressed key itself is the status, even 65530, unlike the multi-field form.
			DiagnosisUtils.setStatus(request, key);
			request.writeTo(this.context.buffer);
			DiagnosisUtils.stampTime(this.context.parameter);
			
			// 回复到对方
			DiagnosisUtils.sendContent(this.context.buffer, this.context.parameter, this.context);
			return true;
		}
		return false;
	}
}
