/*
 * Multi-purpose helper whose type field picks its behavior: 10 and 11 select a notification class
 * for JSON parsing, 3 makes toString emit JSON, and other values fall back to RPC parsing and the
 * default toString. NativeDiagnosticService creates a shared instance of type 0 when none exists.
 * A separate constructor sets type 4 and configures VinScanner.
 */
package diagnostic.service;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.peldatix.vinscan.VinScanner;
import com.draronex.diagnostic.framework.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;

import app.listener.StatusListener;
import app.service.NotificationConverter;
import crypto2.CipherTransform;
import listener.ListenerCallback;

import java.util.ArrayList;

public final class ServiceNotifier implements CipherTransform, NotificationConverter {
    public static ServiceNotifier instance;

    public final int type;
    public ServiceNotifier(int i){
        type = i;
    }

    /** 通知监听回调，回调为空时直接返回 */
    public static void notifyListeners(ArrayList list,boolean bl, ListenerCallback listenerCallback){
        if(listenerCallback == null)
            return;
        listenerCallback.onResult(list, bl);
    }
    /**
     * 数据处理，不做转换
     * @param src 源数据
     * @param offset 偏移量
     * @param len 数据长度
     * @return int 处理后长度
     */
    @Override
    public int process(byte[] src, int offset, int len) {
        // Leaves src untouched and reports len unchanged, so the transform is an identity.
        return len;
    }


    @Override
    public ServiceInvokeNotification convertFromJSON(String content){
		return switch(type){
        // For example, type 10 parses content as a DownloadNotification, while type 0 falls
        // through to RPCSystemServiceNotification.
        case 10-> JSON.parseObject(content, DownloadNotification.class);
        case 11-> JSON.parseObject(content, DiagnosticPackageServiceNotification.class);
        default-> JSON.parseObject(content, RPCSystemServiceNotification.class);
        };
    }


    @Override
    public String toString() {
        return switch (type) {
            case 3 -> JSON.toJSONString(this);
            default -> super.toString();
        };
    }

    public ServiceNotifier(Context context, String content, StatusListener listener) {
        super();
        this.type = 4;
        // Both settings go to VinScanner statically, not to this object.
        VinScanner.setNotify(listener);
        VinScanner.setContent(context, content);
    }

}
