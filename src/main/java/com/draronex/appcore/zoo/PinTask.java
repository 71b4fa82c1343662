/*
 * Carries out one pin or payment action on an executor thread against the cloud auth service and
 * reports the outcome over the owner's channel. PinHandler sets action and the request fields,
 * then submits this single shared instance; run dispatches on action: 0 queries the price, 1–3
 * request and track a pin, 101 and 103 pay through startTrade, 102 and 104 cancel, and 105 polls a
 * QR-code trade. Results go out in two forms: a binary reply, built by sendReply and sent with a
 * status by completeWithCode, and a JSON ZooMessage sent by sendResult. Fields set by one action
 * stay on the instance for later actions.
 */
package com.draronex.appcore.zoo;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosisUtils;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter.VWPinParameter;
import com.draronex.dcloud.models.AdvanceQueueAlgServiceParameter.VWPinStateParameter;
import com.draronex.dcloud.models.BooleanServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PayServiceParameter.BeginTradeParameter;
import com.draronex.dcloud.models.PayServiceParameter.EndTradeParameter;
import com.draronex.dcloud.models.PayServiceParameter.GetPinQrcodeParameter;
import com.draronex.dcloud.models.PayServiceParameter.QueryPinPriceParameter;
import com.draronex.dcloud.models.PayServiceResult.GetPinQrcodeResult;
import com.draronex.dcloud.models.PayServiceResult.GetTradeStateByQrcodeResult;
import com.draronex.dcloud.models.PayServiceResult.QueryPinPriceResult;
import com.draronex.dcloud.models.StringServiceParameter;
import com.draronex.dcloud.models.StringServiceResult;

import java.io.UnsupportedEncodingException;

public final class PinTask implements Runnable
{
    /**
     * Handler whose channel, message and replyPacket every reply goes through; PinHandler creates
     * message.cloudServiceState before each submit, so run can write it without a null check.
     */
    public final PinHandler owner;

    public PinTask(PinHandler owner)
    {
        this.owner = owner;
    }

    /**
     * queryResult and pinPriceParameter are set only by action 0 and read by actions 1–3 and
     * startTrade, so those need an earlier price query on this task.
     */
    public OperatingResult queryResult;
    public QueryPinPriceParameter pinPriceParameter;
    public int action;
    public String sessionId;
    public String draronexPayAccount;
    public String cardPayAccount;
    public String paramsJson;
    /**
     * requestId is set by action 1 and sent by actions 2 and 3; tradeId is cleared by action 0,
     * set by a free price, by startTrade or by action 105, and used as PayId by action 1; qrcode
     * is set by action 0 and read by action 105.
     */
    public String requestId;
    public String tradeId;
    public String qrcode;

    /**
     * Serializes the shared message with fastjson and sends it as JSON, carrying whatever msgType
     * and fields the caller set just before.
     */
    public final void sendResult()
    {
        PinContext context = owner;
        context.channel.sendJson(JSON.toJSONString(context.message));
    }

    /**
     * Sets the status on the shared replyPacket and sends it; call it after sendReply, which only
     * prepares that packet. Success paths here use 65530 and failure paths 65532.
     */
    public final void completeWithCode(int code)
    {
        PinContext context = owner;
        DiagnosisUtils.setStatus(context.replyPacket, code);
        context.channel.sendPacket(context.replyPacket);
    }

    /**
     * Builds, but does not send, the binary reply body; a null or empty message becomes empty
     * text.
     */
    public final void sendReply(int replyCode, String msg)
    {
        if (TextUtils.isEmpty(msg))
            msg = "";
        byte[] utf8Msg = null;
        try {
            utf8Msg = msg.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) { }

        // byte[0~1]: reply code, then the message twice, each NUL-terminated
        byte[] replyMsg = new byte[((utf8Msg == null ? 0 : utf8Msg.length) + 1) * 2 + 2];
        // The length is two code bytes plus the message and its NUL, twice: for 404 with "ok" that
        // is 2 + 3*2 = 8 bytes, 0x01 0x94 followed by o k NUL o k NUL. Only the low 16 bits of
        // replyCode are kept, high byte first.
        replyMsg[0] = (byte)((replyCode & 0xFF00) >> 8);
        replyMsg[1] = (byte)(replyCode & 0xFF);
        // utf8Msg is null only if UTF-8 encoding failed; the body is then the code plus two NULs,
        // the same 4 bytes an empty message gives.
        if (utf8Msg == null) {
            replyMsg[2] = 0;
            replyMsg[3] = 0;
        }
        else {
            System.arraycopy(utf8Msg, 0, replyMsg, 2, utf8Msg.length);
            replyMsg[2 + utf8Msg.length] = 0;
            System.arraycopy(utf8Msg, 0, replyMsg, 3 + utf8Msg.length, utf8Msg.length);
            replyMsg[3 + utf8Msg.length * 2] = 0;
        }
        PinContext context = owner;
        context.replyPacket.reset();
        // The shared packet is reset before its type 17 and the new body are set; completeWithCode
        // then adds the status and sends it.
        context.replyPacket.getHeader().getFixedHeader().setType(17);
        context.replyPacket.setBody(replyMsg);
    }

