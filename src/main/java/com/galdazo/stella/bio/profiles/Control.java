/*
 * Plain serializable fields for one control, with no behaviour; AppProfile keeps these in its
 * controls map by id.
 */
package com.galdazo.stella.bio.profiles;

import java.io.Serializable;

/**
 * One muscle control of an app: its id, name, default channel and icon (up, down, left, right).
 */
public class Control implements Serializable {
    public String id;
    public MultiString name;
    public int channel;
    public boolean optional;
    public String icon;
}
