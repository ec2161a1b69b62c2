/*
 * Holds the display, editing, upload, image and validation settings of one entity field as a
 * mutable bean, with defaults for a plain, editable, visible field. It can be filled from an
 * alternating name/value array through Spring's BeanWrapperImpl, which calls the setters by
 * property name. toAnnotation turns the current values into a runtime FieldMeta instance with
 * Javassist, so code that reads FieldMeta can treat a configured bean like an annotated field.
 * SortableField calls toAnnotation when it is built from a bean.
 */
package cn.com.fenvabex.jee.entity;

import cn.com.fenvabex.jee.entity.annotation.FieldMeta;
import cn.com.fenvabex.jee.format.NullFormatter;
import cn.com.fenvabex.jee.util.JavassitClassPoolFactory;

import java.lang.reflect.Field;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.ClassFile;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.LongMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.format.Formatter;

/**
 * Fields are package-visible and keep their initializer defaults until a setter or the array
 * constructor changes them; those defaults are what an untouched bean's annotation reports.
 */
public class FieldMetaBean {
	

	String label = "";	

	boolean id = false;

	boolean required = false;
	
	boolean editable = true;
	
	boolean summary = true;
	
	boolean visible = true;
	
	String description = "";
	
	boolean tip = true;
	
	/**
	 * Defaults to NullFormatter; toAnnotation stores only this class's name in the annotation, so
	 * the class must be loadable through this class's loader when format() is read.
	 */
	Class<? extends Formatter<Object>> format = NullFormatter.class;	
	
	/**
	 * Sort key that FieldSortHelper compares only when both fields carry meta; smaller values come
	 * first unless the helper is descending.
	 */
	int order = 0;
	
	boolean sortable = false;
	
	boolean i18n = false;
	
	String msgLabelKey = "";
	
	String msgDescriptKey = "";	
	
	boolean dictionary = false;
	
	boolean text = false;
	
	boolean richText = false;
	
	boolean bigRichText = false;
	
	boolean file = false;
	
	int fileMaxCount = 4;
	
	long fileMaxSize = 4000000;
	
	String fileAcceptExtensions = "*";
	
	boolean date = false;
	
	boolean time = false;
	
	boolean datetime = false;	
	
	boolean password = false;
	
	boolean passwordCheckStrength = false;
	
	boolean image = false;	
	
	boolean enableCutImage = false;
	
	String cutImagePreviewZooms = "1";	
	
	boolean forceImageSize = false;
	
	int imageWidth = 300;
	
	int imageHeight = 300;	
	
	boolean enableImageWatermark = false;
	
	String imageWatermakContent = "watermark@mail.example";	
	
	/**
	 * group is copied into FieldMeta and read back by SortableField.getGroup, which also falls
	 * back to "default" when there is no meta, so an untouched bean and a missing meta give the
	 * same group.
	 */
	String group = "default";
	
	String cssClass = "";
	
	boolean autoComplete = false;
	
	boolean remoteValidation = false;
	
	/**
	 * The remaining fields use wrapper types or start as null, so an unset value can be told apart
	 * from zero or false; among them, the String ones left null are the ones toAnnotation skips.
	 */
	Integer sizeMax;
	
	Integer sizeMin;
	
	Boolean email;	
	
	Long max;
	
	Long min;
	
	String pattern;
	
	String patternMessage;
	
	Boolean url;
	
	String urlProtocol;	
	