    /**
     * Pays the price from the last action 0 with the given account and pay type through a
     * BeginTrade call and then an EndTrade call, keeping the trade id in tradeId and echoing it in
     * the success reply. Any failure sends a 404 binary reply with failure status and a JSON
     * error: code 20001 when no answer came, otherwise 20002 with the service's error code and
     * message.
     */
    public final void startTrade(NetPadCloudAuthService service, String payAccount, String payType)
    {
        BeginTradeParameter beginTradeParameter = new BeginTradeParameter();
        beginTradeParameter.Amount = ((QueryPinPriceResult)queryResult.Result).Price;
        beginTradeParameter.CultureInfo = "en-US";
        beginTradeParameter.PayAccount = payAccount;
        beginTradeParameter.PayType = payType;
        beginTradeParameter.SessionID = sessionId;
        beginTradeParameter.SubSys = pinPriceParameter.SubSys;

        OperatingResult operatingResult = service.beginTrade(beginTradeParameter);
        // retry up to twice
        for (int tried = 2; operatingResult == null; ) {
            operatingResult = service.beginTrade(beginTradeParameter);
            if (operatingResult != null || --tried <= 0) {
                break;
            }
        }
        PinContext context = owner;
        ZooMessage message = context.message;
        if (operatingResult == null) {
            sendReply(404, "connection lost for BeginTrade");
            completeWithCode(65532);

            message.msgType = 3; // Error
            message.cloudServiceState.code = 20001;
            message.cloudServiceState.subCode = 0;
            message.cloudServiceState.subCodeText = "connection lost";
            sendResult();
            return;
        }
        if (operatingResult.ErrorCode > 0) {
            sendReply(404, "BeginTrade (" + operatingResult.ErrorCode + ")");
            completeWithCode(65532);

            message.msgType = 3; // Error
            message.cloudServiceState.code = 20002;
            message.cloudServiceState.subCode = operatingResult.ErrorCode;
            message.cloudServiceState.subCodeText = operatingResult.Message;
            sendResult();
            return;
        }
        // On success the payload is a StringServiceResult whose text is the trade id that EndTrade
        // needs.
        tradeId = ((StringServiceResult)operatingResult.Result).String;

        EndTradeParameter endTradeParameter = new EndTradeParameter();
        endTradeParameter.Canceled = false;
        endTradeParameter.Message = "";
        endTradeParameter.TradeId = tradeId;
        endTradeParameter.CultureInfo = "en-US";
        endTradeParameter.SessionID = sessionId;

        OperatingResult operatingResult2 = service.endTrade(endTradeParameter);
        // retry up to twice
        for (int tried = 2; operatingResult2 == null; ) {
            operatingResult2 = service.endTrade(endTradeParameter);
            if (operatingResult2 != null || --tried <= 0) {
                break;
            }
        }
        message = context.message;
        if (operatingResult2 == null) {
            sendReply(404, "connection lost for EndTrade");
            completeWithCode(65532);

            message.msgType = 3; // Error
            message.cloudServiceState.code = 20001;
            message.cloudServiceState.subCode = 0;
            message.cloudServiceState.subCodeText = "connection lost";
            sendResult();
            return;
        }
        // EndTrade also fails when it reports no error but its BooleanServiceResult says not OK.
        if (operatingResult2.ErrorCode > 0 || !((BooleanServiceResult)operatingResult2.Result).IsOK) {
            sendReply(404, "EndTrade (" + operatingResult2.ErrorCode + ")");
            completeWithCode(65532);

            message.msgType = 3; // Error
            message.cloudServiceState.code = 20002;
            message.cloudServiceState.subCode = operatingResult2.ErrorCode;
            message.cloudServiceState.subCodeText = operatingResult2.Message;
            sendResult();
            return;
        }
        sendReply(0, "EndTrade (" + tradeId + ")");
        completeWithCode(65530);
    }

