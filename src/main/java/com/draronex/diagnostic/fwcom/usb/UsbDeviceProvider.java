/*
 * Watches USB attach, detach and permission broadcasts for devices whose vendor:product pair
 * matches a filter list. It keeps a map of usable matching devices and reports changes to a single
 * listener. UsbEventReceiver, registered in onStart, turns matching intents into handler messages:
 * 100 means enabled and 101 means disabled. handleMessage updates filterDevices and then calls the
 * IUsbDeviceReceiver. Filters must be added before onStart, because with no filters onStart
 * registers nothing. onStart also scans devices that are already attached, once.
 */
package com.draronex.diagnostic.fwcom.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.framework.HandlerMachine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class UsbDeviceProvider extends HandlerMachine {
    private static final String ACTION_USB_PERMISSION = "com.peldatix.usb.USB_PERMISSION";
    private static final String TAG = "UsbDeviceProvider";

    /**
     * usb设备连接、断开状态回调接口对象
     */
    private IUsbDeviceReceiver usbDeviceReceiver;
    private Context context;

    private UsbManager usbManager;
    private UsbEventReceiver usbEventReceiver;
    private List<String> filters;
    private ConcurrentHashMap<String,UsbDevice> filterDevices;

    /**
     * 构造函数
     */
    public UsbDeviceProvider(Context context) {
        // The name passed to the superclass ends in a random number from 0 to 999, so instances
        // usually get different names.
        super("UsbProvider$"+new Random().nextInt(1000));

        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.filterDevices = new ConcurrentHashMap<String, UsbDevice>();
        this.filters = new ArrayList<String>();
    }

    public UsbDeviceProvider addFilter(int vid, int pid) {
        // Keys are four-digit lowercase hex, e.g. vid 0x483 and pid 0x5740 give "0483:5740".
        // matchFilter, registerUsbDevice and getPreparedUsbDevice build the same format, so the
        // strings must stay identical.
        String filter = String.format(Locale.ENGLISH, "%04x:%04x", vid, pid);
        if (!filters.contains(filter)) {
            filters.add(filter);
        }

        return this;
    }

    public UsbDeviceProvider clearFilter() {
        // Also forgets tracked devices, but the registered receiver stays in place until onStop.
        filters.clear();
        filterDevices.clear();

        return this;
    }

    public UsbDeviceProvider addListener(IUsbDeviceReceiver receiver) {

        // Only one listener is kept. A second call replaces the first.
        this.usbDeviceReceiver = receiver;

        return this;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    public Context getContext() {
        return context;
    }

    public void onStart() throws Exception {
        // With no filters, neither the receiver nor the superclass is started. onStop then skips
        // the unregister because usbEventReceiver is null.
        if ((filters.size()) == 0)
            return;

        //创建usb广播接收器
        usbEventReceiver = new UsbEventReceiver(this);

        //设置过滤
        IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // From API 33 an export flag is passed. The permission intent built in requestPermission
        // is addressed to this package, so it still arrives.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbEventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbEventReceiver, intentFilter);
        }

        Log.d(TAG, "usb device provider started.");

        // The initial scan runs after super.onStart() because it posts through getHandlerOrNull().
        // A broadcast that arrives before that makes onReceive's try fail, and the intent is
        // dropped.
        super.onStart();

        detectUsbDevices(true); //第一次检测连接
    }

    public void onStop() {
        if (usbEventReceiver != null) {
            // Tracked devices in filterDevices are kept after stopping.
            context.unregisterReceiver(usbEventReceiver);
            usbEventReceiver = null;
        }

        super.onStop();

        Log.d(TAG, "usb device provider stopped.");
    }

    public UsbDevice getPreparedUsbDevice(int vid, int pid) {
        String key = String.format(Locale.ENGLISH, "%04x:%04x", vid, pid);
        // Returns null for a pair that is not currently tracked, even if it is in the filter list.
        if (filterDevices.containsKey(key)) {
            return filterDevices.get(key);
        }

        return null;
    }

    public UsbDevice getFirstPreparedUsbDevice() {
        if ((filters.size()) == 0)
            return null;

        UsbDevice device = null;
        // filterDevices is a ConcurrentHashMap, so "first" is whatever its key iteration gives
        // first, not the order of attachment.
        for (String key : filterDevices.keySet()) {
            device = filterDevices.get(key);
            if (device != null)
                break;
        }

        return device;
    }

    /**
     * 查找指定设备
     */
    private boolean matchFilter(UsbDevice device) {
        // Null devices never match, which also covers intents that carry no EXTRA_DEVICE.
        if (device == null) {
            return false;
        }

        String filter = String.format(Locale.ENGLISH, "%04x:%04x",
                device.getVendorId(), device.getProductId());
        return filters.contains(filter);
    }

    /**
     * The answer comes back as an ACTION_USB_PERMISSION broadcast handled by UsbEventReceiver.
     * From API 31 FLAG_MUTABLE is set so the system can add the device and grant extras to the
     * intent.
     */
    private void requestPermission(UsbDevice usbDevice) {
        // Request code 0, so every request shares the same broadcast action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    private void postUsbDeviceEnabled(UsbDevice usbDevice) {
        // The device is stored before the callback, so the listener can already find it with
        // getPreparedUsbDevice.
        registerUsbDevice(usbDevice);

        if (usbDeviceReceiver != null)
            usbDeviceReceiver.onUsbDeviceEnabled(this, usbDevice);
    }

    private void postUsbDeviceDisabled(UsbDevice usbDevice) {
        // The device is removed before the callback, so getPreparedUsbDevice returns null inside
        // onUsbDeviceDisabled.
        unregisterUsbDevice(usbDevice);

        if (usbDeviceReceiver != null)
            usbDeviceReceiver.onUsbDeviceDisabled(this, usbDevice);
    }

    private void registerUsbDevice(UsbDevice usbDevice) {
        String key = String.format(Locale.ENGLISH, "%04x:%04x",
                usbDevice.getVendorId(), usbDevice.getProductId());
        // The first device stored under a key is kept. Another device with the same vid:pid does
        // not replace it.
        if (!filterDevices.containsKey(key)) {
            filterDevices.put(key, usbDevice);
        }
    }

    private void unregisterUsbDevice(UsbDevice usbDevice) {
        String key = String.format(Locale.ENGLISH, "%04x:%04x",
                usbDevice.getVendorId(), usbDevice.getProductId());
        // Removal is by vid:pid key, so detaching any device with those ids removes the stored
        // entry.
        if (filterDevices.containsKey(key)) {
            filterDevices.remove(key);
        }
    }

    /**
     * 消息处理
     */
    public void handleMessage(Message msg) {
        UsbDevice usbDevice = (UsbDevice) msg.obj;

        // Only 100 and 101 are acted on. A refused permission also arrives as 101, so the device
        // is reported as disabled.
        switch (msg.what) {
            case 100: { //usb设备有权限
                //通知设备连接事件
                postUsbDeviceEnabled(usbDevice);
            }
            break;
            case 101: {
                //通知设备断开事件
                postUsbDeviceDisabled(usbDevice);
            }
            break;
        }
    }

    /**
     * usb设备状态事件回调接口
     */
    public interface IUsbDeviceReceiver {
        void onUsbDeviceEnabled(UsbDeviceProvider sender, UsbDevice usbDevice);

        void onUsbDeviceDisabled(UsbDeviceProvider sender, UsbDevice usbDevice);
    }

    /**
     * usb广播接收器
     */
    private class UsbEventReceiver extends BroadcastReceiver {
        private UsbDeviceProvider usbDeviceProvider;

        public UsbEventReceiver(UsbDeviceProvider usbDeviceProvider) {
            this.usbDeviceProvider = usbDeviceProvider;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For intents with no device extra this is null, and matchFilter rejects it below.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Message msg = null;
            try {

                Log.d(TAG, "action:" + action);
                if (matchFilter(device)) { //只拦截指定设备
                    // If getHandlerOrNull() throws here, the catch leaves msg null and the intent
                    // is ignored.
                    Message message = getHandlerOrNull().obtainMessage();
                    message.obj = device;
                    msg = message;
                }else{
                    Log.d(TAG, "设备不符合规则........");
                    return;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if(msg == null ){
                return;
            }

            if (action.equals(ACTION_USB_PERMISSION)) {
                Log.d(TAG, "usb device permission.");
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    msg.what = 100;
                }else{
                    msg.what = 101;
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Log.d(TAG, "usb device attached.");
                // Without permission, nothing is sent now (what = -1). The later permission
                // broadcast decides between 100 and 101.
                if (usbManager.hasPermission(device)) {
                    Log.d(TAG, "    usb device has permission.");
                    msg.what = 100;
                } else {
                    Log.d(TAG, "    usb device request permission...");
                    requestPermission(device);
                    msg.what = -1;
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                Log.d(TAG, "usb device detached.");
                msg.what = 101;
            } else {
                msg.what = -1;
            }

            // Only 100 and 101 are sent. The -1 cases end here.
            if ((msg.what >= 100)) {
                try {
                    // usbDeviceProvider is the enclosing instance passed at construction, so this
                    // is the same handler used in matchFilter's branch.
                    usbDeviceProvider.getHandlerOrNull().sendMessage(msg);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     *    手机是否支持USB功能
     */

    public boolean UsbFeatureSupported(){
        if(context == null){
            return false;
        }
        else{
            // True only if the device declares USB host support, which is needed to talk to
            // attached USB devices.
            return context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_USB_HOST);
        }
    }

    /**
     *   获取USB设备
     */

    public  UsbDevice checkUsbDevice(){
        // getDeviceList lists currently attached devices. The first match in HashMap iteration
        // order wins, so with several matching devices the choice is not fixed.
        HashMap deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.size() == 0){
            return null;
        }

        Iterator deviceIterator = deviceList.keySet().iterator();
        UsbDevice _device = null;
        while(deviceIterator.hasNext()){
            UsbDevice candidate = (UsbDevice) deviceList.get(deviceIterator.next());
            if(candidate != null && matchFilter(candidate)) {  //是否定义过这台设备
                _device = candidate;
                break;
            }
        }
        if( _device == null ) {
            return null;
        }else{
            return _device;
        }
    }

        /**
         * Returns true whenever a matching device is attached, whether or not it has permission.
         * With bSendNotify false, it only checks presence and leaves filterDevices untouched.
         */
        public boolean detectUsbDevices(boolean bSendNotify) {

            UsbDevice device = checkUsbDevice() ;
            if(device == null ) {
                return false;
            }

            if ( bSendNotify ) {  //需要通知
                Log.d(TAG, "usb device attached.");
                // A permitted device is reported through the same message 100 path as the
                // receiver. Otherwise the permission broadcast reports it later.
                if (usbManager.hasPermission(device)) {
                    Log.d(TAG, "usb device has Permission............");
                    try {
                        Message msg = getHandlerOrNull().obtainMessage();
                        msg.obj = device;
                        msg.what = 100;
                        getHandlerOrNull().sendMessage(msg);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "usb device request Permission............");
                    requestPermission(device); //申请授权
                }
            }
            return true;
        }



}
