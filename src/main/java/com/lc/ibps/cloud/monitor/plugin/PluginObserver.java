/*
 * Loads plugin jars from a plugins directory at construction, reading each jar's root plugin.json
 * for a list of class names, loading those classes through a URLClassLoader and registering each
 * as a bean through EnvUtil. A polling monitor then watches the same directory and feeds created
 * or changed files back into the same loadPlugin path. Each non-empty batch of jars gets one new
 * class loader, kept in a shared list so destroy can close them all. Most failures are logged and
 * skipped rather than thrown.
 */
package com.lc.ibps.cloud.monitor.plugin;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import jakarta.annotation.PreDestroy;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * DependsOn makes Spring create the envUtil bean first, which matters because the constructor
 * already registers plugin classes as beans through EnvUtil.
 */
@DependsOn("envUtil")
@Component
public class PluginObserver {

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String PLUGIN_DIR = "plugins";
	private static final String PLUGIN_JSON = "plugin.json";
	private static final String PLUGIN_NAME = "name";
	private static final String PLUGIN_CLASSES = "classes";

	/**
	 * Guards init so the scan and the monitor start happen only once per instance, even if init is
	 * called again.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);

	// Plugin beans may load further classes from their jars at any time, so loaders stay open
	// until this component is destroyed.
	private List<URLClassLoader> classLoaders = new CopyOnWriteArrayList<>();

	/**
	 * Loading runs from the constructor, so plugin classes are registered before this bean is
	 * fully created.
	 */
	public PluginObserver() {
		init();
	}

	protected void init() {
		if (!this.initialized.compareAndSet(false, true)) {
			return;
		}

		logger.debug("Starting to load the ibps plugin.");
		// loadPlugin must run first because it returns the directory the monitor then watches.
		startPluginMonitor(loadPlugin());
		logger.debug("Finishing of load the ibps plugin.");
	}

	/**
	 * 监听目录下文件
	 *
	 * @param pluginDirFile
	 */
	protected void startPluginMonitor(File pluginDirFile) {
		// The observer has no file filter, so any created or changed file, not only a jar, is
		// passed to loadPlugin; a file that is not a jar fails in JarFile and contributes no class
		// names.
		FileAlterationObserver observer = new FileAlterationObserver(pluginDirFile);
		observer.addListener(new FileAlterationListenerAdaptor() {
			@Override
			public void onFileCreate(File file) {
				logger.warn("Loading the ibps plugin of {}", file.getAbsolutePath());
				try {
					loadPlugin(file);
				} catch (Exception e) {
					logger.warn("Loading the ibps plugin of {} failed! cause is {}", file.getAbsolutePath(), e.getMessage());
				}
			}

			@Override
			public void onFileDelete(File file) {
				// Removal only logs; the classes and the loader from that jar stay loaded.
				logger.warn("Removing the ibps plugin of {}", file.getAbsolutePath());
			}

			@Override
			public void onFileChange(File file) {
				logger.warn("Reloading the ibps plugin of {}", file.getAbsolutePath());
				try {
					// Reload goes through loadPlugin, so a changed jar gets a fresh class loader
					// alongside the earlier one.
					reloadPlugin(file);
				} catch (Exception e) {
					logger.warn("Reloading the ibps plugin of {} failed! cause is {}", file.getAbsolutePath(), e.getMessage());
				}
			}

			@Override
			public void onDirectoryCreate(File directory) {
				super.onDirectoryCreate(directory);
			}

			@Override
			public void onDirectoryDelete(File directory) {
				super.onDirectoryDelete(directory);
			}

			@Override
			public void onDirectoryChange(File directory) {
				super.onDirectoryChange(directory);
			}
		});
		// 监控间隔
		FileAlterationMonitor fileMonitor = new FileAlterationMonitor(30000, observer);
		// The monitor polls every 30000 ms; if starting it fails, the error is logged and plugins
		// loaded at startup stay registered without being watched.
		try {
			fileMonitor.start();
		} catch (Exception e) {
			logger.warn("Starting the ibps plugin monitor failed! cause is {}", e.getMessage());
		}
	}

