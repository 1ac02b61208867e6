package util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the JavaBeans properties of an object through its public getters.
 */
public final class BeanUtil {

    private BeanUtil() {
    }

    /**
     * @param bean            The object to read
     * @param includeReadOnly Whether properties without a setter are included
     * @param includeNulls    Whether properties whose value is null are included
     * @return The properties by name
     */
    public static Map<String, Object> getProperties(Object bean, boolean includeReadOnly, boolean includeNulls) {
        Map<String, Object> properties = new HashMap<>();
        // getMethods gives public methods only, inherited ones included.
        for (Method getter : bean.getClass().getMethods()) {
            String suffix = getterSuffix(getter);
            if (suffix == null) {
                continue;
            }
            // The setter must take exactly the getter's return type. A getter returning int with
            // only setX(Integer) counts as read-only.
            if (!includeReadOnly && !hasSetter(bean.getClass(), suffix, getter.getReturnType())) {
                continue;
            }
            Object value;
            try {
                value = getter.invoke(bean);
            } catch (Exception e) {
                // Failures of the getter itself are wrapped here too, so one throwing getter
                // aborts the whole read.
                throw new IllegalStateException("Cannot read " + getter.getName() + " of " + bean.getClass().getName(), e);
            }
            if (value == null && !includeNulls) {
                continue;
            }
            // Only the first letter is lowered, so getURL gives "uRL". A boolean with both getX
            // and isX yields "x" twice, and whichever getMethods lists last wins.
            properties.put(Character.toLowerCase(suffix.charAt(0)) + suffix.substring(1), value);
        }
        return properties;
    }

    /**
     * Gives the capitalized property name of a getter (getX, or isX for a boolean), or null for other methods.
     */
    private static String getterSuffix(Method method) {
        // Excludes static methods, methods with parameters and those declared by Object, so
        // getClass never becomes a "class" property.
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        // A method named just "get" or "is" is skipped by the length checks. The "is" form counts
        // only for primitive boolean, not Boolean.
        if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
            return name.substring(3);
        }
        if (name.startsWith("is") && name.length() > 2 && method.getReturnType() == boolean.class) {
            return name.substring(2);
        }
        return null;
    }

    private static boolean hasSetter(Class<?> type, String suffix, Class<?> valueType) {
        try {
            type.getMethod("set" + suffix, valueType);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
