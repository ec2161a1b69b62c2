/*
 * Converts between an entity and the text of its id. Print reads the property of the first
 * declared field that FieldMeta marks as id, and parse creates a new entity that holds only that
 * id.
 */
package cn.com.fenvabex.jee.format;

import cn.com.fenvabex.jee.entity.SortableField;
import cn.com.fenvabex.jee.entity.annotation.FieldMeta;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Locale;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.format.Formatter;

/**
 * 从Metadata中获取id字段<br>
 */
public class MetadataIDFormatter implements Formatter<Object> {
	private Class<?> entityType;
	private SortableField idField;

	public MetadataIDFormatter(Class<?> entityType){
		this.entityType=entityType;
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

		String s=null;
		if( idField != null && object != null){
			BeanWrapper wrapper=new BeanWrapperImpl(object);
			// The string concatenation turns a null id into the text "null".
			s=""+wrapper.getPropertyValue(idField.getName());
		}else{
			s=object == null ? "" : object.toString();
		}
		return s;
	}

	@Override
	public Object parse(String text, Locale locale) throws ParseException {
		
		 // Null or blank text, or an entity type without an id field, gives null.
		 if (idField != null && text != null&&entityType!=null&&!"".equals(text.trim())) {
			 try {
				 Object o=entityType.newInstance();
				 BeanWrapper wrapper=new BeanWrapperImpl(o);
				 wrapper.setPropertyValue(idField.getName(), text);
				 return o;
			} catch (Exception e) {
				 e.printStackTrace();
			} 
		 }
		return null;
	}

}
