/*
 * Wraps one entity field for ordering and display: its name, type, optional reflected Field,
 * FieldMeta, optional FieldMetaBean and FieldConstraints. It is built either from a reflected
 * Field or from a name and type. In the bean case, meta comes from FieldMetaBean.toAnnotation, so
 * both kinds look alike to FieldSortHelper, which sorts by getMeta and getName. Equality and
 * hashing use only the name.
 */
package cn.com.fenvabex.jee.entity;

import cn.com.fenvabex.jee.entity.annotation.FieldMeta;

import java.lang.reflect.Field;

// 可排序元数据字段
public class SortableField {

	private String name;

	private Class<?> type;

	private Field field;
	
	private FieldMetaBean metaBean;

	private FieldConstraints constraints;

	/**
	 * Null after the first constructor, or when toAnnotation fails; getGroup and FieldSortHelper
	 * both handle that case.
	 */
	private FieldMeta meta;

	public SortableField(Field field) {
		this.field = field;
		constraints = new FieldConstraints(field);
		name = field.getName();
		type = field.getType();
	}

	public SortableField(Field field, FieldMeta meta) {
		this.field = field;
		constraints = new FieldConstraints(field);
		this.meta = meta;
		name = field.getName();
		type = field.getType();
	}

	/**
	 * Leaves constraints null, so hasConstraints returns false and getConstraints returns null.
	 */
	public SortableField(String name, Class<?> type, FieldMeta meta) {
		this.field = null;
		this.name = name;
		this.meta = meta;
		this.type = type;
	}
	
	/**
	 * meta comes from toAnnotation and may be null. getGroup then falls back to "default", and
	 * sorting puts the field after those with meta, by name.
	 */
	public SortableField(String name, Class<?> type, FieldMetaBean bean) {
		this.name = name;
		this.type = type;
		this.field = null;
		this.metaBean = bean;
		// Constraints come from the bean's values, not from a reflected field, since field is null
		// here.
		constraints = FieldConstraints.instanceFromFieldMetaBean(bean);
		this.meta = bean.toAnnotation();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public FieldMeta getMeta() {
		return meta;
	}

	public void setMeta(FieldMeta meta) {
		this.meta = meta;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public String getGroup() {
		return (meta != null) ? meta.group() : "default";
	}

	public FieldConstraints getConstraints() {
		return constraints;
	}

	public void setConstraints(FieldConstraints constraints) {
		this.constraints = constraints;
	}

	public boolean hasConstraints() {
		return constraints == null ? false : constraints.hasConstraints();
	}

	public FieldMetaBean getMetaBean() {
		return metaBean;
	}

	public void setMetaBean(FieldMetaBean metaBean) {
		this.metaBean = metaBean;
	}

	/**
	 * The hash uses only name, in step with equals: a null name hashes to 31, and any other name
	 * to 31 + name.hashCode().
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Instances are equal when their classes match and their names are equal or both null,
	 * whatever their type, field or meta, so a hash set keeps one entry per name.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SortableField other = (SortableField) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}
}
