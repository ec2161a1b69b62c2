/*
 * Collects SortableField descriptions of a class and its superclasses by walking from the class
 * upward until Object. Each level contributes its declared fields first, then the bean properties
 * that Spring's BeanUtils reports for it. A shared name set keeps the first entry found for each
 * name, so subclass entries win over superclass ones. getFieldsByMeta keeps only members annotated
 * with FieldMeta, while getFields keeps every declared field and readable property.
 */
package cn.com.fenvabex.jee.entity;

import cn.com.fenvabex.jee.entity.annotation.FieldMeta;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanUtils;

public class EntityUtils {

	/**
	 * A null class gives an empty list.
	 */
	public static List<SortableField> getFieldsByMeta(Class<?> clazz) {
		List<SortableField> results = new ArrayList<SortableField>();
		if (clazz != null) {
			Set<String> names = new HashSet<String>();
			getFieldsByMeta(results, names, clazz);
		}
		return results;
	}

	/**
	 * Appends to results and names in place. Callers must pass the same list and set through the
	 * whole recursion so that names stay unique.
	 */
	public static void getFieldsByMeta(List<SortableField> results,
			Set<String> names, Class<?> clazz) {
		if (clazz == null || Object.class.equals(clazz))
			return;
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			// A name already taken, whether by a subclass or by an earlier property, is skipped
			// even if this member also carries FieldMeta.
			if (!names.contains(field.getName())) {
				FieldMeta meta = field.getAnnotation(FieldMeta.class);
				if (meta != null) {
					results.add(new SortableField(field, meta));
					names.add(field.getName());
				}
			}
		}
		// For properties with no annotated field, the annotation is read from the getter.
		// Properties with no getter are never included.
		PropertyDescriptor[] descs = BeanUtils.getPropertyDescriptors(clazz);
		for (PropertyDescriptor desc : descs) {
			if (!names.contains(desc.getName())) {
				Method method = desc.getReadMethod();
				if (method != null) {
					FieldMeta meta = method.getAnnotation(FieldMeta.class);
					if (meta != null) {
						results.add(new SortableField(desc.getName(),
								desc.getPropertyType(), meta));
						names.add(desc.getName());
					}
				}
			}
		}
		// Recursing after both loops means everything at this level is named before any superclass
		// member can claim the same name.
		getFieldsByMeta(results, names, clazz.getSuperclass());
	}

	public static List<SortableField> getFields(Class<?> clazz) {
		List<SortableField> results = new ArrayList<SortableField>();
		Set<String> names = new HashSet<String>();
		getFields(results, names, clazz);
		return results;
	}

	/**
	 * Static and private fields are included, since getDeclaredFields is not filtered. Properties
	 * are added only when they have a read method.
	 */
	private static void getFields(List<SortableField> results,
			Set<String> names, Class<?> clazz) {
		if (clazz == null || Object.class.equals(clazz))
			return;
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if(!names.contains(field.getName())){
				results.add(new SortableField(field));
				names.add(field.getName());
			}
			
		}
		PropertyDescriptor[] descs = BeanUtils.getPropertyDescriptors(clazz);
		for (PropertyDescriptor desc : descs) {
			if (!names.contains(desc.getName())) {
				Method method = desc.getReadMethod();
				if (method != null) {
					// The null is cast to FieldMeta to pick the three-argument SortableField
					// constructor that takes a meta.
					results.add(new SortableField(desc.getName(),
							desc.getPropertyType(), (FieldMeta) null));
					names.add(desc.getName());
				}
			}
		}
		getFields(results, names, clazz.getSuperclass());
	}
}
