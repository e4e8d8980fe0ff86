package com.galdazo.stella.bio.driver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * The statuses of all channels on a connected device.
 */
public class ChannelsStatus implements Parcelable {

    /** The maximum number of sensing channels that can be connected. */
    public static final int MAX_CHANNELS = 8;

    /** Defines how the status object is constructed from a parcel. */
    public static final Creator<ChannelsStatus> CREATOR = new Creator() {

        // The raw Creator makes the overridden methods return Object. These typed helpers do the
        // work.
        public ChannelsStatus fromParcel(Parcel parcel) {
            return new ChannelsStatus(parcel);
        }

        public ChannelsStatus[] newArrayOf(int size) {
            return new ChannelsStatus[size];
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

    };

    /** Additional information about the sensing cable connected to the device. */
    public CableType cableType;

    /** The statuses of each sensing channel. */
    public final SingleChannelStatus[] channels;

    /**
     * The constructor.
     */
    public ChannelsStatus() {
        // Always eight slots, whatever the cable type.
        channels = new SingleChannelStatus[MAX_CHANNELS];

        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SingleChannelStatus(i);
            // cableType is still null here, so every channel starts as not internal; the decoder
            // sets it again once the cable type is known.
            channels[i].internal = isChannelInternal(i);
        }
    }

    /**
     * Constructor used to construct an object from a {@link Parcel}.
     *
     * @param parcel
     *         the parcel to use to construct the object
     */
    protected ChannelsStatus(Parcel parcel) {
        // Read order must match writeToParcel: the channel array first, then the cable type name.
        channels = parcel.createTypedArray(SingleChannelStatus.CREATOR);
        // valueOf throws if the string is not a CableType constant name.
        cableType = CableType.valueOf(parcel.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ChannelsStatus that = (ChannelsStatus) o;

        return Arrays.equals(channels, that.channels) &&
                cableType == that.cableType;
    }

    /**
     * Returns the status of a channel.
     *
     * @param index
     *         the ID number of the channel to look up
     *
     * @return the status of the channel
     */
    public SingleChannelStatus get(int index) {
        // index must be 0 to 7. Otherwise the array access throws.
        return channels[index];
    }

    @Override
    public int hashCode() {
        // A cable type not yet set counts as 0.
        return 31 * (cableType != null ? cableType.getTypeId() : 0) + Arrays.hashCode(channels);
    }

    /**
     * Returns {@code true} if the sensing channel is on the device (as opposed to on the cable.)
     *
     * @param channelId
     *         the ID number of the sensing channel
     *
     * @return {@code true} if the sensing channel is on the device
     */
    public boolean isChannelInternal(int channelId) {
        // With no cable type, every channel counts as external. With CABLE_5_1, only channel 4 is
        // internal.
        if (cableType != null) {
            for (int id : cableType.internalChannels) {
                if (id == channelId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns {@code true} if any sensing channels on the device are connected.
     *
     * @return {@code true} if any sensing channels on the device are connected
     */
    public boolean isConnected() {
        // Return if at least one channel is connected
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].connected) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the status to a parcel.
     *
     * @param parcel
     *         the parcel to use to transmit the object
     * @param i
     *         the parcelable flag
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedArray(channels, i);
        // cableType must be non-null here because name() is called on it.
        parcel.writeString(cableType.name());
    }

}
