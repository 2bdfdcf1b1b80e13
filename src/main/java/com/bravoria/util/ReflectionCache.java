/*
 * Memoizes reflective method lookups in a static map, so repeated calls skip getDeclaredMethod.
 */
package com.bravoria.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ReflectionCache
{
    private static final Map<String, Class<?>> classCache =
            new HashMap<String, Class<?>>();

    private static final Map<String, Constructor<?>> constructorCache =
            new HashMap<String, Constructor<?>>();

    private static final Map<String, Method> methodCache =
            new HashMap<String, Method>();

    private static final Map<String, Field> fieldCache =
            new HashMap<String, Field>();

    public static Method getCachedMethod(Class<?> clazz, String methodName,
                                         Class<?>... parameterTypes)
            throws NoSuchMethodException
    {
        // The key joins the class name, method name and parameter types, for example
        // android.app.KeyguardManager#isKeyguardLocked#[] for no parameters, so overloads get
        // separate entries.
        final String methodKey = clazz.getName() + "#" + methodName + "#" + Arrays
                .deepToString(parameterTypes);
        Method method = methodCache.get(methodKey);
        if (null == method)
        {
            // Only methods declared by clazz itself are found, not inherited ones. A failed lookup
            // throws before put, so nothing is cached and the next call tries again.
            method = clazz.getDeclaredMethod(methodName, parameterTypes);
            methodCache.put(methodKey, method);
        }

        return method;
    }
}
