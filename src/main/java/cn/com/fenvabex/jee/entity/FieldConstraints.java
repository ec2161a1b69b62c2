/*
 * Holds up to six Bean Validation constraint annotations for one property: Max, Min, Size,
 * Pattern, Email and URL. An instance is filled in one of two ways. The Field constructor copies
 * the annotations present on a reflected field. instanceFromFieldMetaBean instead builds
 * annotation instances at run time with Javassist from the flat values of a FieldMetaBean. A null
 * field means that constraint is absent, and hasConstraints reports whether any one is set.
 */
package cn.com.fenvabex.jee.entity;

import cn.com.fenvabex.jee.util.JavassitClassPoolFactory;
import cn.com.fenvabex.jee.util.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.ClassFile;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.LongMemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.URL;
import org.springframework.util.Assert;

/**
 * Package-private, so code in this package can read and write them directly, as
 * instanceFromFieldMetaBean does.
 */
public class FieldConstraints {
	Max max;
	Min min;
	Size size;
	Pattern pattern;
	Email email;
	URL url;

	public FieldConstraints() {

	}

	/**
	 * Assert.notNull throws IllegalArgumentException for a null field. Annotations are matched by
	 * exact annotationType, and any type not among the six is ignored.
	 */
	public FieldConstraints(Field field) {
		Assert.notNull(field);
		Annotation[] annotations = field.getAnnotations();
		if (annotations != null)
			for (Annotation annotation : annotations) {
				if (annotation.annotationType().equals(Max.class)) {
					max = (Max) annotation;
				} else if (annotation.annotationType().equals(Min.class)) {
					min = (Min) annotation;
				} else if (annotation.annotationType().equals(Size.class)) {
					size = (Size) annotation;
				} else if (annotation.annotationType().equals(Pattern.class)) {
					pattern = (Pattern) annotation;
				} else if (annotation.annotationType().equals(Email.class)) {
					email = (Email) annotation;
				} else if (annotation.annotationType().equals(URL.class)) {
					url = (URL) annotation;
				}
			}

	}

	public Max getMax() {
		return max;
	}

	public void setMax(Max max) {
		this.max = max;
	}

	public Min getMin() {
		return min;
	}

	public void setMin(Min min) {
		this.min = min;
	}

	public Size getSize() {
		return size;
	}

