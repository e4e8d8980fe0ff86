/*
 * Pairs one channel's key mode with its key codes; a new instance sends SINGLE presses with no
 * keys.
 */
package com.galdazo.stella.bio.profiles;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The keys one channel sends and how.
 */
public class ChannelConfig implements Serializable {
    public KeyMode mode = KeyMode.SINGLE;
    public ArrayList<Integer> keyCodes = new ArrayList<>();
}
