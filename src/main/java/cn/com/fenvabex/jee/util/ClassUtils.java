/*
 * Adds two reflection helpers to Spring's ClassUtils: reading a field's first type argument and
 * testing whether a class is numeric.
 */
package cn.com.fenvabex.jee.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

public class ClassUtils extends org.springframework.util.ClassUtils{
	
	/**
	 * 获取范型参数类型
	 * @param f
	 * @return
	 */
	public static Class<?> getGenericClassFirstParameter(Field f) {
		// The field must be declared with type arguments, or this cast throws ClassCastException;
		// the first argument must be a plain class, so a wildcard or type variable fails the Class
		// cast.
		ParameterizedType type = (ParameterizedType)f.getGenericType();  
        return type != null ? (Class<?>)type.getActualTypeArguments()[0] : null;
	}

	public static boolean isNumberType(final Class<?> clazz) {
		// For example int.class and Long.class give true, while char.class, boolean.class and null
		// give false.
		return clazz != null && (Number.class.isAssignableFrom(clazz) || (clazz.isPrimitive() && !clazz.equals(char.class)&&!clazz.equals(boolean.class)));
	}
}
