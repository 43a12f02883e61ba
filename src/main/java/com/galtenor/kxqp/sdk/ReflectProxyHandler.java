/*
 * Base proxy handler that keeps a target and runs each call reflectively on whatever receiver
 * invoke is given. The underlying exception is rethrown without wrapping.
 */
package com.galtenor.kxqp.sdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * reflect handler for Proxy
 *
 */

class ReflectProxyHandler implements InvocationHandler {

    public final Object target;

    public ReflectProxyHandler(Object target) {
        this.target = target;
    }

    // invokes the method on the given receiver (subclasses pass target)
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            try {
                return method.invoke(proxy, args);
            } catch (InvocationTargetException e) {
                // Rethrows the cause so the outer catch sends the original exception out.
                throw e.getTargetException();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Erasure lets a checked Throwable pass without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

}
