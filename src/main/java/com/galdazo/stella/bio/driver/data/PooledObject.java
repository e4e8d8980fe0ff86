/*
 * Reference-counted pool entry: clone adds a holder to the same instance, and discard removes one,
 * returning the object to its factory at zero.
 */
package com.galdazo.stella.bio.driver.data;

public class PooledObject<T> {
  public int useCount = 1;
  public boolean discarded = false;

  public PooledObjectFactory factory;

  public void clean() {}

  @Override
  public synchronized T clone() {
    this.useCount++;
    return (T) this;
  }

  public synchronized void discard() {
    if (--useCount <= 0) {
      factory.returnFrame(this);
    }
  }
}