	private File loadPlugin() {
		File pluginDirFile = FileUtil.file(PLUGIN_DIR);
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".jar");
			}
		};
		// Collects the files whose names end in .jar; an empty result makes loadPlugin(List)
		// return at once.
		List<File> pluginJars = FileUtil.loopFiles(pluginDirFile, fileFilter);
		loadPlugin(pluginJars);
		return pluginDirFile;
	}

	protected void loadPlugin(File... pluginJars) {
		loadPlugin(Arrays.asList(pluginJars));
	}

	protected void loadPlugin(List<File> pluginJars) {
		if (BeanUtils.isEmpty(pluginJars)) {
			return;
		}
		// urls and class names are filled in parallel: for jars A and B, urls becomes [A, B] and
		// the class lists from both plugin.json files are merged into one list, all served by one
		// loader.
		URL[] urls = new URL[pluginJars.size()];
		List<String> classNames = new ArrayList<>();
		List<Class<?>> classes = new ArrayList<>();
		transferUrlsAndClassNames(pluginJars, urls, classNames);
		URLClassLoader classLoader = null;
		try {
			// The context class loader is the parent, so standard parent-first delegation applies:
			// a class name also found there resolves to the parent's copy.
			classLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
			registerClasses(classNames, classLoader, classes);
			logClasses(classes);
		} catch (Exception e) {
			logger.warn("{}", e.getMessage());
		} finally {
			// The loader is kept even when registration throws, since beans already registered may
			// still load classes through it, and destroy closes it.
			if (null != classLoader) {
				classLoaders.add(classLoader);
			}
		}
	}

	@PreDestroy
	public void destroy() {
		for (URLClassLoader classLoader : classLoaders) {
			try {
				// An IOException from one loader is ignored so the remaining loaders are still
				// closed.
				classLoader.close();
			} catch (IOException e) {
				// 暂为处理
			}
		}
	}

	/**
	 * 转换URL和类名
	 *
	 * @param pluginJars
	 * @param urls
	 * @param classNames
	 */
	private void transferUrlsAndClassNames(List<File> pluginJars, URL[] urls, List<String> classNames) {
		for (int i = 0; i < pluginJars.size(); i++) {
			File pluginJar = pluginJars.get(i);
			transferClassNames(pluginJar, classNames);
			transferUrls(urls, i, pluginJar);
		}
	}

	private void transferUrls(URL[] urls, int i, File pluginJar) {
		try {
			// If conversion fails the slot stays null, and the other jars in the batch are still
			// used.
			urls[i] = pluginJar.toURI().toURL();
		} catch (MalformedURLException e) {
			logger.warn("Plugin jar load failed! cause is {}", e.getMessage());
		}
	}

	private void transferClassNames(File pluginJar, List<String> classNames) {
		String pluginJsonString = "";
		JarFile pluginJarFile = null;
		try {
			// Any IOException here, including a missing or unreadable file, is logged and leaves
			// classNames unchanged for this jar.
			pluginJarFile = new JarFile(pluginJar);
			pluginJsonString = readPluginJsonContent(pluginJsonString, pluginJarFile);
			// A jar without a root plugin.json yields a blank string and is skipped without a
			// warning.
			if (!StringUtil.isNotBlank(pluginJsonString)) {
				return;
			}
			if (JacksonUtil.isNotJsonObject(pluginJsonString)) {
				logger.warn("The plugin data of {} is not a json object string.", pluginJarFile.getName());
				return;
			}
			Map<String, Object> pluginMap = JacksonUtil.toMap(pluginJsonString);
			// Both keys must be present, though only classes is read.
			if (!pluginMap.containsKey(PLUGIN_NAME) || !pluginMap.containsKey(PLUGIN_CLASSES)) {
				logger.warn("The plugin data of {} has not the attribue of 'name' or 'classes'.", pluginJarFile.getName());
				return;
			}
			Object classes = pluginMap.get(PLUGIN_CLASSES);
			if (classes instanceof List) {
				// Entries are added without checking their type.
				classNames.addAll((List<String>) classes);
				return;
			}
			logger.warn("The plugin data of {} has not the array attribue of 'classes'.", pluginJarFile.getName());
		} catch (IOException e) {
			// the jar file may not have been opened, so use the source file's path
			logger.warn("The plugin data of {} is not a json object string.", pluginJar.getPath());
			return;
		} finally {
			IoUtil.close(pluginJarFile);
		}
	}

	/**
	 * 读取插件json文件内容
	 *
	 * @param pluginJsonString
	 * @param pluginJarFile
	 * @return
	 * @throws IOException
	 */
	private String readPluginJsonContent(String pluginJsonString, JarFile pluginJarFile) throws IOException {
		// Only an entry named exactly plugin.json at the jar root matches; the first match is read
		// and the loop ends.
		Enumeration<JarEntry> entries = pluginJarFile.entries();
		while (entries.hasMoreElements()) {
			JarEntry jarEntry = entries.nextElement();
			String innerPath = jarEntry.getName();
			if (!PLUGIN_JSON.equals(innerPath)) {
				continue;
			}
			InputStream inputStream = pluginJarFile.getInputStream(jarEntry);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				// Lines are joined without line breaks, and the reader uses the platform default
				// charset.
				pluginJsonString += line;
			}
			break;
		}
		return pluginJsonString;
	}

	private void registerClasses(List<String> classNames, URLClassLoader classLoader, List<Class<?>> classes) {
		for (String className : classNames) {
			logger.debug("Starting ot load class[{}]", className);
			try {
				// A missing class is logged and skipped, so the others in the list are still
				// loaded and registered.
				Class<?> clazz = classLoader.loadClass(className);
				classes.add(clazz);
				EnvUtil.registerBean(clazz);
			} catch (ClassNotFoundException e) {
				logger.warn("The class[{}] is not found!", className);
			}
		}
	}

	private void logClasses(List<Class<?>> classes) {
		for (Class<?> clazz : classes) {
			// getBean runs for each class even when debug logging is off.
			Object bean = EnvUtil.getBean(clazz);
			logger.debug("The class[{}] bean is {}", clazz.getName(), bean);
		}
	}

	protected void reloadPlugin(File... pluginJars) {
		reloadPlugin(Arrays.asList(pluginJars));
	}

	/**
	 * Reloading is the same as loading: class names are read again and registered through a new
	 * loader.
	 */
	protected void reloadPlugin(List<File> pluginJars) {
		loadPlugin(pluginJars);
	}

}