    @Override
    public final void run()
    {
        OperatingResult operatingResult;
        PinContext context = this.owner;
        // A new service client is built on every run from the cloud service URI of the current
        // model profile.
        final NetPadCloudAuthService service = new NetPadCloudAuthService(context.appCore.settings.state.productInfo.getModelProfile().getCloudPadServiceUri());
        switch (action) {
            case 0: // QueryPrice
                // Clearing tradeId first keeps a later action 1 from reusing the id of an earlier
                // trade until one of the outcomes below or a payment sets it again.
                tradeId = null;
                // paramsJson supplies the request fields, and culture and session are always
                // overwritten from this task.
                pinPriceParameter = JSON.parseObject(paramsJson, QueryPinPriceParameter.class);
                pinPriceParameter.CultureInfo = "en-US";
                pinPriceParameter.SessionID = sessionId;

                queryResult = service.queryPinPrice(pinPriceParameter);
                context = this.owner;
                ZooMessage message = context.message;
                message.cloudServiceState.serviceName = "QueryPrice";
                // With no answer, the binary failure goes out first and the JSON error follows one
                // second later.
                if (queryResult == null) {
                    sendReply(404, "connection lost");
                    completeWithCode(65532);
                    try { Thread.sleep(1000); } catch (Exception e) { }

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20001;
                    message.cloudServiceState.subCode = 0;
                    message.cloudServiceState.subCodeText = "connection lost";
                    sendResult();
                    return;
                }
                if (queryResult.ErrorCode > 0) {
                    sendReply(404, "QueryPinPrice (" + queryResult.ErrorCode + ")");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20002;
                    message.cloudServiceState.subCode = queryResult.ErrorCode;
                    message.cloudServiceState.subCodeText = queryResult.Message;
                    sendResult();
                    return;
                }

                QueryPinPriceResult result = (QueryPinPriceResult) queryResult.Result;
                // A price of zero or less needs no payment: the fixed trade id 000000 is sent as
                // success and later serves as PayId for action 1.
                if (result.Price <= 0) {
                    tradeId = "000000";
                    sendReply(0, tradeId);
                    completeWithCode(65530);
                    break;
                }
                // If the balance covers the price, for example balance 15 and price 10, only a
                // JSON PayInformation is sent and no binary reply is sent here.
                if (result.Balance >= result.Price) {
                    message.msgType = 4; // PayInformation
                    message.payInformation = new ZooMessage.PayInformation();
                    message.payInformation.amount = result.Balance;
                    message.payInformation.goodName = pinPriceParameter.SubSys;
                    message.payInformation.price = result.Price;
                    message.payInformation.title = "Question";
                    sendResult();
                    break;
                }

                // Otherwise, for example balance 5 and price 10, a QR code is requested for the
                // full price.
                GetPinQrcodeParameter getPinParameter = new GetPinQrcodeParameter();
                getPinParameter.Amount = ((QueryPinPriceResult)queryResult.Result).Price;
                getPinParameter.CultureInfo = "en-US";
                getPinParameter.SessionID = sessionId;
                getPinParameter.SubSys = pinPriceParameter.SubSys;
                OperatingResult getPinResult = service.getPinQrcode(getPinParameter);
                // Failures of GetPinQrcode send only the binary reply, with no JSON error.
                if (getPinResult == null) {
                    sendReply(404, "connection lost for GetPinQrcode");
                    completeWithCode(65532);
                    break;
                }

                if (getPinResult.ErrorCode > 0) {
                    sendReply(404, "GetPinQrcode (" + getPinResult.ErrorCode + ")");
                    completeWithCode(65532);
                    break;
                }

                GetPinQrcodeResult qcResult = (GetPinQrcodeResult) getPinResult.Result;
                // The QR code text is kept for action 105, which asks for the trade state by it.
                qrcode = qcResult.Qrcode;
                message.msgType = 5; // PayMechanism
                message.payMechanism = new ZooMessage.PayMechanism();
                message.payMechanism.goodName = pinPriceParameter.SubSys;
                message.payMechanism.price = ((QueryPinPriceResult)queryResult.Result).Price;
                message.payMechanism.amount = ((QueryPinPriceResult)queryResult.Result).Balance;

                // Two payment options are offered: WEIXIN with the QR code and its image, and CARD
                // with neither.
                message.payMechanism.mechanisms = new ZooMessage.PayMechanism.Mechanism[2];
                message.payMechanism.mechanisms[0] = new ZooMessage.PayMechanism.Mechanism();
                message.payMechanism.mechanisms[0].payType = "WEIXIN";
                message.payMechanism.mechanisms[0].qrcode = qcResult.Qrcode;
                message.payMechanism.mechanisms[0].qrcodeImage = qcResult.ImageCode;

                message.payMechanism.mechanisms[1] = new ZooMessage.PayMechanism.Mechanism();
                message.payMechanism.mechanisms[1].payType = "CARD";

                sendResult();
                // These are nulled only after sendResult, since the JSON still needs the image;
                // the message's mechanism keeps its own reference.
                qcResult.ImageCode = null;
                getPinResult.Result = null;
                break;

            case 1: // GetVWPin
                // PayId is the tradeId left by a free price, startTrade or action 105, and SubSys
                // comes from the last price query.
                VWPinParameter vwPinParameter = JSON.parseObject(paramsJson, VWPinParameter.class);
                vwPinParameter.PayId = tradeId;
                vwPinParameter.SubSys = pinPriceParameter.SubSys;
                vwPinParameter.CultureInfo = "en-US";
                vwPinParameter.SessionID = sessionId;
                operatingResult = service.getVwPin(vwPinParameter);

                message = context.message;
                message.cloudServiceState.serviceName = "GetVWPin";
                if (operatingResult == null) {
                    sendReply(404, "connection lost");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20001;
                    message.cloudServiceState.subCode = 0;
                    message.cloudServiceState.subCodeText = "connection lost";
                    sendResult();
                    break;
                }

                if (operatingResult.ErrorCode > 0) {
                    sendReply(404, "GetVWPin (" + operatingResult.ErrorCode + ")");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20002;
                    message.cloudServiceState.subCode = operatingResult.ErrorCode;
                    message.cloudServiceState.subCodeText = operatingResult.Message;
                    sendResult();
                    break;
                }

                // The returned text is stored as requestId for actions 2 and 3, and the whole
                // payload also goes back as JSON inside the binary reply.
                requestId = ((StringServiceResult)operatingResult.Result).String;
                sendReply(0, JSON.toJSONString(operatingResult.Result));
                completeWithCode(65530);
                break;

            case 2: // GetVWPinOrder
                // Looks up the order for the requestId from action 1 and returns the payload as
                // JSON in the binary reply.
                VWPinStateParameter pinStateParameter = JSON.parseObject(paramsJson, VWPinStateParameter.class);
                pinStateParameter.RequestID = requestId;
                pinStateParameter.SubSys = pinPriceParameter.SubSys;
                pinStateParameter.CultureInfo = "en-US";
                pinStateParameter.SessionID = sessionId;
                operatingResult = service.getVwPinOrder(pinStateParameter);

                message = context.message;
                message.cloudServiceState.serviceName = "GetVWPinOrder";
                if (operatingResult == null) {
                    sendReply(404, "connection lost");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20001;
                    message.cloudServiceState.subCode = 0;
                    message.cloudServiceState.subCodeText = "connection lost";
                    sendResult();
                    break;
                }
                if (operatingResult.ErrorCode > 0) {
                    sendReply(404, "GetVWPinOrder (" + operatingResult.ErrorCode + ")");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20002;
                    message.cloudServiceState.subCode = operatingResult.ErrorCode;
                    message.cloudServiceState.subCodeText = operatingResult.Message;
                    sendResult();
                    break;
                }
                sendReply(0, JSON.toJSONString(operatingResult.Result));
                completeWithCode(65530);
                break;

            case 3: // GetVWPinState
                // Same flow as action 2 but asks for the pin state; pinStateParameter is the
                // variable declared in that case.
                pinStateParameter = JSON.parseObject(paramsJson, VWPinStateParameter.class);
                pinStateParameter.RequestID = requestId;
                pinStateParameter.SubSys = pinPriceParameter.SubSys;
                pinStateParameter.CultureInfo = "en-US";
                pinStateParameter.SessionID = sessionId;
                operatingResult = service.getVwPinState(pinStateParameter);

                message = context.message;
                message.cloudServiceState.serviceName = "GetVWPinState";
                if (operatingResult == null) {
                    sendReply(404, "connection lost");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20001;
                    message.cloudServiceState.subCode = 0;
                    message.cloudServiceState.subCodeText = "connection lost";
                    sendResult();
                    break;
                }
                if (operatingResult.ErrorCode > 0) {
                    sendReply(404, "GetVWPinState (" + operatingResult.ErrorCode + ")");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20002;
                    message.cloudServiceState.subCode = operatingResult.ErrorCode;
                    message.cloudServiceState.subCodeText = operatingResult.Message;
                    sendResult();
                    break;
                }
                sendReply(0, JSON.toJSONString(operatingResult.Result));
                completeWithCode(65530);
                break;

            // 101 and 103 differ only in account and pay type: the login serial number stored by
            // the handler, or the card account read with the request.
            case 101: // pay with the DRARONEX account
                startTrade(service, draronexPayAccount, "DRARONEX");
                break;

            // 102 and 104 call no service and only send a 404 binary failure.
            case 102: // user canceled
                sendReply(404, "User canceled");
                completeWithCode(65532);
                break;

            case 103: // pay by card
                startTrade(service, cardPayAccount, "CARD");
                break;

            case 104: // pay canceled
                sendReply(404, "Pay canceled");
                completeWithCode(65532);
                break;

            case 105: // trade state by QR code
                // Polls the trade behind the QR code from action 0, using the same three-try
                // pattern as startTrade.
                StringServiceParameter stringParameter = new StringServiceParameter();
                stringParameter.CultureInfo = "en-US";
                stringParameter.SessionID = sessionId;
                stringParameter.String = qrcode;

                operatingResult = service.getTradeStateByQrcode(stringParameter);
                // retry up to twice
                for (int tried = 2; operatingResult == null; ) {
                    operatingResult = service.getTradeStateByQrcode(stringParameter);
                    if (operatingResult != null || --tried <= 0)
                        break;
                }
                message = context.message;
                message.cloudServiceState.serviceName = "GetTradeStateByQrcode";
                if (operatingResult == null) {
                    sendReply(404, "connection lost for GetTradeStateByQrcode");
                    completeWithCode(65532);

                    message.msgType = 3; // Error
                    message.cloudServiceState.code = 20001;
                    message.cloudServiceState.subCode = 0;
                    message.cloudServiceState.subCodeText = "connection lost";
                    sendResult();
                    return;
                }
                if (operatingResult.ErrorCode > 0) {
                    // Error 25 sends only a JSON TradeState of PENDING with no binary reply; any
                    // other error sends the binary failure and a JSON error.
                    if (operatingResult.ErrorCode == 25) { // still pending
                        message.tradeState = "PENDING";

                        message.msgType = 6; // TradeState
                    }
                    else {
                        sendReply(404, "GetTradeStateByQrcode (" + operatingResult.ErrorCode + ")");
                        completeWithCode(65532);

                        message.msgType = 3; // Error
                        message.cloudServiceState.code = 20002;
                        message.cloudServiceState.subCode = operatingResult.ErrorCode;
                        message.cloudServiceState.subCodeText = operatingResult.Message;
                    }
                    sendResult();
                    return;
                }

                String tradeState = ((GetTradeStateByQrcodeResult) operatingResult.Result).Status;
                // The trade id from the result replaces tradeId so that action 1 can use it as
                // PayId.
                tradeId = ((GetTradeStateByQrcodeResult) operatingResult.Result).TradeId;
                // TIMEOUT and CANCELED send the binary failure and COMPLETED the success reply;
                // any other status sends no binary reply, but every status goes out in the JSON
                // TradeState below.
                switch (tradeState) {
                    case "TIMEOUT":
                    case "CANCELED":
                        sendReply(404, "Trade state: " + tradeState);
                        completeWithCode(65532);
                        break;
                    case "COMPLETED":
                        sendReply(0, "ok");
                        completeWithCode(65530);
                        break;
                }
                message.tradeState = tradeState;

                message.msgType = 6; // TradeState
                sendResult();
                break;
        }
    }
}
