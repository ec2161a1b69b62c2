package cn.com.fenvabex.jee.entity.annotation;

import cn.com.fenvabex.jee.format.NullFormatter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.format.Formatter;

/**
 * 
 * 对字段信息注释<br>
 * 
 */
@Target(value = { ElementType.FIELD, ElementType.METHOD })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface FieldMeta {

	/**
	 * 字段的标签信息，将替代字段名称的显示<br>
	 * 
	 * @return
	 */
	String label() default "";

	/**
	 * 是否在输出摘要信息时包含该字段，默认true<br>
	 * 
	 * @return
	 */
	boolean summary() default true;

	/**
	 * 显示排序
	 * 默认是0<br>
	 * @return
	 */
	int order() default 0;
	/**
	 * 设置该字段是否可编辑，默认都为true<br>
	 * 
	 * @return
	 */
	boolean editable() default true;

	/**
	 * 是否是主键<br>
	 * 
	 * @return
	 */
	boolean id() default false;

	/**
	 * 字段是否是自动完成字段，默认false<br>
	 * 
	 * @return
	 */
	boolean autoComplete() default false;

	/**
	 * 是否必填<br>
	 * 
	 * @return
	 */
	boolean required() default false;

	/**
	 * 为字段提供自定义的格式化，需要class实现spring的Formatter<br>
	 * 
	 * @return
	 */
	Class<? extends Formatter<Object>> format() default NullFormatter.class;

	/**
	 * 
	 * 对字段的描述<br>
	 * 
	 * @return
	 */
	String description() default "";

	/**
	 * 对字段标签Label的i18n key <br>
	 * 
	 * @return
	 */
	String msgLabelKey() default "";

	/**
	 * 给字段加备注的i18n key <br>
	 * 
	 * @return
	 */
	String msgDescriptKey() default "";

	/**
	 * 是否是文本框<br>
	 * 
	 * @return
	 */
	boolean text() default false;

	/**
	 * 通过设置这个来代替默认的字段类型样式<br>
	 * 
	 * @return
	 */
	String cssClass() default "";

	/**
	 * 是否显示其时间部分，比如2016-05-05 09:43，就是精确到分钟，当为false的时候为精确到天<br>
	 * 
	 * @return
	 */
	boolean datetime() default false;

	/**
	 * 是否仅仅显示时间，比如09:43<br>
	 * 
	 * @return
	 */
	boolean time() default false;

	/**
	 * 是否在后台为该密码字段进行密码复杂度的检查<br>
	 * 
	 * @return
	 */
	boolean passwordCheckStrength() default false;

	/**
	 * 是否是密码字段<br>
	 * 
	 * @return
	 */
	boolean password() default false;

	/**
	 * 是否是图片字段<br>
	 * 
	 * @return
	 */
	boolean image() default false;

	/**
	 * 图片宽<br>
	 * 
	 * @return
	 */
	int imageWidth() default -1;

	/**
	 * 图片高<br>
	 * 
	 * @return
	 */
	int imageHeight() default -1;

	/**
	 * 是否强制重新图像大小<br>
	 * 
	 * @return
	 */
	boolean forceImageSize() default false;

	/**
	 * 是否是文件字段<br>
	 * 
	 * @return
	 */
	boolean file() default false;

	/**
	 * 文件可接受扩展<br>
	 * 
	 * @return
	 */
	String fileAcceptExtensions() default "*";

	/**
	 * 文件大小上限 单位：byte<br>
	 * 
	 * @return
	 */
	long fileMaxSize() default 4000000;

	/**
	 * 文件最多允许上传个数<br>
	 * 
	 * @return
	 */
	int fileMaxCount() default 4;

	/**
	 * 是否是远程搜索验证<br>
	 * 
	 * @return
	 */
	boolean remoteValidation() default false;

	/**
	 * 是否可以用于排序<br>
	 * 
	 * @return
	 */
	boolean sortable() default false;

	/**
	 * 是否在列表页显示该字段<br>
	 * 
	 * @return
	 */
	boolean visible() default true;

	/**
	 * 是否对该字段设置为国际化字段<br>
	 * 
	 * @return
	 */
	boolean i18n() default false;

	/**
	 * 字段分组<br>
	 * 
	 * @return
	 */
	String group() default "default";

	/**
	 * 是否有提示<br>
	 * 
	 * @return
	 */
	boolean tip() default true;

	/**
	 * 是否是富文本字段<br>
	 * 
	 * @return
	 */
	boolean richText() default false;

	/**
	 * 是否开启在插入图片事后，是否裁剪此张图片<br>
	 * 
	 * @return
	 */
	boolean enableCutImage() default false;

	/**
	 * 裁剪图片时预览的放大比例<br>
	 * 
	 * @return
	 */
	String cutImagePreviewZooms() default "1";

	/**
	 * 是否支持大段文字插入，是一种长文本<br>
	 * 
	 * @return
	 */
	boolean bigRichText() default false;

	/**
	 * 是否图片支持水印<br>
	 * 
	 * @return
	 */
	boolean enableImageWatermark() default false;

	/**
	 * 当图片支持水印的时候需要提供的水印字样<br>
	 * 
	 * @return
	 */
	String imageWatermakContent() default "watermark@mail.example";

	/**
	 * 是否是字典类型，字典类型是指在某些值上选择，能使用到这个里面的值<br>
	 * @return
	 */
	boolean dictionary() default false;
}
