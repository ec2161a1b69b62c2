/*
 * Builds bean classes at run time with Javassist and exposes their properties by name through
 * Spring's BeanWrapperImpl. instance() names a class from a suffix, generates it on first request
 * with one field plus getter and setter per SortableField, then loads it and caches it in a shared
 * map. Later calls with the same suffix reuse the cached class and ignore the field list.
 * Instances read and write properties through getValue and setFieldValue, which go through the
 * generated accessors.
 */
package cn.com.fenvabex.jee.entity;

import cn.com.fenvabex.jee.util.JavassitClassPoolFactory;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

public class DynamicEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	private static Logger logger = LoggerFactory
			.getLogger(DynamicEntity.class);
	/**
	 * Maps each generated class name to its loaded Class. It is shared by all callers and only
	 * written inside the synchronized instance().
	 */
	private static Map<String, Class<?>> caches = new Hashtable<String, Class<?>>();
	/**
	 * Transient, so it is null after deserialization; both accessors create it lazily before use.
	 */
	private transient BeanWrapperImpl beanWrapper = null;
	public void setFieldValue(String name,Object value){
		if(beanWrapper==null){
			beanWrapper = new BeanWrapperImpl(this);
		}
		beanWrapper.setPropertyValue(name, value);
	}
	public Object getValue(String name){
		if(beanWrapper==null){
			beanWrapper = new BeanWrapperImpl(this);
		}
		return beanWrapper.getPropertyValue(name);
	}
	
	/**
	 * The class name is this class's name plus nameFlag. For example, "User" gives
	 * cn.com.fenvabex.jee.entity.DynamicEntityUser. Any failure is logged and yields null.
	 */
	public static synchronized DynamicEntity instance(List<SortableField> fields,String nameFlag) {
		try {
			String name = DynamicEntity.class.getName() + nameFlag;
			// A cached class wins over the supplied fields. A new, uncached name with null fields
			// returns null without generating anything.
			if (caches.containsKey(name)) {
				return (DynamicEntity)caches.get(name).newInstance();
			} else if (fields == null)
				return null;
			ClassPool cp = JavassitClassPoolFactory.getDefault();
			CtClass ctClass = null;
			// If the pool already knows this name, that definition is reused and no fields are
			// added. Lookup errors leave ctClass null, so a new class is generated.
			try {
				ctClass = cp.getCtClass(name);
			} catch (Exception ex) {

			}
			if (ctClass == null) {
				// generate a subclass with a getter/setter pair per field
				ctClass = cp.getAndRename(DynamicEntity.class
						.getName(), name);
				// The renamed copy is made a subclass, so generated instances can be cast to
				// DynamicEntity and keep setFieldValue and getValue.
				ctClass.setSuperclass(cp.getCtClass(DynamicEntity.class.getName()));
				
				for (SortableField f : fields) {
					String fieldName = f.getName();
					CtField field = new CtField(cp.getCtClass(f
							.getType().getName()), fieldName, ctClass);
					ctClass.addField(field);
					// Only primitive boolean gets an "is" getter; Boolean and every other type get
					// "get".
					boolean isIs = f.getType().equals(boolean.class);
					// For example, field "age" yields getAge and setAge, which are the names
					// BeanWrapperImpl looks up.
					String capitalizedName = fieldName.substring(0, 1).toUpperCase()
							+ fieldName.substring(1);
					CtMethod getter = CtNewMethod
							.getter((isIs ? "is" : "get") + capitalizedName, field);
					CtMethod setter = CtNewMethod
							.setter("set" + capitalizedName, field);
					ctClass.addMethod(getter);
					ctClass.addMethod(setter);
				}
			}
			// The class is loaded and cached before the first instance is created. Later calls
			// skip generation even if this newInstance throws.
			Class<?> clazz = cp.toClass(ctClass);
			caches.put(name, clazz);
			return (DynamicEntity)clazz.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error("create dynamicEntity fail.", ex);
		}
		return null;
	}
}
