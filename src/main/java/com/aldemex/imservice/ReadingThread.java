/*
 * Runs a blocking read loop on a socket, turning each incoming frame into a Packet and passing it
 * to the listener. The socket and listener must be set before the thread starts. On an IOException
 * the loop ends, and onError is called only while the socket is still open.
 */
package com.aldemex.imservice;

import com.aldemex.imservice.utils.L;

import java.io.IOException;
import java.net.Socket;

public class ReadingThread extends Thread {
    private Socket mSocket;
    private PacketReceivedListener mListener;
    private final L l = new L(ReadingThread.class);

    public void setSocket(Socket socket) {
        mSocket = socket;
    }

    public void setListener(PacketReceivedListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        super.run();
        l.d("[IMServer]receive:=========>");
        // Each pass reads one frame; a frame with an unmatched tag still reaches onReceive, with
        // null receive data.
        while (mSocket != null && mSocket.isConnected() && !mSocket.isClosed()) {
            Packet packet = new Packet();
            try {
                l.d("[IMServer]receive:ReadingThread is waiting for receive");
                packet.receiveDataFromServer(mSocket.getInputStream());
                l.d("[IMServer]receive:" + packet.getReceiveData());
                mListener.onReceive(packet); //收到消息
            } catch (IOException e) {
                e.printStackTrace();
                l.e("[IMServer]receive:ReadingThread is error:" + e.getMessage());
                if (!mSocket.isClosed()) { // 本端关闭（release、reConnect）不是连接错误
                    mListener.onError(e);
                }
                break;
            }
        }
        l.d("[IMServer]ReadingThread:stopped");
    }

    public void resetSocket(Socket socket) {
        mSocket = socket;
        // Runs this object's run on a new Thread that reads from the new socket.
        new Thread(this).start();
    }

    public interface PacketReceivedListener {
        void onReceive(Packet packet);

        void onError(Exception e);
    }

}
