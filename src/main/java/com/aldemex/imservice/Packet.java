/*
 * Frames string messages for a socket stream and carries them between processes as a Parcelable.
 * An outgoing frame is the two tag bytes 'L' 'K', a four-byte big-endian length and the UTF-8
 * body. receiveDataFromServer reads the same layout back into mReceiveData. mData holds the text
 * to send and mReceiveData the last text received, and both travel through a Parcel in that order.
 */
package com.aldemex.imservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldemex.imservice.utils.L;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class Packet implements Parcelable {
    private String mData;
    private String mReceiveData;
    private final L l = new L(Packet.class);
    /**
     * Size of the length field that follows the two tag bytes.
     */
    private final int headerLength = 4;
    private final  String charsets="UTF8";


    /**
     * createFromParcel reads the two strings in the order writeToParcel writes them; changing one
     * order without the other would swap data and receiveData.
     */
    public static final Parcelable.Creator<Packet> CREATOR = new Creator<Packet>() {
        public Packet[] newArray(int size) {

            return new Packet[size];
        }

        @Override
        public Packet createFromParcel(Parcel source) {
            return new Packet(source.readString(), source.readString());
        }


    };

    public Packet() {

    }

    public Packet(String data, String receiveData) {
        super();
        mData = data;
        mReceiveData = receiveData;
    }

    public String getData() {
        return mData;
    }

    public String getReceiveData() {
        return mReceiveData;
    }

    public void setData(String data) {
        this.mData = data;
    }


    /**
     * Big-endian split, most significant byte first: 300 gives {0, 0, 1, 44}.
     */
    public   static byte[] intToByteArray(int a) {
        byte[] ary = new byte[4];

        ary[0]=(byte)((a>>24)&0xFF);
        ary[1]=(byte)((a>>16)&0xFF);
        ary[2]=(byte)((a>>8)&0xFF);
        ary[3]=(byte)(a&0xFF);

        return ary;
    }

    private int bytesToInt(byte[] ary, int offset) {
        int value;

        // Masks remove each byte's sign extension, so {0, 0, 1, 0x2C} gives 300; a first byte of
        // 0x80 or more gives a negative value.
        value = ((ary[offset+3] & 0xFF)
                | ((ary[offset+2] << 8) & 0xFF00)
                | ((ary[offset+1] << 16) & 0xFF0000)
                | ((ary[offset] << 24) & 0xFF000000));

        return value;
    }

    /**
     * Same big-endian layout as intToByteArray; used for the length header of outgoing frames.
     */
    private byte[] intTobyte(int values){
       int m1=values&0xFF000000;
       int m2=values&0x00FF0000;
        int m3=values&0x0000FF00;
        int m4=values&0x000000FF;
        byte[] bytes = new byte[4];
        bytes[0]=(byte)(m1>>24);
        bytes[1]=(byte)(m2>>16);
        bytes[2]=(byte)(m3>>8);
        bytes[3]=(byte)m4;
        return bytes;
    }

    private byte[] transformData() {
        if (mData != null) {
            try {
                // The length counts UTF-8 bytes, not characters: "ab" is 2, but two Chinese
                // characters are 6. For "abc" the frame is L K 0 0 0 3 a b c, nine bytes.
                byte[] body = mData.getBytes(charsets);
                int dataLength = body.length;
                byte[] header = intTobyte(dataLength);
                l.e("#####lengthValue is :" + dataLength+
                       "byte1 is :" + header[0] +" byte 2 is： " + header[1] +"byte3 is : " +header[2]+ "byte4 is : " +header[3]
                );
                return addBytes(header, body);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Returns null when mData is null or encoding fails.
        return null;
    }

    public void sendDataToServer(OutputStream out) throws IOException {
        byte[] b = transformData();
        // A null frame is not written and no error is raised.
        if (b != null) {
            try {
                out.write(b);
                l.e("========>send out put");
            } catch (IOException e) {
                e.printStackTrace();
                // Rethrown so WritingThread can requeue the packet and report the error.
                throw e;
            }
        }
    }

    public void receiveDataFromServer(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in); // readFully 读满所需字节，流结束时抛 EOFException
        try {
            // readFully blocks until both tag bytes arrive.
            byte[] tagBytes = new byte[2];
            din.readFully(tagBytes);
            l.e("################startbyte is :"+tagBytes[0]+"/"+tagBytes[1]);

            // When the tag does not match, only the two bytes are consumed and mReceiveData stays
            // unchanged.
            if (tagBytes[0] == (byte) 'L' && tagBytes[1] == (byte) 'K') {
                byte[] headerBytes = new byte[headerLength];
                din.readFully(headerBytes);

                // A negative length or a body over 4096 bytes is never read into memory.
                int dataLength = bytesToInt(headerBytes, 0);
                if (dataLength < 0 || dataLength > 4096) {
                    in.skip(dataLength); // 跳过超长的消息体，下一帧才能对齐
                    return;
                }
                l.e("################recive data length is  :"+dataLength);
                byte[] dataBytes = new byte[dataLength];
                int totalReadLength = 0;
                // read may return fewer bytes than requested, so the loop continues until the body
                // is complete; -1 before that raises EOFException.
                while (totalReadLength < dataLength) {
                    int len = in.read(dataBytes, totalReadLength, dataLength - totalReadLength);
                    if (len < 0) {
                        throw new EOFException();
                    }
                    totalReadLength += len;
                }

                mReceiveData = new String(dataBytes, "utf-8");
                l.d(mReceiveData);
            }
        } catch (Exception e) {
            l.e(e.getMessage()+"读取服务器端消息失败");
            e.printStackTrace();
            // Rethrown to the caller after logging.
            throw e;
        }
    }

    /**
     * Counts nonzero bytes anywhere in the array, not the length of a prefix.
     */
    private int availableLength(byte[] bytes) {
        int len = 0;
        for (byte b : bytes) {
            if (b != (byte) 0) {
                len++;
            }
        }
        return len;
    }

    /**
     * Output layout: tag at bytes 0–1, header at 2–5, body from byte 6.
     */
    private byte[] addBytes(byte[] head, byte[] body) {
        byte[] tag = new byte[]{(byte) 'L', (byte) 'K'};
        byte[] data = new byte[tag.length + head.length + body.length];

        System.arraycopy(tag, 0, data, 0, tag.length);
        System.arraycopy(head, 0, data, tag.length, head.length);
        System.arraycopy(body, 0, data, tag.length + head.length, body.length);
        l.d("[IMServer]sendDataToServer:" + Arrays.toString(data));
        return data;
    }

    /**
     * Returns the same value as getReceiveData.
     */
    public String receiveData() {

        return mReceiveData;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mData);
        dest.writeString(mReceiveData);
    }
}
