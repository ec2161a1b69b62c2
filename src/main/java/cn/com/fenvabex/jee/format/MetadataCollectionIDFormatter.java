/*
 * Converts between comma-separated id text and a collection or array of entities that carry only
 * their id. The constructor picks the concrete container class and finds the entity's id field.
 * Print reads that property from each element, and parse builds a new entity for each id and sets
 * it through a BeanWrapper.
 */
package cn.com.fenvabex.jee.format;

import cn.com.fenvabex.jee.entity.SortableField;
import cn.com.fenvabex.jee.entity.annotation.FieldMeta;
import cn.com.fenvabex.jee.util.ClassUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.format.Formatter;

/**
 * 从Metadata中获取collection的id字段<br>
 */
public class MetadataCollectionIDFormatter implements Formatter<Object> {
	private Class<?> collectionType, entityType;
	private SortableField idField;

	public MetadataCollectionIDFormatter(Class<?> collectType,
			Class<?> entityType) {
		// Interface types become HashSet or ArrayList when the ClassUtils check matches; otherwise
		// the given type is kept.
		if (collectType.isInterface()) {
			// 目前只是解决HashSet和ArrayList两个
			if (ClassUtils.isAssignable(collectType, HashSet.class))
				this.collectionType = HashSet.class;
			else if (ClassUtils.isAssignable(collectType, ArrayList.class))
				this.collectionType = ArrayList.class;
		}
		if (this.collectionType == null)
			this.collectionType = collectType;

		this.entityType = entityType;
		// Only fields declared on entityType itself are scanned, and the first one whose FieldMeta
		// has id() true is used. If there is none, idField stays null, so print falls back to
		// toString and parse returns null.
		Field[] fs = entityType.getDeclaredFields();
		for (Field f : fs) {
			FieldMeta meta = f.getAnnotation(FieldMeta.class);
			if (meta != null && meta.id()) {
				this.idField = new SortableField(f, meta);
				break;
			}
		}
	}

	@Override
	public String print(Object object, Locale locale) {
		String s = null;
		if (idField != null && object != null) {
			StringBuffer sb = new StringBuffer();
			if (ClassUtils.isAssignable(Collection.class, object.getClass())) {
				Collection<Object> collect = (Collection<Object>) object;
				for (Object obj : collect) {
					BeanWrapper wrapper = new BeanWrapperImpl(obj);
					// Uses idField.getName() as the bean property. Two entities with ids 3 and 7
					// print as "3,7,", with a comma after each id.
					sb.append(wrapper.getPropertyValue(idField.getName()) + ",");
				}
			} else if (object.getClass().isArray()) {
				Object obj = null;
				int len = Array.getLength(object);
				for (int i = 0; i < len; i++) {
					obj = Array.get(object, i);
					BeanWrapper wrapper = new BeanWrapperImpl(obj);
					sb.append(wrapper.getPropertyValue(idField.getName()) + ",");
				}
			}
			s = sb.toString();
		}else{
			s=object == null ? "" : object.toString();
		}
		return s;
	}

	@Override
	public Object parse(String text, Locale locale) throws ParseException {
		if (collectionType != null && idField != null && text!=null) {
			try {
				if (entityType != null) {
					if (collectionType.isArray()) {
						ArrayList results = ArrayList.class
								.newInstance();
						Class<?> et = collectionType.getComponentType();
						String[] ts = text.split(",");
						Object obj = null;
						BeanWrapper wrapper = null;
						for (String t : ts) {
							// Pieces are trimmed and empty ones are skipped, so "3, 7,," gives two
							// entities. The BeanWrapper converts each id string to the property's
							// type.
							t=t.trim();
							if(!t.equals("")){
								// This branch instantiates the array's component type rather than
								// entityType, and it returns an Object[].
								obj = et.newInstance();
								wrapper = new BeanWrapperImpl(obj);
								wrapper.setPropertyValue(idField.getName(), t);
								results.add(obj);
							}
						}
						return results.toArray();
					} else if (ClassUtils.isAssignable(Collection.class,
							collectionType)) {
						Collection collection = (Collection) collectionType
								.newInstance();
						String[] ts = text.split(",");
						Object obj = null;
						BeanWrapper wrapper = null;
						for (String t : ts) {
							t=t.trim();
							if(!t.equals("")){
								obj = this.entityType.newInstance();
								wrapper = new BeanWrapperImpl(obj);
								wrapper.setPropertyValue(idField.getName(), t);
								collection.add(obj);
							}
						}
						return collection;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return null;
	}

}