	public void setSize(Size size) {
		this.size = size;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

	public Email getEmail() {
		return email;
	}

	public void setEmail(Email email) {
		this.email = email;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	boolean hasConstraints() {
		return max != null || size != null || min != null || email != null
				|| url != null || pattern != null;
	}

	/**
	 * A null bean gives null. Otherwise each constraint is built in its own try block, so one
	 * failure leaves only that field null. The ctClass and ctAnnotation variables are reassigned
	 * in every block before use.
	 */
	public static FieldConstraints instanceFromFieldMetaBean(FieldMetaBean bean) {
		FieldConstraints con = null;
		if (bean != null) {
			con = new FieldConstraints();
			ClassPool cp = JavassitClassPoolFactory.getDefault();
			// This class's loader is handed to toAnnotationType, which turns each Javassist
			// annotation into a runtime instance of the annotation interface.
			ClassLoader cl = FieldConstraints.class.getClassLoader();
			CtClass ctClass = null;
			javassist.bytecode.annotation.Annotation ctAnnotation = null;
			// Email and URL are added only for Boolean.TRUE; both null and false skip them.
			if (bean.getEmail() != null && bean.getEmail()) {
				try {
					ctClass = cp.getCtClass(Email.class.getName());
					ClassFile classFile = ctClass.getClassFile();
					ctAnnotation = new javassist.bytecode.annotation.Annotation(
							classFile.getConstPool(), ctClass);
					con.email = (Email) ctAnnotation
							.toAnnotationType(cl, cp);
				} catch (Exception ex) {

				}
			}
			if (bean.getUrl() != null && bean.getUrl()) {
				try {
					ctClass = cp.getCtClass(URL.class.getName());
					ClassFile classFile = ctClass.getClassFile();
					ctAnnotation = new javassist.bytecode.annotation.Annotation(
							classFile.getConstPool(), ctClass);
					// A protocol member is added only when it has text, for example "https".
					// Otherwise it is not set here.
					if (StringUtils.hasText(bean.getUrlProtocol())) {
						StringMemberValue protocol = new StringMemberValue(
								bean.getUrlProtocol(), classFile.getConstPool());
						ctAnnotation.addMemberValue("protocol", protocol);
					}
					con.url = (URL) ctAnnotation
							.toAnnotationType(cl, cp);
				} catch (Exception ex) {

				}
			}
			if (bean.getMax() != null) {
				try {
					ctClass = cp.getCtClass(Max.class.getName());
					ClassFile classFile = ctClass.getClassFile();
					ctAnnotation = new javassist.bytecode.annotation.Annotation(
							classFile.getConstPool(), ctClass);
					// Max and Min store the bean's bound as a long value member.
					LongMemberValue value = new LongMemberValue(
							bean.getMax(), classFile.getConstPool());
					ctAnnotation.addMemberValue("value", value);
					con.max = (Max) ctAnnotation
							.toAnnotationType(cl, cp);
				} catch (Exception ex) {

				}

			}
			if (bean.getMin() != null) {
				try {
					ctClass = cp.getCtClass(Min.class.getName());
					ClassFile classFile = ctClass.getClassFile();
					ctAnnotation = new javassist.bytecode.annotation.Annotation(
							classFile.getConstPool(), ctClass);
					LongMemberValue value = new LongMemberValue(
							bean.getMin(), classFile.getConstPool());
					ctAnnotation.addMemberValue("value", value);
					con.min = (Min) ctAnnotation
							.toAnnotationType(cl, cp);
				} catch (Exception ex) {

				}
			}
			// Size is added when either bound is given. The missing bound is filled in: a sizeMin
			// of 3 with no sizeMax gives min=3 and max=Integer.MAX_VALUE, and a sizeMax alone
			// gives min=0.
			if (bean.getSizeMax() != null || bean.getSizeMin() != null) {
				try {
					ctClass = cp.getCtClass(Size.class.getName());
					ClassFile classFile = ctClass.getClassFile();
					ctAnnotation = new javassist.bytecode.annotation.Annotation(
							classFile.getConstPool(), ctClass);
					int max = Integer.MAX_VALUE, min = 0;
					if (bean.getSizeMax() != null) {
						max = bean.getSizeMax();
					}
					if (bean.getSizeMin() != null) {
						min = bean.getSizeMin();
					}
					IntegerMemberValue minm = new IntegerMemberValue(
							classFile.getConstPool(), min);
					ctAnnotation.addMemberValue("min", minm);
					IntegerMemberValue maxm = new IntegerMemberValue(
							classFile.getConstPool(), max);
					ctAnnotation.addMemberValue("max", maxm);
					con.size = (Size) ctAnnotation
							.toAnnotationType(cl, cp);
				} catch (Exception ex) {

				}
			}
			// A non-null pattern becomes the regexp member, and a message member is added only
			// when patternMessage has text.
			if (bean.getPattern() != null) {
				try {
					ctClass = cp.getCtClass(Pattern.class.getName());
					ClassFile classFile = ctClass.getClassFile();
					ctAnnotation = new javassist.bytecode.annotation.Annotation(
							classFile.getConstPool(), ctClass);
					StringMemberValue regex = new StringMemberValue(
							bean.getPattern(), classFile.getConstPool());
					ctAnnotation.addMemberValue("regexp", regex);
					if (StringUtils.hasText(bean.getPatternMessage())) {
						StringMemberValue msg = new StringMemberValue(
								bean.getPatternMessage(), classFile
										.getConstPool());
						ctAnnotation.addMemberValue("message", msg);
					}
					con.pattern = (Pattern) ctAnnotation
							.toAnnotationType(cl, cp);
				} catch (Exception ex) {

				}
			}
		}
		// Exceptions in every block are swallowed, so the caller gets a possibly empty instance
		// rather than an error.
		return con;
	}
}
