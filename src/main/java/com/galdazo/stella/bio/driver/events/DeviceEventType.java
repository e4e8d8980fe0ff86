/*
 * The two event kinds EventGenerator emits, alternating per channel.
 */
package com.galdazo.stella.bio.driver.events;

public enum DeviceEventType {
    CONTRACTED,
    RELAXED;
}
