package com.lc.ibps.base.core.util;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the application context, so that static callers can register and look up beans.
 */
@Component("envUtil")
public class EnvUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	/**
	 * Registers an instance of the class as a singleton named after the class, replacing the
	 * earlier one of that name. A singleton is used rather than a bean definition, because a new
	 * definition of a same-named class would keep the type resolved for the earlier one.
	 */
	public static void registerBean(Class<?> clazz) {
		DefaultListableBeanFactory factory = (DefaultListableBeanFactory) context.getAutowireCapableBeanFactory();
		String beanName = clazz.getName();
		factory.destroySingleton(beanName);
		factory.registerSingleton(beanName, factory.createBean(clazz));
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

}
