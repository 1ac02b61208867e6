/*
 * Reaches the Play services advertising-ID client only through reflection, so nothing here imports
 * that library. getAdvertisingId and isAdTrackingEnabled each load a fresh info object through
 * loadAdvertisingInfo and call one no-argument getter on it. Both turn any failure into null. The
 * other helpers wrap class loading, constructor calls and static field reads in the same
 * reflective style.
 */
package com.lorredex.push;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class AdvertisingIdProvider {

	/**
	 * Calls the static getAdvertisingIdInfo(Context) with a null receiver. The type array must
	 * match the declared parameters for getMethod to find it. Exceptions are left for the callers
	 * to catch.
	 */
	private static Object loadAdvertisingInfo(Context context) throws Exception{
		Class[] argsTypes = new Class[]{
				Context.class
		};
		Object[] argValues = new Object[]{
				context
		};
		return invokeMethodOnClass(Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient"),
				"getAdvertisingIdInfo", null, argsTypes, argValues);
	}

	/**
	 * If the class is absent, Class.forName throws, and the catch of Throwable turns that into
	 * null.
	 */
	static String getAdvertisingId(Context context) {
		try {
			Object adInfo = loadAdvertisingInfo(context);
			return (String) invokeMethod(adInfo, "getId");
		} catch (Throwable th) {
			return null;
		}
	}

	static Boolean isAdTrackingEnabled(Context context) {
		try {
			Object adInfo = loadAdvertisingInfo(context);
			Boolean isLimitTracking = (Boolean) invokeMethod(adInfo, "isLimitAdTrackingEnabled");
			if (isLimitTracking == null) {
				return null;
			}
			// Inverts the flag: a limit of true means tracking is off, so false is returned. A
			// null flag is returned as null rather than being unboxed.
			return !isLimitTracking;
		} catch (Throwable th) {
			return null;
		}
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (Throwable th) {
			return null;
		}
	}

	/**
	 * Yields null for a missing class, for no public constructor matching parameterTypes, or when
	 * the constructor itself throws.
	 */
	public static Object createInstance(String className, Class[] parameterTypes, Object... args) {
		try {
			return Class.forName(className).getConstructor(parameterTypes).newInstance(args);
		} catch (Throwable th) {
			return null;
		}
	}

	/**
	 * Passes null parameter types, so only a public no-argument method is looked up. The search
	 * runs on thisObject's runtime class, so thisObject must be non-null.
	 */
	static Object invokeMethod(Object thisObject, String methodName, Object... args) throws Exception {
		return invokeMethodOnClass(thisObject.getClass(), methodName, thisObject, null, args);
	}

	private static Object invokeMethodOnClass(Class cls, String methodName, Object thisObject, Class[] parameterTypes, Object... args) throws Exception {
		Method method = cls.getMethod(methodName, parameterTypes);
		if (method == null) {
			return null;
		}
		return method.invoke(thisObject, args);
	}

	/**
	 * field.get(null) reads the field statically. A class that cannot be loaded gives null, while
	 * a missing field makes getField throw to the caller.
	 */
	public static Object readField(String className, String fieldName) throws Exception {
		Class cls = loadClass(className);
		if (cls == null) {
			return null;
		}
		Field field = cls.getField(fieldName);
		if (field == null) {
			return null;
		}
		return field.get(null);
	}
}
