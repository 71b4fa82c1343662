/*
 * Builds a JSON input form from a packet and returns the user's values in that packet.
 * handleMessage reads count minus one field records (flag byte, label, pipe-separated options,
 * enable byte), then a trailing parameter pair that may add one free-text field, and flushes the
 * form with code 33. onUserInput sends the values back under status 0 only for key 0; any other
 * key just releases the selected key. It depends on response being set by an earlier
 * handleMessage.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.InputMessage;
import com.draronex.appcore.diagnosis.message.InputMessage.FieldType;
import com.draronex.appcore.diagnosis.message.InputMessage.InputField;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.pelnezo.DavmClient;

import java.util.ArrayList;

public final class InputDiagnosis extends BaseProcessor {

  public FilePacket response;

  @Override
  public final void onStart(int index) {

  }

  @Override
  public final void onStop(int index) {

  }

  @Override
  public final void handleMessage(DAVMServiceClient sender, FilePacket msg, DAVMNotification cmd) {
    response = msg;

    String title = msg.getHeader().getTitle();
    int count = msg.getHeader().getFixedHeader().getItemCount();

    ByteReader reader = new ByteReader();
    reader.data = msg.getBody();
    reader.position = msg.getBodyIndex();

    InputMessage message = new InputMessage();
    message.title = title;

    ArrayList<InputField> inputFields = new ArrayList<>();
    // fields
    for (int i = 0; i < count - 1; i++) {
      final int flag = reader.readByte();
      final String fieldText = DataUtils.escapeString(reader.readString("UTF-8"));
      final String multiDefault = DataUtils.escapeString(reader.readString("UTF-8"));
      final int enable = reader.readByte();
      // A clear high bit means required; the low seven bits pick the field type.
      final boolean isRequired = (flag & 0x80) == 0;
      // Options are split on a literal pipe; TextUtils.split takes a regex, hence the escape, and
      // returns an empty array for empty text.
      String[] defaultValue = TextUtils.split(multiDefault, "\\|");

      int type = flag & 0x7F;
      final boolean eanbled = (enable > 0);
      InputField field;
      switch (type) {
        case 2://Check
          field = new InputField();
          field.fieldType = FieldType.CHECKBOX;
          field.fieldText = fieldText;

          // For a checkbox, a leading @ is stripped from the first option only when something
          // follows it, e.g. "@1" becomes "1" while a lone "@" stays. The box starts with selected
          // value "0".
          if (defaultValue.length > 0 && defaultValue[0].startsWith("@")) {
            String value = defaultValue[0];
            value = value.substring(value.indexOf("@") + 1);
            if (!TextUtils.isEmpty(value)) defaultValue[0] = value;
          }

          field.defaultValue = defaultValue;
          field.selectedValue = "0";
          break;
        default:
          field = new InputField();
          field.fieldType = FieldType.LIST;
          field.defaultValue = defaultValue;
          field.fieldText = fieldText;

          String first = defaultValue.length > 0 ? defaultValue[0] : "";
          // A leading @ marks the preselected option. "@B|A|B" selects "B" and leaves options A
          // and B. A lone "@B" selects B with null options. A bare "@" selects nothing and keeps
          // all options.
          if (first.startsWith("@")) {
            String selectedValue = first.substring(first.indexOf("@") + 1);

            if (!TextUtils.isEmpty(selectedValue)) {
              field.selectedValue = selectedValue;

              if (defaultValue.length >= 2) {
                String[] newDefaultValue = new String[defaultValue.length - 1];
                System.arraycopy(defaultValue, 1, newDefaultValue, 0, newDefaultValue.length);
                field.defaultValue = newDefaultValue;
              } else {
                field.defaultValue = null;
              }

            } else {
              field.selectedValue = "";
            }
          } else {
            field.selectedValue = "";
          }

          break;
      }

      field.enabled = eanbled;
      field.isRequired = isRequired;

      inputFields.add(field);
    }

    // param
    final String param = DataUtils.escapeString(reader.readString("UTF-8"));
    final String paramDefault = DataUtils.escapeString(reader.readString("UTF-8"));

    // Only @PROMPT with non-empty default text adds a free-text field; that field is optional,
    // enabled and labelled with the text.
    if (param.equals("@PROMPT")) {
      if (paramDefault.length() > 0) {
        InputField field = new InputField();
        field.fieldType = FieldType.TEXT;
        field.fieldText = paramDefault;
        field.isRequired = false;
        field.selectedValue = "";
        field.enabled = true;

        inputFields.add(field);
      }
    }

    message.fields = new InputField[inputFields.size()];
    if (message.fields.length > 0) {
      inputFields.toArray(message.fields);
    }

    context.message.setBody(JSON.toJSONString(message));
    context.message.setCode(33);
    context.flushMessage();
  }

  @Override
  public final void handleDummyMessage(DavmClient sender, FilePacket msg, DummyDAVMNotification cmd) {
    handleMessage(null, msg, null);
  }

  @Override
  public final boolean onUserInput(UserInput responseHeader) {
    final int code = responseHeader.key;

    // Any nonzero key only releases the selected key; key 0 submits, and the status written is 0.
    if (code != 0) {
      context.sendUnlockSelectedKey(code);
    } else {
      if (null != responseHeader.values && responseHeader.values.length > 0) {
        byte[] args = encodeStrings(context.settings.getUserProfile().getCulture(), responseHeader.values);
        if (null != args) {
          response.setBody(args);
        }
      }

      DiagnosisUtils.setStatus(response, 0);
      response.writeTo(context.buffer);
      DiagnosisUtils.stampTime(context.parameter);
      DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
    }
    return true;
  }

  public InputDiagnosis(DiagnosisController diagnosisController, int instanceIdx) {
    super(diagnosisController, instanceIdx);
  }
}
