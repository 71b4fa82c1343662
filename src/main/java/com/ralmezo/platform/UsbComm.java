/*
 * Links a USB serial adapter to callers that take one byte at a time, through static state that
 * every method shares. connect opens a UsbSerialAdapter for the "USB" type and starts a
 * ReadThread. doRead fills a shared queue until close clears the running flag or a step fails, and
 * getData drains that queue one byte per call. sendData writes straight to the client, and
 * notifyStateChanged passes state changes on to the registered listener.
 */
package com.ralmezo.platform;

import app.comm.CallbackAdapter;
import app.comm.CommChannel;
import app.comm.ReadThread;
import app.comm.channel.UsbDeviceController;
import app.comm.channel.UsbDeviceManager;
import app.comm.channel.UsbSerialAdapter;
import vci.detect.Connection;
import vci.detect.ErrorListener;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbComm
{
    private static final String TAG = "UsbComm";
    private static ErrorListener stateListener;
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue();
    private static AtomicBoolean isRunning = new AtomicBoolean(false);
    private static Connection client = null;
    private static CommChannel commType = CommChannel.Comm_USB;
    private static Thread thread;

    public UsbComm()
    {

    }

    public static void onStateChanged(int ex,Exception e){
        notifyStateChanged(ex,e);
    }

    public static void clearBuffer(){
        mQueue.clear();
    }

    public static synchronized void close(){
        close(null);
    }

    /**
     * Only the exact string "USB" is accepted, and any other or empty type leaves result false. A
     * new adapter is built only when there is no client or it is disconnected; otherwise open is
     * called again on the existing one.
     */
    public static boolean connect(String usbDeviceType){
        isPrint = true;
        boolean result = false;

        if(TextUtils.isEmpty(usbDeviceType)){
            result = false;
        }else if(!usbDeviceType.equals("USB")){
            result = false;
        }else{
            if(client == null || !client.isConnected()){
                client = new UsbSerialAdapter();
                CallbackAdapter cb = new CallbackAdapter(1);
                UsbDeviceManager.manager.transport = cb;
            }

            result = client.open(usbDeviceType);
        }


        isRunning.set(true);

        if(result){
            // A reader thread starts only after a successful open and only if none is alive, so
            // repeated connects never run two readers.
            if(thread==null || !thread.isAlive()){
                thread = new ReadThread(1);
                thread.start();
            }
        }

        return result;
    }

    private static final int READ_BUFFER_SIZE = 256;
    private static byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    private static int DEFAULT_READ_TIMEOUT = 50;
    /**
     * Returns the exception that ended the loop, or null when close stopped it. Each pass makes
     * one timed read of at most 256 bytes, so the flag is checked again between reads.
     */
    public static Exception doRead(){

        Exception exception = null;

        while(isRunning.get()){

            try{
                // A dropped link becomes an IOException so it leaves the loop by the same path as
                // a read failure.
                if(!client.isConnected()){
                    throw new IOException("connection break");
                }

                int ret = 0;

                if(commType == CommChannel.Comm_USB){
                    ret = client.read(readBuffer,READ_BUFFER_SIZE,DEFAULT_READ_TIMEOUT);
                }

                if(ret > 0){

                    if(ret > 1){
                        Log.d(TAG,"read usb data:"+ret+"bytes.");
                    }

                    if(isPrint){
                        logs(readBuffer, TAG+":read->", ret);
                    }

                    // Only the first ret bytes are new; the rest of readBuffer still holds older
                    // data.
                    for(int i=0;i<ret;i++){
                        mQueue.add(readBuffer[i]);
                    }
                }

            }
            catch(Exception e){
                exception = e;
                exception.printStackTrace();
                break;
            }

        }

        Log.e(TAG, "USB 退出读取数据。。。。。。。。。。。");

        // mark the USB device as disconnected
        UsbDeviceController manager = UsbDeviceManager.manager;
        Log.d("UsbDeviceManager", ">>>>>>>>>>>>>setDisConnected");
        // However the loop ended, the shared device record is marked not ready and its device
        // reference is dropped.
        manager.isReady = false;
        manager.usbDevice = null;
        return exception;
    }
    /**
     * Returns the next byte as 0 to 255, or 0xFFFF when the queue is empty, so the empty marker
     * can't match real data. Java bytes are signed, so a stored -1 becomes 255 after adding 256.
     */
    public static char getData(){
        if(mQueue.isEmpty())
            return (char)0xFFFF;

        int retVal = 0;

        try{
            retVal = (int)mQueue.poll();

            if(retVal < 0)
                retVal += 256;

        }
        catch(Exception e){
            return (char)0xFFFF;
        }

        return (char)retVal;
    }

    public static boolean isConnected(){
        if(client == null)
            return false;

        return client.isConnected();
    }

    /**
     * State 1 first closes the USB channel through MyExport. Every state is then passed on, but
     * only when a listener is set.
     */
    private static void notifyStateChanged(int state,Exception e){
        if(state==1){
            Log.d(TAG,">>>>>>>>>>>>>>>>>执行closeComm:MyExport.COMM_TYPE_USB");
            MyExport.closeComm(MyExport.COMM_TYPE_USB);
        }

        if(stateListener != null){
            stateListener.onError(state, e);
        }

    }


    private static boolean isPrint = false;
    /**
     * Writes the first len bytes as uppercase hex, each followed by a space, so bytes 0x0A and -1
     * log as "0A FF ". A null or empty array is skipped.
     */
    private static void logs(byte[] data, String tag, int len){
        if(data==null || data.length<=0)
            return;

        StringBuilder builder = new StringBuilder(data.length*3);
        for(int i=0;i<len; i++){
            builder.append(String.format(Locale.ENGLISH,"%02X ", (int) data[i] & 0xff));
        }

        Log.d(tag,builder.toString());
    }

    /**
     * Returns false when there is no client, otherwise whatever the client's write returns; data
     * is hex-logged first when isPrint is set.
     */
    public static boolean sendData(byte[] data){

        if(client == null)
            return false;

        if(isPrint){
            logs(data, TAG + ":send->", data.length);
        }

        return client.write(data);
    }

    public static void setStateListener(ErrorListener handler){
        stateListener = handler;
    }

    /**
     * The first call clears the running flag and closes and drops the client; later calls return
     * at once until connect sets the flag again.
     */
    public static synchronized void close(Exception e)
    {

        if(!isRunning.get())
            return ;

        isRunning.set(false);

        if(client != null){
            client.close();
        }

        client = null;
    }

    public static int getBytes(byte[] retBuf, int len1, int len2)
    {
        return 0;
    }
}
