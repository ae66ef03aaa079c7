// Part of the stand-in for Oracle Service Bus' reporting API (com.bea.wli.reporting): in OSB the
// reporting types are XMLBeans-generated beans. Here their Factory.newInstance() hands out a bean
// kept in a map: setX stores X, getX reads it, addNewX makes a new bean of X's type and sets it.
// The beans are serializable, as they travel in the JMS reporting message.
package com.bea.wli.reporting;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

final class ReportingBeans implements InvocationHandler, Serializable {

    private final Map<String, Object> values = new HashMap<String, Object>();

    static <T> T newInstance(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new ReportingBeans()));
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (name.startsWith("set")) {
            values.put(name.substring(3), args[0]);
            return null;
        } else if (name.startsWith("get")) {
            return values.get(name.substring(3));
        } else if (name.startsWith("addNew")) {
            Object bean = newInstance(method.getReturnType());
            values.put(name.substring(6), bean);
            return bean;
        } else if (name.equals("equals")) {
            return proxy == args[0];
        } else if (name.equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        // Any other method, toString included, returns the map's text, while an XMLBeans bean's
        // toString gives its XML.
        return values.toString();
    }
}