	/**
	 * Keeps every field initializer's default; the array constructor runs it first.
	 */
	public FieldMetaBean(){		
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isId() {
		return id;
	}

	public void setId(boolean id) {
		this.id = id;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isSummary() {
		return summary;
	}

	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTip() {
		return tip;
	}

	public void setTip(boolean tip) {
		this.tip = tip;
	}

	public Class<? extends Formatter<Object>> getFormat() {
		return format;
	}

	public void setFormat(Class<? extends Formatter<Object>> format) {
		this.format = format;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public boolean isI18n() {
		return i18n;
	}

	public void setI18n(boolean i18n) {
		this.i18n = i18n;
	}

	public String getMsgLabelKey() {
		return msgLabelKey;
	}

	public void setMsgLabelKey(String msgLabelKey) {
		this.msgLabelKey = msgLabelKey;
	}

	public String getMsgDescriptKey() {
		return msgDescriptKey;
	}

	public void setMsgDescriptKey(String msgDescriptKey) {
		this.msgDescriptKey = msgDescriptKey;
	}

	public boolean isDictionary() {
		return dictionary;
	}

	public void setDictionary(boolean dictionary) {
		this.dictionary = dictionary;
	}

	public boolean isText() {
		return text;
	}

	public void setText(boolean text) {
		this.text = text;
	}

	public boolean isRichText() {
		return richText;
	}

	public void setRichText(boolean richText) {
		this.richText = richText;
	}

	public boolean isBigRichText() {
		return bigRichText;
	}

	public void setBigRichText(boolean bigRichText) {
		this.bigRichText = bigRichText;
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}

	public int getFileMaxCount() {
		return fileMaxCount;
	}

	public void setFileMaxCount(int fileMaxCount) {
		this.fileMaxCount = fileMaxCount;
	}

	public long getFileMaxSize() {
		return fileMaxSize;
	}

	public void setFileMaxSize(long fileMaxSize) {
		this.fileMaxSize = fileMaxSize;
	}

	public String getFileAcceptExtensions() {
		return fileAcceptExtensions;
	}

	public void setFileAcceptExtensions(String fileAcceptExtensions) {
		this.fileAcceptExtensions = fileAcceptExtensions;
	}

	public boolean isTime() {
		return time;
	}

	public void setTime(boolean time) {
		this.time = time;
	}

	public boolean isDatetime() {
		return datetime;
	}

	public void setDatetime(boolean datetime) {
		this.datetime = datetime;
	}

	public boolean isPassword() {
		return password;
	}

	public void setPassword(boolean password) {
		this.password = password;
	}

	public boolean isPasswordCheckStrength() {
		return passwordCheckStrength;
	}

	public void setPasswordCheckStrength(boolean passwordCheckStrength) {
		this.passwordCheckStrength = passwordCheckStrength;
	}

	public boolean isImage() {
		return image;
	}

	public void setImage(boolean image) {
		this.image = image;
	}

	public boolean isEnableCutImage() {
		return enableCutImage;
	}

	public void setEnableCutImage(boolean enableCutImage) {
		this.enableCutImage = enableCutImage;
	}

	public String getCutImagePreviewZooms() {
		return cutImagePreviewZooms;
	}

	public void setCutImagePreviewZooms(String cutImagePreviewZooms) {
		this.cutImagePreviewZooms = cutImagePreviewZooms;
	}

	public boolean isForceImageSize() {
		return forceImageSize;
	}

	public void setForceImageSize(boolean forceImageSize) {
		this.forceImageSize = forceImageSize;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public boolean isEnableImageWatermark() {
		return enableImageWatermark;
	}

	public void setEnableImageWatermark(boolean enableImageWatermark) {
		this.enableImageWatermark = enableImageWatermark;
	}

	public String getImageWatermakContent() {
		return imageWatermakContent;
	}

	public void setImageWatermakContent(String imageWatermakContent) {
		this.imageWatermakContent = imageWatermakContent;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCssClass() {
		return cssClass;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public boolean isAutoComplete() {
		return autoComplete;
	}

	public void setAutoComplete(boolean autoComplete) {
		this.autoComplete = autoComplete;
	}

	

	public boolean isRemoteValidation() {
		return remoteValidation;
	}

	public void setRemoteValidation(boolean remoteValidation) {
		this.remoteValidation = remoteValidation;
	}

	public Integer getSizeMax() {
		return sizeMax;
	}

	public void setSizeMax(Integer sizeMax) {
		this.sizeMax = sizeMax;
	}

	public Integer getSizeMin() {
		return sizeMin;
	}

	public void setSizeMin(Integer sizeMin) {
		this.sizeMin = sizeMin;
	}

	public Boolean getEmail() {
		return email;
	}

	public void setEmail(Boolean email) {
		this.email = email;
	}

	public Long getMax() {
		return max;
	}

	public void setMax(Long max) {
		this.max = max;
	}

	public Long getMin() {
		return min;
	}

	public void setMin(Long min) {
		this.min = min;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getPatternMessage() {
		return patternMessage;
	}

	public void setPatternMessage(String patternMessage) {
		this.patternMessage = patternMessage;
	}

	public Boolean getUrl() {
		return url;
	}

	public void setUrl(Boolean url) {
		this.url = url;
	}

	public String getUrlProtocol() {
		return urlProtocol;
	}

	public void setUrlProtocol(String urlProtocol) {
		this.urlProtocol = urlProtocol;
	}

	public boolean isDate() {
		return date;
	}

	public void setDate(boolean date) {
		this.date = date;
	}

	/**
	 * Takes alternating property names and values, e.g. {"file", true, "image", true}: i=0 sets
	 * file, i=2 sets image, and every other field keeps its default. A null or odd-length array,
	 * such as {"file"}, changes nothing. A non-String name makes the cast throw, and a name with
	 * no setter makes Spring throw; either exception escapes the constructor.
	 */
	public FieldMetaBean(Object[] cfgs) {
		this();
		if (cfgs != null && (cfgs.length % 2) == 0) {
			// The wrapper calls this bean's setters by property name and converts values where
			// Spring's default editors allow, so a "true" string also works for a boolean.
			BeanWrapperImpl wrapper = new BeanWrapperImpl(this);
			for (int i = 0; i < cfgs.length; i += 2) {
				String name = (String)cfgs[i];
				Object value = cfgs[i+1];
				// Pairs are applied in order, so a later pair with the same name overwrites an
				// earlier one.
				wrapper.setPropertyValue(name, value);
			}
		}
	}
	
	// Builds a FieldMeta annotation instance from this bean's fields; returns null on failure
	public FieldMeta toAnnotation(){
		// Stays null if any step below throws, because the catch block only swallows the
		// exception.
		FieldMeta meta = null;
		try {
			// The FieldMeta CtClass must be found in this pool; if getCtClass cannot find it, it
			// throws and the method returns null.
			ClassPool cp = JavassitClassPoolFactory.getDefault();
			CtClass ctClass = cp
					.getCtClass("cn.com.fenvabex.jee.entity.annotation.FieldMeta");			
			ClassFile classFile = ctClass.getClassFile();
			// Member values are created against this class file's constant pool, the same pool the
			// Annotation is built on.
			Annotation annotation = new Annotation(classFile.getConstPool(),
					ctClass);
			// Every declared field but a null String becomes a member, including any field added
			// later, so new fields need a matching FieldMeta member and a getter.
			Field[] fields = getClass().getDeclaredFields();
			
			// Values are read through the bean's getters rather than the Field objects, so
			// whatever a getter returns is what lands in the annotation.
			BeanWrapperImpl wrapper = new BeanWrapperImpl(this);
			
			for (Field field:fields){
				// A String left null (pattern, patternMessage, urlProtocol) is no member of FieldMeta,
				// and a null must not reach the constant pool, so it is left out.
				if (field.getType() == String.class && wrapper.getPropertyValue(field.getName()) == null)
					continue;
				// createMemberValue picks the MemberValue kind from the field's type, looked up in
				// the same pool. boolean gives BooleanMemberValue, String gives StringMemberValue,
				// long gives LongMemberValue, int gives IntegerMemberValue, and Class gives
				// ClassMemberValue.
				MemberValue memberValue = Annotation.createMemberValue(classFile.getConstPool(),
						cp.getCtClass(field.getType().getName()));
				// The getter returns boxed values, and the casts unbox them into the setters. For
				// a Class, only the name is kept, e.g. NullFormatter's fully qualified name for
				// the default format.
				if (memberValue instanceof BooleanMemberValue) {
					((BooleanMemberValue) memberValue).setValue((Boolean)wrapper.getPropertyValue(field.getName()));
				} else if (memberValue instanceof StringMemberValue) {
					((StringMemberValue) memberValue).setValue((String)wrapper.getPropertyValue(field.getName()));
				} else if (memberValue instanceof LongMemberValue) {
					((LongMemberValue) memberValue).setValue((Long)wrapper.getPropertyValue(field.getName()));
				} else if (memberValue instanceof IntegerMemberValue) {
					((IntegerMemberValue) memberValue).setValue((Integer)wrapper.getPropertyValue(field.getName()));
				} else if (memberValue instanceof ClassMemberValue) {					
					((ClassMemberValue) memberValue).setValue(((Class<?>)wrapper.getPropertyValue(field.getName())).getName());
				}
				// Each member is keyed by the Java field name, so it must equal the FieldMeta
				// member name exactly; for example, field sortable feeds FieldMeta.sortable().
				annotation.addMemberValue(field.getName(), memberValue);
				
			}
			
			
			// Produces a proxy implementing FieldMeta, loaded through this class's loader, whose
			// methods answer from the members added above.
			meta = (FieldMeta) annotation.toAnnotationType(
					getClass().getClassLoader(), cp);
		}catch(Exception e){
			
		}
		
		// Each call builds a new Annotation, so setter calls made afterwards do not change an
		// instance already returned.
		return meta;		
	}
	
	/**
	 * Builds two beans that differ only in file and prints file and image from each annotation,
	 * true|true and then false|true, each followed by the format class.
	 */
	public static void main(String[] args) throws Exception {
		FieldMetaBean  b = new FieldMetaBean(new Object[]{"file",true,"image",true});
		FieldMeta m = b.toAnnotation();
		System.out.println(m.file()+"|"+m.image()+"|"+m.format());
		
		FieldMetaBean  b1 = new FieldMetaBean(new Object[]{"file",false,"image",true});
		m = b1.toAnnotation();
		System.out.println(m.file()+"|"+m.image()+"|"+m.format());
	}
}
