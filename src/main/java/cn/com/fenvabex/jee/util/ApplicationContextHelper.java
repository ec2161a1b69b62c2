/*
 * Adds bean definitions read from XML resources into a Spring context that is already running.
 */
package cn.com.fenvabex.jee.util;

import java.io.IOException;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

public class ApplicationContextHelper {

	public static void main(String[] args) {
	}
	
	
	/**
	 * The context must be a ConfigurableApplicationContext whose bean factory is a
	 * BeanDefinitionRegistry, or the casts throw ClassCastException; cfgPath is resolved through
	 * getResources, so one call can load every resource it matches.
	 */
	public static void loadCfg2ExistContext(ApplicationContext parentCtx,String cfgPath) throws IOException
	{
		ConfigurableApplicationContext ctx = (ConfigurableApplicationContext) parentCtx;
		XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader((BeanDefinitionRegistry) ctx.getBeanFactory());
		// The context serves as both resource loader and entity resolver, so imports and entity
		// references inside the XML are resolved through that same context.
		beanDefinitionReader.setResourceLoader(ctx);  
		beanDefinitionReader.setEntityResolver(new ResourceEntityResolver(ctx));  
		beanDefinitionReader.loadBeanDefinitions(ctx.getResources(cfgPath));
	}
}
