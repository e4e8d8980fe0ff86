/*
 * Maps channel numbers to the key configuration each sends for one app; channels starts empty, so
 * unmapped channels have no entry.
 */
package com.galdazo.stella.bio.profiles;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The key mapping of one app (its package name, or "default"), by channel.
 */
public class CustomProfile implements Serializable {
    public String appName;
    public Map<Integer, ChannelConfig> channels = new HashMap<>();

    public CustomProfile(String appName) {
        this.appName = appName;
    }
}
