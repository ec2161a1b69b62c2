/*
 * Converts between comma-separated text and a collection or array of simple values. The
 * constructor fixes a concrete container class, and parse instantiates it and fills it with each
 * non-blank piece converted to the element type by BeanUtils. Print joins the elements' toString
 * values.
 */
package cn.com.fenvabex.jee.format;

import cn.com.fenvabex.jee.util.BeanUtils;
import cn.com.fenvabex.jee.util.ClassUtils;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.format.Formatter;
import org.springframework.util.StringUtils;

/**
 * 对一组简单类型数据的格式化，比如List&lt;Integer&gt;,List&lt;String&gt;<br>
 * 各个数值之间通过","来区分<br>
 */
public class CollectionPrimitiveFormatter implements Formatter<Object> {
	private Class<?> collectionType;
	private Class<?> objectType;
	private static Logger logger = LoggerFactory
			.getLogger(CollectionPrimitiveFormatter.class);


	public CollectionPrimitiveFormatter(Class<?> collectionType,Class<?> objectType){
		// For an interface type, HashSet or ArrayList is substituted when the ClassUtils check
		// matches. Any other type, including an unmatched interface, is kept as given and must be
		// instantiable for parse to succeed.
		if (collectionType.isInterface()) {
			//目前只是解决HashSet和ArrayList两个
			if (ClassUtils.isAssignable(collectionType, HashSet.class))
				this.collectionType = HashSet.class;
			else if (ClassUtils.isAssignable(collectionType, ArrayList.class))
				this.collectionType = ArrayList.class;
		}
		if (this.collectionType == null)
			this.collectionType = collectionType;

		this.objectType = objectType;
	}

	@Override
	public String print(Object object, Locale locale) {
		String s = null;
		if (object != null) {
			StringBuffer sb = new StringBuffer();
			if (ClassUtils.isAssignable(Collection.class, object.getClass())) {
				Collection<Object> collect = (Collection<Object>) object;
				for (Object obj : collect) {
					// Every element, including the last, is followed by a comma, so a list of 1
					// and 2 prints as "1,2,".
					sb.append(obj.toString() + ",");
				}
			} else if (object.getClass().isArray()) {
				Object obj = null;
				int len = Array.getLength(object);
				for (int i = 0; i < len; i++) {
					obj = Array.get(object, i);
					sb.append(obj.toString() + ",");
				}
			}
			// An object that is neither a collection nor an array prints as the empty string.
			s = sb.toString();
		}else{
			s=object == null ? "" : object.toString();
		}
		return s;
	}

	@Override
	public Object parse(String text, Locale locale) throws ParseException {
		if (logger.isDebugEnabled())
			logger.debug("**** parse text to object. text is:"+text);
		if (text != null) {
			if (collectionType.isArray()) {
				Class<?> et = collectionType.getComponentType();
				// Blank pieces are skipped, so "1,,2," yields two elements. The result is an
				// Object[], not an array of the component type.
				String[] ts = text.split(",");
				List<Object> result = new ArrayList<Object>();
				for (String t : ts) {
					if (StringUtils.hasText(t))
						//不处理数字范围关系
						result.add(BeanUtils.buildSimpleValueFromString(et, t));
				}
				return result.toArray();
			} else if (ClassUtils.isAssignable(Collection.class, collectionType)) {
				try {
					Collection<Object> collection = (Collection<Object>) collectionType
							.newInstance();
					String[] ts = text.split(",");
					for (String t : ts) {
						if (StringUtils.hasText(t))
							//不处理数字范围关系
							collection.add(BeanUtils.buildSimpleValueFromString(objectType, t));
					}
					return collection;
				} catch (Exception e) {
					logger.error("parse err.",e);
				}
			}

		}

		return null;
	}

}
