/*
 * Keeps a synchronized stack of spare objects. getPooledObject reuses the most recently returned
 * one, cleaning it and restoring useCount 1 and discarded false, or builds a new one bound to this
 * factory.
 */
package com.galdazo.stella.bio.driver.data;

import java.util.ArrayList;

public abstract class PooledObjectFactory<T extends PooledObject> {

  private final ArrayList<T> pool = new ArrayList<>(10000);

  public T getPooledObject() {
    synchronized (pool) {
      if (pool.isEmpty()) {
        T n = newInstance();
        // A new instance relies on its field initializers for useCount 1 and discarded false.
        n.factory = this;
        return n;
      }
      PooledObject obj = pool.remove(pool.size() - 1);
      obj.clean();
      obj.discarded = false;
      obj.useCount = 1;
      return (T) obj;
    }
  }

  public abstract T newInstance();

  public void returnFrame(T frame) {
    synchronized (pool) {
      // Once the pool holds 100000 objects, further returned objects are not kept.
      if (pool.size() < 100000) {
        pool.add(frame);
      }
    }
  }
}
