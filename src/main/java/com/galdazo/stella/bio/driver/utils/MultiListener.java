/*
 * Fans each call on one dynamic proxy of a listener interface out to all registered listeners.
 * Without a Handler the listeners are invoked synchronously; with one, each listener gets its own
 * posted Runnable on that Handler's thread.
 */
package com.galdazo.stella.bio.driver.utils;

import android.os.Handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class MultiListener<T> {
    private List<T> listeners = new ArrayList<T>();
    private T proxy;

    public MultiListener(final Handler handler, Class inf) {
        proxy = (T) Proxy.newProxyInstance(inf.getClassLoader(), new Class[]{inf}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws IllegalAccessException, InvocationTargetException {

                // The list is read by index without a lock, and each listener is captured in a
                // final local for its Runnable.
                for (int i = 0; i < listeners.size(); i++) {
                    final T l = listeners.get(i);
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Exceptions in posted calls are only printed, and every
                                    // listener has its own Runnable, so one failing listener does
                                    // not stop the others.
                                    method.invoke(l, args);
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // Here a listener's exception propagates and skips the listeners after it.
                        method.invoke(l, args);
                    }
                }
                return null;
            }
        });
    }

    public MultiListener(Class inf) {
        this(null, inf);
    }

    public T call() {
        return proxy;
    }

    public void register(T l) {
        listeners.add(l);
    }

    public void unregister(T l) {
        // Removes only the first equal listener.
        listeners.remove(l);
    }
}
