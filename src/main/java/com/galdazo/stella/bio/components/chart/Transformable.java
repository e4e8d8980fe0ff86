/*
 * Lets callers read and set a series' vertical value range and request a refresh.
 */
package com.galdazo.stella.bio.components.chart;

public interface Transformable {
    float getMax();

    float getMin();

    void invalidate();

    void setMax(float f);

    void setMin(float f);
}
