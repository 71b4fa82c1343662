/*
 * Shows a file as hex pages of 512 bytes and writes user edits back into it. handleMessage reads a
 * file path from the packet body and opens it through HexFileStore, reusing the open store when
 * the path matches. It then sends page 0 as JSON with code 18. In onUserInput, key 102 turns pages
 * and can queue edits in pendingInputs, which are overlaid on the page shown; key 65530 writes the
 * queued edits to the file. Saving, and any key other than 100 to 102, releases the message, queue
 * and file and returns the packet with the key as status; onStop also closes the file.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.message.HexMessage;
import com.draronex.appcore.diagnosis.message.HexMessage.AnyPageParameter;
import com.draronex.appcore.diagnosis.message.HexMessage.HexInput;
import com.draronex.diagnostic.framework.ByteReader;
import com.draronex.diagnostic.framework.DataUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;

import app.comm.channel.FilePacket;
import app.handler.HexFileStore;
import app.pelnezo.DavmClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 二进制Hex数据浏览
 */
public final class HexDiagnosis extends BaseProcessor {

  public FilePacket response;
  // 文件
  public HexFileStore hexFile;

  /**
   * Edits queued across page turns. The list is created once the file opens, and it is cleared and
   * nulled after a save or another terminating key.
   */
  public ArrayList<HexInput> pendingInputs;
  /**
   * Last page sent; its sourceFile supplies the path that is returned on save.
   */
  public HexMessage hexMessage;

  @Override
  public final void onStart(int instanceIdx) {
    hexMessage = null;
    response = null;
  }

  @Override
  public final void onStop(int instanceIdx) {
    hexMessage = null;
    response = null;
    if (null != hexFile) {
      hexFile.close();
      hexFile = null;
    }
  }

  @Override
  public final void handleMessage(DAVMServiceClient sender, FilePacket msg, DAVMNotification cmd) {
    response = msg;

    HexMessage message = new HexMessage();
    // Title
    message.title = DataUtils.escapeString(msg.getHeader().getTitle());

    //-------------------- 文件路径 --------------------
    ByteReader reader = new ByteReader();
    reader.data = msg.getBody();
    reader.position = msg.getBodyIndex();

    message.sourceFile = reader.readString("UTF-8");
    message.pageIndex = 0;
    message.pageSize = 512;

    // An empty path skips loading, so the page goes out with empty data and an empty hex string.
    if (!TextUtils.isEmpty(message.sourceFile)) {
      //-------------------- 加载文件 --------------------
      if (null == hexFile) {
        hexFile = new HexFileStore(message.sourceFile);
      } else if (!hexFile.file.getAbsolutePath().equals(message.sourceFile)) {
        // The stored file's absolute path differs from the requested one, so the old store is
        // closed before the new one replaces it.
        hexFile.close();
        hexFile = new HexFileStore(message.sourceFile);
      }

      // If open fails, data stays null and the empty fallback below applies; pendingInputs is not
      // created on this path.
      if (hexFile.open()) {
        if (null == pendingInputs) {
          pendingInputs = new ArrayList<HexInput>();
        }
        message.pageCount = hexFile.getPageCount();
        message.data = hexFile.readPage(message.pageIndex);
        message.hexData = DataUtils.bytesToHexUpper(message.data);
      }
    }

    if (null == message.data) {
      message.data = new byte[0];
      message.hexData = "";
    }

    hexMessage = message;

    String jsonString = message.toJsonString();
    context.message.setBody(jsonString);
    context.message.setCode(18);
    context.flushMessage();
  }

  @Override
  public final void handleDummyMessage(DavmClient sender, FilePacket msg, DummyDAVMNotification cmd) {
    handleMessage(null, msg, null);
  }

