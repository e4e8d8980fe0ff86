/*
 * Value object pairing a channel number with a DeviceEventType; it is serializable and two events
 * are equal when both fields match.
 */
package com.galdazo.stella.bio.driver.events;

import java.io.Serializable;

public class DeviceEvent implements Serializable {

    public int channel;
    public DeviceEventType type;

    public DeviceEvent(int channel, DeviceEventType type) {
        this.channel = channel;
        this.type = type;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceEvent that = (DeviceEvent) o;

        if (channel != that.channel) return false;
        return type == that.type;

    }

    /**
     * The channel seeds the hash and a null type adds 0. Both fields are public and mutable, so
     * changing one after the event is put in a hash-based collection leaves it stored under a
     * stale hash.
     */
    @Override
    public int hashCode() {
        int result = channel;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeviceEvent{");
        sb.append("channel=").append(channel);
        sb.append(", type=").append(type);
        sb.append('}');
        return sb.toString();
    }
}
