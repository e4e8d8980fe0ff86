/*
 * Fans each call made on one dynamic proxy of a listener interface out to every registered target.
 * A target with a Handler gets the call posted to it; a target without one is invoked directly.
 * Posted calls are wrapped in Task objects drawn from and returned to a shared pool. A
 * PooledObject first argument is cloned once per target and discarded once after the loop.
 */
package com.galdazo.stella.bio.driver.utils;

import android.os.Handler;

import com.galdazo.stella.bio.driver.data.PooledObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MultiHandlerListener<T> {

    private LinkedList<Task> taskPool = new LinkedList<Task>();
    private T proxy;
    private List<Registration> registrations = new ArrayList<Registration>();

    public MultiHandlerListener(Class inf) {

        //noinspection unchecked
        proxy = (T) Proxy.newProxyInstance(inf.getClassLoader(), new Class[]{inf}, new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) throws IllegalAccessException, InvocationTargetException {
                // The lock is the proxy itself, so concurrent broadcasts run one at a time;
                // register and unregister do not take it.
                synchronized (proxy) {
                    for (int i = 0; i < registrations.size(); i++) {
                        // clone runs once per registration before the branch is chosen, so three
                        // targets mean three clones and one discard after the loop.
                        if (args[0] instanceof PooledObject) {
                            PooledObject obj = (PooledObject) args[0];
                            obj.clone();
                        }

                        Registration reg = registrations.get(i);
                        if (reg.handler != null) {
                            // A Handler whose looper thread has ended would never run the task, so
                            // nothing is posted to it.
                            if (reg.handler.getLooper().getThread().isAlive()) {
                                reg.handler.post(obtainTask(method, reg.target, args));
                            } else if (args[0] instanceof PooledObject) {
                                // No task runs to discard this target's clone, so it is dropped here.
                                ((PooledObject) args[0]).discard();
                            }
                        } else {
                            // Without a Handler the target runs on the caller's thread while the
                            // lock is held, and its exception leaves the proxy call and skips the
                            // remaining targets.
                            method.invoke(reg.target, args);
                        }

                    }

                    if (args[0] instanceof PooledObject) {
                        PooledObject obj = (PooledObject) args[0];
                        obj.discard();
                    }
                    // Every proxied method returns null to its caller.
                    return null;
                }
            }
        });
    }

    /**
     * Reuses a pooled Task when one is free, overwriting all three fields; only runs that succeed
     * push their task back into the pool.
     */
    private Task obtainTask(Method method, Object target, Object[] args) {
        synchronized (taskPool) {
            if (taskPool.isEmpty()) {
                return new Task(method, target, args);
            } else {
                Task task = taskPool.removeFirst();
                task.method = method;
                task.target = target;
                task.args = args;
                return task;
            }
        }
    }

    public T call() {
        return proxy;
    }

    public void register(Handler handler, T obj) {
        registrations.add(new Registration(handler, obj));
    }

    public void unregister(T obj) {
        Registration reg = null;
        for (Registration r : registrations) {
            // Matched by identity, and only the first registration for obj is removed.
            if (r.target == obj) {
                reg = r;
                break;
            }
        }

        if (reg != null) {
            registrations.remove(reg);
        }
    }

    static class Registration<T> {

        public Registration(Handler handler, T obj) {
            this.handler = handler;
            target = obj;
        }

        Handler handler;
        T target;
    }

    /**
     * An inner class, so that run can reach the enclosing taskPool.
     */
    class Task implements Runnable {

        Method method;
        Object target;
        Object[] args;

        public Task(Method method, Object target, Object[] args) {
            this.method = method;
            this.target = target;
            this.args = args;
        }

        @Override
        public void run() {
            try {
                method.invoke(target, args);
                synchronized (taskPool) {
                    taskPool.push(this);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

}