  @Override
  public final boolean onUserInput(UserInput responseHeader) {
    // Only these fixed-header types are handled; any other type returns false.
    int action = response.getHeader().getFixedHeader().getType();

    if (action == 0x05 || action == 6
        || action == 7
        || action == 18
        || action == 17
        || action == 19) {

      //-------------------- CodeID --------------------
      int code = responseHeader.key;
      // Key 65530 with no values does nothing but return true; every other key enters the branch
      // below.
      String[] args = responseHeader.values;
      // -------------------- Args--------------------
      if ((null != args && args.length != 0) || code != 65530) {
        if (code == 65530) {
          // The first value is a JSON array of edits; they join the queue only if the queue
          // exists.
          List<HexInput> inputs = JSON.parseArray(args[0], HexInput.class);
          if (inputs.size() > 0 && null != pendingInputs) {
            pendingInputs.addAll(inputs);
          }

          // 保存
          if (null != pendingInputs && null != hexFile && pendingInputs.size() > 0) {
            for (HexInput item : pendingInputs) {
              long index = item.index;
              // Edits at or beyond the current file length are skipped; an IO failure on one edit
              // is logged and the remaining edits still run.
              if (index >= hexFile.length) {
                continue;
              }
              try {
                hexFile.accessFile.seek(index);
                hexFile.accessFile.write(item.value);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
          }

          //-------------------- Response PageFile  --------------------
          final String culture = context.settings.getUserProfile().getCulture();
          // The body is replaced with the encoded source path, followed by the shared release and
          // reply below.
          response.setBody(encodeString(hexMessage.sourceFile, culture));

          //--------------------   User Input -------------------
        } else if (code == 100 || code == 101) {
          // Keys 100 and 101 are accepted with no reply and no change of state.
          return true;
        } else if (code == 102) {
          if (null != args && args.length != 0) {

            AnyPageParameter anyPageParameter = JSON.parseObject(args[0], AnyPageParameter.class);
            if (null == anyPageParameter) {
              return true;
            }

            // Edits carried with the page turn are queued even when the target page is not shown
            // afterwards.
            if (null != anyPageParameter.data && anyPageParameter.data.length > 0) {
              for (HexInput item : anyPageParameter.data) {
                pendingInputs.add(item);
              }
            }

            // A new page is built only when from and to differ and to is below the page count;
            // otherwise nothing is sent.
            if (anyPageParameter.from != anyPageParameter.to) {
              if (anyPageParameter.to < hexFile.getPageCount()) {
                // -------------------- Page --------------------
                HexMessage message = new HexMessage();
                // Title
                message.title = response.getHeader().getTitle();
                //-------------------- 文件路径 --------------------
                message.sourceFile = hexFile.file.getPath();
                message.pageIndex = anyPageParameter.to;
                message.pageSize = 512;
                message.pageCount = hexFile.getPageCount();
                message.data = hexFile.readPage(message.pageIndex);
                if (null == message.data) {
                  message.data = new byte[0];
                  message.hexData = "";
                } else {
                  // 是盖数据，让第一次编辑保存之后一致
                  if (null != pendingInputs && pendingInputs.size() > 0) {
                    // Pending edits inside this page overlay the bytes read from disk. For a full
                    // page 2, offsets 1024 to 1535 are covered, so an edit at index 1030 sets
                    // data[6].
                    int pageStart = message.pageIndex * 512;
                    int pageSize = message.data.length;
                    int pageEnd = pageStart + pageSize;
                    for (HexInput item : pendingInputs) {
                      if (null == item) {
                        continue;
                      }
                      if (item.index < pageStart
                          || item.index >= pageEnd) {
                        continue;
                      }
                      // Only the low 8 bits of the value are kept.
                      message.data[item.index - pageStart] = (byte) (item.value & 0xFF);
                    }
                  }
                  message.hexData = DataUtils.bytesToHexUpper(message.data);
                }

                hexMessage = message;

                String jsonString = message.toJsonString();
                context.message.setBody(jsonString);
                context.message.setCode(18);
                context.flushMessage();

                // 后续不响应终止
                return true;
              }
            }
          }

          return true;
        }

        //-------------------- 停止 --------------------
        hexMessage.data = null;
        // Reached for a save and for every key other than 100 to 102: the page, the queue and the
        // open file are all released before the reply.
        hexMessage = null;

        if (null != pendingInputs) {
          pendingInputs.clear();
          pendingInputs = null;
        }
        if (null != hexFile) {
          hexFile.close();
          hexFile = null;
        }

        // The key becomes the packet status, and the packet is written to the shared buffer and
        // sent.
        DiagnosisUtils.setStatus(response, code);
        response.writeTo(context.buffer);
        DiagnosisUtils.stampTime(context.parameter);
        DiagnosisUtils.sendContent(context.buffer, context.parameter, context);
      }

      return true;
    }

    return false;
  }

  public HexDiagnosis(DiagnosisController diagnosisController, int instanceIdx) {
    super(diagnosisController, instanceIdx);
  }
}
