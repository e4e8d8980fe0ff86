/*
 * Serializable description of one muscle-driven app. controls is a LinkedHashMap, so iterating it
 * yields controls in the order they were put.
 */
package com.galdazo.stella.bio.profiles;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An app driven by muscles: an activity of this app when internal, else another app's package,
 * with its controls by id in display order.
 */
public class AppProfile implements Serializable {
    public String id;
    /**
     * Defaults to empty rather than null.
     */
    public String packageName = "";
    public MultiString name;
    public MultiString shortDescription = new MultiString("");
    public MultiString longDescription;
    public CalibrationType calibrationType = CalibrationType.MIN_MAX;
    public boolean internal;
    public int featured;
    public String trainingId;
    /**
     * Boxed, so it can be null when unset.
     */
    public Long exerciseIdx;
    public Map<String, Control> controls = new LinkedHashMap<>();
}
