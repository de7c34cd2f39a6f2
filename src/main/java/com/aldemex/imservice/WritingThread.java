/*
 * Drains a packet queue onto a socket on its own thread and waits on its own monitor while the
 * queue is empty. addPacket enqueues a packet and wakes the thread only when runStatus is Waiting.
 * The queue is static, so every instance shares it and packets outlive any single writer.
 */
package com.aldemex.imservice;

import com.aldemex.imservice.utils.L;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

public class WritingThread extends Thread {

    private Socket mSocket;
    /**
     * Shared by all instances; a packet that failed to send is put back here for a later writer.
     */
    private static ConcurrentLinkedQueue<Packet> mPackets = new ConcurrentLinkedQueue<Packet>();
    private ReadingThread.PacketReceivedListener mListener;
    private RunStatus runStatus = RunStatus.Stopped;
    private final L l = new L(WritingThread.class);

    public void setSocket(Socket socket) {
        mSocket = socket;
    }

    public void setListener(ReadingThread.PacketReceivedListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        super.run();

        OutputStream out = null;
        try {
            out = mSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            mListener.onError(e);
            runStatus = RunStatus.Stopped;
            return;
        }

        if (out != null) {
            // Runs until the socket closes or a send fails.
            while (mSocket.isConnected() && !mSocket.isClosed()) {
                if (mPackets.size() == 0) {
                    l.d("[IMServer]writingThread:wait");
                    synchronized (this) {
                        try {
                            runStatus = RunStatus.Waiting;
                            if (mPackets.size() == 0) { // 持锁再查一次，否则会错过 addPacket 的 notify
                                wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    runStatus = RunStatus.Running;
                    Packet packet = mPackets.poll();
                    if (packet != null) {
                        try {
                            l.e("[IMServer]sendDataToServer:" + packet.getData());
                            packet.sendDataToServer(mSocket.getOutputStream());
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Requeued at the tail before the error is reported, so it is resent
                            // after any packets already queued.
                            mPackets.offer(packet);
                            mListener.onError(e);
                            break;
                        }
                    }
                }


            }

        }
        l.d("[IMServer]writingThread:stopped");
        runStatus = RunStatus.Stopped;
    }

    /**
     * Synchronized on the same monitor as the wait in run, so the notify cannot fall between the
     * thread's recheck and its wait.
     */
    public synchronized void addPacket(Packet packet) {
        mPackets.offer(packet);
        switch (runStatus) {
            case Waiting:
                notify();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the shared queue, which drops pending packets for every instance.
     */
    public void release() {
        mPackets.clear();
    }

    public enum RunStatus {
        Running,
        Stopped,
        Waiting;
    }
}
