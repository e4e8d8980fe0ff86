/*
 * Pooled array of frames with a fixed capacity, filled with add. clear resets the count for reuse,
 * and realloc replaces the array only when the capacity changes.
 */
package com.galdazo.stella.bio.driver.data;

public class FrameBucket extends PooledObject<FrameBucket> {
  public int length = 0;
  public DataFrame[] frames;

  public FrameBucket(int size) {
    frames = new DataFrame[size];

  }

  public void add(DataFrame frame) {
    frames[length++] = frame;
  }


  public void clear() {
    length = 0;
  }


  public boolean isFull() {
    // Reports full one slot early: with size 4 it is full once length reaches 3.
    return length >= frames.length - 1;
  }


  public void realloc(int size) {
    if (frames.length != size) {
      frames = new DataFrame[size];
    }
  }

}
