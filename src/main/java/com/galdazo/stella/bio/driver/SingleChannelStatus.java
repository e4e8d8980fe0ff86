/*
 * Per-channel electrode status that can be sent in a Parcel or serialized. writeToParcel and the
 * Parcel constructor must keep the same order: the channel int, then one byte each for connected,
 * positiveConnected, negativeConnected and internal, where a nonzero byte reads as true.
 */
package com.galdazo.stella.bio.driver;

import android.os.Parcel;
import android.os.Parcelable;

public class SingleChannelStatus implements Parcelable, java.io.Serializable {
    public SingleChannelStatus(int channel) {
        this.channel = channel;
    }

    public int channel;
    public boolean connected;
    public boolean positiveConnected;
    public boolean negativeConnected;
    public boolean internal;

    protected SingleChannelStatus(Parcel in) {
        channel = in.readInt();
        connected = in.readByte() != 0;
        positiveConnected = in.readByte() != 0;
        negativeConnected = in.readByte() != 0;
        internal = in.readByte() != 0;
    }

    @Override
    public String toString() {
        return "ChannelStatus{" +
                "channel=" + channel +
                ", connected=" + connected +
                ", positiveConnected=" + positiveConnected +
                ", negativeConnected=" + negativeConnected +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(channel);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeByte((byte) (positiveConnected ? 1 : 0));
        dest.writeByte((byte) (negativeConnected ? 1 : 0));
        dest.writeByte((byte) (internal ? 1 : 0));
    }

    public static final Creator<SingleChannelStatus> CREATOR = new Creator<SingleChannelStatus>() {
        @Override
        public SingleChannelStatus createFromParcel(Parcel in) {
            return new SingleChannelStatus(in);
        }

        @Override
        public SingleChannelStatus[] newArray(int size) {
            return new SingleChannelStatus[size];
        }
    };

    /**
     * Only channel, positiveConnected and negativeConnected take part, so two statuses for channel
     * 2 that differ only in connected or internal are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SingleChannelStatus status = (SingleChannelStatus) o;

        if (channel != status.channel) return false;
        if (positiveConnected != status.positiveConnected) return false;
        if (negativeConnected != status.negativeConnected) return false;

        return true;
    }

    /**
     * Uses the same three fields as equals; for channel 2 with positive true and negative false:
     * 2, then 31*2+1 = 63, then 31*63+0 = 1953.
     */
    @Override
    public int hashCode() {
        int result = channel;
        result = 31 * result + (positiveConnected ? 1 : 0);
        result = 31 * result + (negativeConnected ? 1 : 0);
        return result;
    }
}
