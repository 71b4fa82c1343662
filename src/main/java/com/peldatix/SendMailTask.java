/*
 * Sends an email through the cloud mail service and reports the result to the page as a
 * SEND_MAIL_RESULT event. The arguments arrive as a JSON array: subject, recipient string, body,
 * then optional attachment names that are turned into export paths. The request is signed with an
 * uppercase MD5 over a fixed prefix, the product id twice, the serial number and a millisecond
 * timestamp. The error code is 0 on success and 20001 when the network flag is false. It is 10101
 * when sending fails or anything throws; when something throws, the exception message is also
 * returned.
 */
package com.peldatix;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.dcloud.EmailCloudService;
import com.draronex.diagnostic.framework.DeviceCompat;
import com.draronex.settings.AppState;
import app.files.FileUtils;

import java.util.HashMap;

import org.json.JSONArray;

public final class SendMailTask implements Runnable {
   public final DiagnosticApplicationPlugin plugin;
   public final JSONArray args;

   public SendMailTask(DiagnosticApplicationPlugin plugin, JSONArray args) {
      this.plugin = plugin;
      this.args = args;
   }

   @Override
   public final void run() {
      JSONArray args = this.args;
      JavascriptEvent.SendMailResult result = new JavascriptEvent.SendMailResult();

      try {
         // An empty entry at index 3 means no attachments at all, even if later entries are
         // present.
         boolean noAttachment = TextUtils.isEmpty(JsonArgs.getStringAt(args, 3));
         HashMap files = null;
         String[] attachments;
         // entries from index 3 on are attachment paths
         if(!noAttachment && args.length() >= 4) {
            // Example: five arguments give count 2, which reads indexes 3 and 4.
            int count = args.length() - 3;
            attachments = new String[count];

            for(int i = 0; i < count; ++i) {
               attachments[i] = ExportState.buildExportPath(args.getString(i + 3));
            }
         } else {
            attachments = null;
         }

         String subject = JsonArgs.getStringAt(args, 0);
         String emails = JsonArgs.getStringAt(args, 1);
         String content = JsonArgs.getStringAt(args, 2);
         AppState appState = DiagnosticApplicationPlugin.applicationContext.settings.state;
         // The cached network flag is checked first; no request is built when it is false.
         if(appState.networkAvailable) {
            String emailSendUri = appState.productInfo.getModelProfile().getEmailSendUri();
            EmailCloudService service = new EmailCloudService(emailSendUri);
            HashMap params = new HashMap();
            Context context = DiagnosticApplicationPlugin.applicationContext.context;
            String productId = DeviceCompat.getPackageSuffix(context);
            String serialNo = DeviceCompat.getSerialNo(context);
            String timestamp = "" + System.currentTimeMillis();
            // The signed string uses productId twice, matching the productId and model fields,
            // which carry the same value.
            String sign = FileUtils.md5String("send@" + productId + productId + serialNo + timestamp);
            params.put("productId", productId);
            params.put("sno", serialNo);
            params.put("model", productId);
            params.put("timestamp", timestamp);
            params.put("sign", sign.toUpperCase());
            params.put("subject", subject);
            params.put("content", content);
            params.put("emails", emails);
            if(attachments != null && attachments.length > 0) {
               files = new HashMap();
               int length = attachments.length;

               for(int i = 0; i < length; ++i) {
                  // one form field each: the first is "attachments", the next "attachments1" and so on
                  files.put(i == 0 ? "attachments" : "attachments" + i, attachments[i]);
               }
            }

            // files stays null when there are no attachments, so sendMail then gets no file map.
            result.state = service.sendMail(params, files);
            if(result.state) {
               result.errorCode = 0;
            } else {
               result.errorCode = 10101;
            }
         } else {
            result.state = false;
            result.errorCode = 20001;
         }
      } catch (Exception e) {
         e.printStackTrace();
         result.state = false;
         result.errorCode = 10101;
         result.errorText = e.getMessage();
      }

      JavascriptEvent event = new JavascriptEvent();
      event.setFrom("MailSender");
      event.setData(result);
      event.setCode("SEND_MAIL_RESULT");
      this.plugin.retResult(event.toString(), true);
   }
}
