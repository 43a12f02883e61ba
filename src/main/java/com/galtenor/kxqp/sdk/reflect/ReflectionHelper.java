package com.galtenor.kxqp.sdk.reflect;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class ReflectionHelper {
	public static final int sdkVersion = Build.VERSION.SDK_INT;
	
	// "ClassName#fieldName" -> Field, or null when the field does not exist
	private static final HashMap fieldCache = new HashMap();

	// Looks up a declared field on the class and then on its superclasses below Object
	private static Field findField(Class cls, String fieldName)
			throws NoSuchFieldException {
		try {
			Field field = cls.getDeclaredField(fieldName);
			return field;
		} catch (NoSuchFieldException notFound) {
			for (;;) {
				cls = cls.getSuperclass();
				if ((cls == null) || (cls.equals(Object.class))) {
					throw notFound;
				}
				try {
					Field field = cls.getDeclaredField(fieldName);
					return field;
				} catch (NoSuchFieldException ignored) {
				}
			}
		}
	}

	private static Field getCachedField(Class cls, String fieldName)
			throws NoSuchFieldException {
		Field field;
		StringBuilder str = new StringBuilder(cls.getName());
		str.append('#');
		str.append(fieldName);

		String key = str.toString();
		if (fieldCache.containsKey(key)) {
			field = (Field) fieldCache.get(key);
			if (field == null) {
				throw new NoSuchFieldException(key);
			}
			return field;
		}
		try {
			field = findField(cls, fieldName);
			field.setAccessible(true);
			fieldCache.put(key, field);
			return field;
		} catch (NoSuchFieldException notFound) {
			fieldCache.put(key, null);
			throw notFound;
		}
	}

	private static Object getFieldValue(Object target,
			String fieldName) {
		try {
			return getCachedField(target.getClass(), fieldName).get(
					target);
		} catch (IllegalAccessException accessException) {
			throw new IllegalAccessError(accessException.getMessage());
		} catch (IllegalArgumentException argumentException) {
			throw argumentException;
		} catch (NoSuchFieldException notFound) {
			notFound.printStackTrace();
		}
		return null;
	}

	public static Object getField(Object target,
			String fieldName) {
		return getFieldValue(target, fieldName);
	}

	private static boolean setFieldValue(Object target,
			String fieldName, Object value) {
		try {
			Field field = getCachedField(target.getClass(), fieldName);
			field.set(target, value);
			return true;
		} catch (IllegalAccessException accessException) {
			throw new IllegalAccessError(accessException.getMessage());
		} catch (IllegalArgumentException argumentException) {
			throw argumentException;
		} catch (NoSuchFieldException notFound) {
			notFound.printStackTrace();
		}
		return false;
	}

	public static boolean setField(Object target,
			String fieldName, Object value) {
		return setFieldValue(target, fieldName, value);
	}

	private static Object getStaticFieldValue(String className,
			String fieldName) {
		try {
			return getCachedField(Class.forName(className), fieldName)
					.get(null);
		} catch (IllegalAccessException accessException) {
			throw new IllegalAccessError(accessException.getMessage());
		} catch (IllegalArgumentException argumentException) {
			throw argumentException;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	public static Object getStaticField(String className, String fieldName) {
		return getStaticFieldValue(className, fieldName);
	}

	private static boolean setStaticFieldValue(String className,
			String fieldName, Object value) {
		try {
			getCachedField(Class.forName(className), fieldName).set(null,
					value);
			return true;
		} catch (IllegalAccessException accessException) {
			accessException.printStackTrace();
		} catch (IllegalArgumentException argumentException) {
			throw argumentException;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	public static boolean setStaticField(String className, String fieldName,
			Object value) {
		return setStaticFieldValue(className, fieldName, value);
	}

}
