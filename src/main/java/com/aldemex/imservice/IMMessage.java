/*
 * Parcelable wrapper for a single string. Writing and reading the parcel both use just that
 * string, so the two sides must stay in step.
 */
package com.aldemex.imservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 跨进程传递的一条 IM 消息（JSON 字符串）
 */
public class IMMessage implements Parcelable {
    private final String mData;

    public static final Parcelable.Creator<IMMessage> CREATOR = new Creator<IMMessage>() {
        @Override
        public IMMessage createFromParcel(Parcel source) {
            // Reads the one string that writeToParcel wrote; a null string survives the round
            // trip.
            return new IMMessage(source.readString());
        }

        @Override
        public IMMessage[] newArray(int size) {
            return new IMMessage[size];
        }
    };

    public IMMessage(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }

    @Override
    public String toString() {
        return mData;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mData);
    }
}
