/*
 * Holds one socket connection to the IM server for the whole process. initIM stores the address
 * and identity, and connect() opens the socket on a worker thread, starts a writing and a reading
 * thread on it, and sends a registration packet. Incoming packets become IMMessages, which are
 * delivered to every registered IOnMessageReceiver. An error leads to reConnect() 3000 ms later on
 * the main thread. reConnect() closes the old socket, builds new threads and connects again.
 * release() tears everything down and leaves fresh, unstarted threads for a later connect().
 */
package com.aldemex.imservice;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.aldemex.imservice.utils.L;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IMManager {
    private final long RECONNECT_DELAY = 3000;
    private static IMManager mInstance;
    private String mIP;
    private int mPort;
    private Socket mSocket;
    private String mUserId;
    private String mAppId;
    private WritingThread mWritingThread;
    private ReadingThread mReadingThread;
    /**
     * The handler is bound to the main looper, so the delayed reconnect runs on the main thread
     * while the blocking socket work stays in connect()'s own thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private final L l = new L(IMManager.class);
    /**
     * This flag is set while a connection attempt is in flight, so repeated connect() calls don't
     * start a second attempt. It is volatile because the worker thread clears it while other
     * threads read it.
     */
    private volatile boolean mConnecting;
    private CopyOnWriteArrayList<IOnMessageReceiver> mListener;

    private ReadingThread.PacketReceivedListener packetReceivedListener = new ReadingThread.PacketReceivedListener() {
        @Override
        public void onReceive(Packet packet) {
            l.e("[IMServer]onReceive:" + packet.getReceiveData());
            IMMessage msg = new IMMessage(packet.getReceiveData());
            try {
                l.e("==JsonToMessage===>" + msg.toString());
                // The copy-on-write list is iterated over a snapshot, so a dead receiver can be
                // removed mid-delivery without a ConcurrentModificationException.
                for (IOnMessageReceiver listener : mListener) {
                    try {
                        listener.onReceive(msg);
                    } catch (RemoteException e) { // 客户端进程已死，移除它，其余照常收到
                        e.printStackTrace();
                        mListener.remove(listener);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(Exception e) {
            // onError runs inside connect()'s catch, before its finally clears mConnecting.
            // Because the post is delayed by RECONNECT_DELAY (3000 ms), the flag is already clear
            // when reConnect() calls connect(). An unreachable server therefore gets a retry about
            // every 3 s until release() drops pending callbacks.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reConnect();
                }
            }, RECONNECT_DELAY);
        }
    };

    /**
     * The writer and the reader are handed the same listener.
     */
    private IMManager() {
        mListener = new CopyOnWriteArrayList<>();
        mWritingThread = new WritingThread();
        mWritingThread.setListener(packetReceivedListener);
        mReadingThread = new ReadingThread();
        mReadingThread.setListener(packetReceivedListener);
    }

    /**
     * This is a lazy singleton: the second null check inside the lock stops two racing first
     * callers from each building an instance.
     */
    public static IMManager getInstance() {
        if (mInstance == null) {
            synchronized (IMManager.class) {
                if (mInstance == null) {
                    mInstance = new IMManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * This only stores settings; nothing connects until connect(), and new values apply to the
     * next socket opened.
     */
    public void initIM(String ip, int port, String appId, String userId) {
        mIP = ip;
        mPort = port;
        mAppId = appId;
        mUserId = userId;
    }

    /**
     * 连接服务器
     */
    public void connect() {
        // The call is skipped while an attempt is running, or when a socket exists and reports
        // connected.
        if (!mConnecting && (mSocket == null || !mSocket.isConnected())) {
            l.e("[IMServer]connect:" + mIP + ":" + mPort);
            mConnecting = true;
            // The socket is opened off the calling thread because the Socket constructor blocks,
            // and Android forbids network work on the main thread, where reConnect() calls this.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSocket = new Socket(mIP, mPort);
                        mWritingThread.setSocket(mSocket);
                        mWritingThread.start();
                        mReadingThread.setSocket(mSocket);
                        mReadingThread.start();
                        // Registration is the first packet handed to the writer, right after both
                        // threads start.
                        register();
                    } catch (IOException e) {
                        e.printStackTrace();
                        packetReceivedListener.onError(e);
                    } finally {
                        mConnecting = false;
                    }
                }
            }).start();
        }
    }

    /**
     * socket 注册
     */
    public void register() {
        // The registration JSON uses the appID and userID from initIM, fixed userName and userIcon
        // values, and messageType "socketRegister".
        JSONObject object = new JSONObject();
        try {
            object.put("appID", mAppId);
            object.put("userID", mUserId);
            object.put("userName", "testUser");
            object.put("userIcon", "test.png");
            object.put("messageType", "socketRegister");
            Packet packet = new Packet();
            packet.setData(object.toString());
            sendMessage(packet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送心跳
     */
    public void myTimer() {
        // The heartbeat packet carries only messageType "heartBit".
        JSONObject object = new JSONObject();
        try {
            object.put("messageType", "heartBit");
            Packet packet = new Packet();
            packet.setData(object.toString());
            sendMessage(packet);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reConnect() {
        l.e("[IMServer]reConnect:" + mIP + ":" + mPort);
        if (mSocket != null) { // 断开的旧连接仍是 isConnected()，先关掉它，旧的读写线程随之退出
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        mWritingThread.interrupt();
        // Replacements are built because connect() calls start() on whichever instances are
        // current, and the old ones have already been started.
        mWritingThread = new WritingThread();
        mWritingThread.setListener(packetReceivedListener);
        mReadingThread = new ReadingThread();
        mReadingThread.setListener(packetReceivedListener);
        connect();
    }

    public void release() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSocket = null;
        }
        // Dropping pending callbacks keeps a delayed reconnect from reopening the connection after
        // release.
        mHandler.removeCallbacksAndMessages(null);
        // Receivers must be added again after a release.
        mListener.clear();
        if (mWritingThread != null) {
            mWritingThread.release();
            mWritingThread.interrupt();
        }
        mWritingThread = new WritingThread();
        mWritingThread.setListener(packetReceivedListener);
        mReadingThread = new ReadingThread();
        mReadingThread.setListener(packetReceivedListener);
    }

    public void addOnMessageReceiveListener(IOnMessageReceiver listener) {
        mListener.add(listener);
    }

    public void sendMessage(Packet packet) {
        l.e("[IMServer]sendMessage:" + packet.getData());
        // The packet goes to whichever writer is current, so packets sent after reConnect() or
        // release() reach the new instance.
        mWritingThread.addPacket(packet);
    }
}
