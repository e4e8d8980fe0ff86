/*
 * The five ways a ChannelConfig turns a channel's contractions into key events; new configurations
 * default to SINGLE.
 */
package com.galdazo.stella.bio.profiles;

/**
 * How a channel's contractions become keys: SINGLE presses on contraction, HOLD holds the key while
 * contracted, REPEAT repeats it while contracted, SINGLE_INVERTED presses on relaxation,
 * REVERSIBLE presses the first key on contraction and the second on relaxation.
 */
public enum KeyMode {
    SINGLE, HOLD, REPEAT, SINGLE_INVERTED, REVERSIBLE
}
