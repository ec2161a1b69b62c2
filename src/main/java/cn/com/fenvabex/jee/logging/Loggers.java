/*
 * Holds three shared SLF4J loggers as interface constants, one each for security, performance and
 * user-action events, so callers log to fixed named categories instead of creating their own.
 */
package cn.com.fenvabex.jee.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Loggers
{
	 /**
	  * 获取默认的java安全Logger , 可用于记录安全相关的日志
	  */
	 static final public Logger security  = LoggerFactory.getLogger("javaee.security");
	 
	 /**
	  * 获取默认的java性能Logger , 可用于记录性能相关的日志
	  */
	 static final public Logger performance  = LoggerFactory.getLogger("javaee.performance");
	 
	 /**
	  * 获取默认的java用户行为Logger , 可用于记录用户行为相关的日志
	  */
	 static final public Logger useraction  = LoggerFactory.getLogger("javaee.useraction");
	 
}
