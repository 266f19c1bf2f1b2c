// Stand-in for the IDE's bean copy helper.
package com.intellij.util.xmlb;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

public class XmlSerializerUtil {
    /**
     * Copies every read-write bean property of from into to.
     */
    public static <T> void copyBean(T from, T to) {
        try {
            // Only getter and setter pairs are copied; public fields, which the IDE's copy also
            // covers, are skipped.
            for (PropertyDescriptor property : Introspector.getBeanInfo(from.getClass()).getPropertyDescriptors()) {
                if (property.getReadMethod() != null && property.getWriteMethod() != null) {
                    property.getWriteMethod().invoke(to, property.getReadMethod().invoke(from));
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }
}
