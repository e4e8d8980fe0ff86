/*
 * Callback through which EventGenerator delivers each contraction or relaxation event.
 */
package com.galdazo.stella.bio.driver.events;

public interface DeviceEventListener {
    void onEvent(DeviceEvent event);
}
