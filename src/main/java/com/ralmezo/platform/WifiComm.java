/*
 * Keeps one TCP socket to a host given as "host:port" and turns its input into a byte queue.
 * connect ends any earlier session, opens the socket with a 5-second timeout and starts a
 * ReadThread. doRead blocks on the stream and queues bytes until the stream ends, a read fails or
 * close clears the running flag. getData takes bytes off the queue one at a time, and sendData
 * writes whole buffers. All state is static, so only one session exists at a time.
 */
package com.ralmezo.platform;

import app.comm.ReadThread;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiComm
{
    private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();    // 存放数据队列
    private static Socket mSocket;
    private static OutputStream mOutputStream;
    private static AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private static Thread mThread;
    private static InputStream mInputStream;

    private static synchronized void clearBuffer()
    {
        mQueue.clear();
    }

    /**
     * Clears the flag first, then closes the streams and the socket so a read blocked in doRead
     * fails and exits before the thread is joined.
     */
    private static synchronized void close()
    {
        mIsRunning.set(false);
        closeInputStream();
        closeOutputStream();
        closeSocket();
        closeThread();
    }

    private static void closeInputStream(){
        if(mInputStream == null)
            return;

        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mInputStream = null;
    }

    private static void closeOutputStream(){
        if(mOutputStream == null)
            return;

        try {
            mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mOutputStream = null;
    }

    private static void closeSocket(){
        if(mSocket == null)
            return;

        // Each shutdown and close step has its own catch, so one failure does not skip the rest.
        try {
            mSocket.shutdownInput();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mSocket.shutdownOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
    }

    private static void closeThread(){
        mIsRunning.set(false);
        if(mThread == null)
            return;

        if(mThread.isAlive()){
            try {
                // Waits at most 3000 ms; the reference is dropped even if the thread is still
                // alive.
                mThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mThread = null;
    }

    /**
     * Any earlier session is closed first, so every attempt starts from a closed state.
     */
    private static synchronized boolean connect(String data)
    {
        close();

        if (TextUtils.isEmpty(data)) {
            return false;
        }

        // "192.168.*.*:1234"
        String[] addrList = data.split(":");
        if (addrList == null || addrList.length < 2)
            return false;

        int port = 0;

        try {
            port = Integer.parseInt(addrList[1]);
        } catch (NumberFormatException e) {
            return false;
        }

        try {
            mSocket = new Socket();

            InetSocketAddress addr = new InetSocketAddress(addrList[0],port);
            mSocket.connect(addr, 5000);

            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // close always sets mThread to null, so each successful connect starts a new reader
        // thread.
        if (mThread == null) {
            mThread = new ReadThread(2);
            mThread.start();
        }

        return true;
    }

    public static void doRead()
    {

        // The running flag is set here, so the loop runs until close() clears it or the stream
        // ends or fails.
        mIsRunning.set(true);

        byte[] temp = new byte[1024];

        while (mIsRunning.get())
        {
            try
            {
                // Blocks until data arrives; -1 means the peer closed the stream.
                int len = mInputStream.read(temp);
                if (len < 0)
                    break;

                for (int i = 0; i < len; i++)
                    mQueue.add(temp[i]);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                break;
            }
        }

        // Cleared on every exit, so a loop ended by end of stream or an error also reads as not
        // running.
        mIsRunning.set(false);
    }

    private static synchronized int getBytes(byte[] retBuf, int len1, int len2)
    {
        return 0;
    }

    /**
     * Returns 0 to 255, or 0xFFFF when the queue is empty; a stored byte of -128 becomes 128 after
     * adding 256.
     */
    private static synchronized char getData()
    {
        if (mQueue.isEmpty())
            return (char) 0xFFFF;

        int retVal = 0;

        try
        {
            retVal = (int) mQueue.poll();

            if (retVal < 0)
                retVal += 256;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return (char) 0xFFFF;
        }

        return (char) retVal;
    }

    private static synchronized boolean isConnected()
    {
        return mSocket.isConnected();
    }

    private static synchronized boolean sendData(byte[] data)
    {
        // A null or empty buffer, or a missing stream, returns false without writing. flush pushes
        // the bytes out before true is returned.
        if ((data == null) || (data.length == 0) || (mOutputStream == null))
            return false;

        try
        {
            mOutputStream.write(data);
            mOutputStream.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
