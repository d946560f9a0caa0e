/*
 * Tests that plugin jars in a classpath plugins folder become beans, both at start-up and when a
 * jar is added or replaced while the application runs. The setup compiles classes into jars with
 * differently shaped plugin.json files and then starts one context, which both tests share. Beans
 * are expected under their class names and also reachable by type through EnvUtil.
 */
package com.lc.ibps.cloud.monitor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ClassUtil;

import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.monitor.MonitorApplication;

class PluginObserverTest {

	private static File plugins;
	private static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() throws Exception {
		// the test classpath root comes first, so the start finds this folder before any other
		plugins = new File(ClassUtil.getClassPath(), "plugins");
		// Clears jars left by an earlier run, so only the jars written below exist at start.
		FileUtil.del(plugins);
		jar("a.jar", "{\"name\":\"a\",\"classes\":[\"p.A\",\"p.Missing\"]}", "A", "A1");
		// Placed in a subfolder, so p.B shows that nested folders are searched.
		jar("sub/b.jar", "{\"name\":\"b\",\"classes\":[\"p.B\"]}", "B", "B1");
		// Each of these jars is malformed in one way: no plugin.json, a JSON array, no classes
		// key, or classes given as a string.
		jar("none.jar", null, "C", "C1");
		jar("array.jar", "[\"p.D\"]", "D", "D1");
		jar("noclasses.jar", "{\"name\":\"e\"}", "E", "E1");
		jar("string.jar", "{\"name\":\"f\",\"classes\":\"p.F\"}", "F", "F1");
		// Started only after every jar is written, so the start-up load can see them.
		context = SpringApplication.run(MonitorApplication.class);
	}

	@Test
	void startLoadsListedClassesAndSkipsBadJars() {
		// C to F come from the four malformed jars.
		for (String skipped : new String[] { "p.C", "p.D", "p.E", "p.F" }) {
			assertFalse(context.containsBean(skipped), skipped);
		}
		Object a = context.getBean("p.A");
		assertEquals("A1", a.toString());
		// p.A must come from a loader other than the test's own.
		assertNotEquals(getClass().getClassLoader(), a.getClass().getClassLoader());
		assertSame(a, EnvUtil.getBean(a.getClass()));
		// p.B's class is taken from the context, because the test cannot name it directly.
		assertEquals("B1", EnvUtil.getBean(context.getBean("p.B").getClass()).toString());
	}

	@Test
	void monitorLoadsAddedJarAndReloadsChangedOne() throws Exception {
		// Written after start, so only the running monitor can pick it up.
		jar("late.jar", "{\"name\":\"late\",\"classes\":[\"p.L\"]}", "L", "L1");
		awaitBean("L1");
		// Same class and list but new text, so seeing L2 shows the changed jar was reloaded.
		jar("late.jar", "{\"name\":\"late\",\"classes\":[\"p.L\"]}", "L", "L2");
		awaitBean("L2");
		Object l = context.getBean("p.L");
		assertSame(l, EnvUtil.getBean(l.getClass()));
	}

	/**
	 * Waits past two 30-second scans of the monitor for bean p.L to give text.
	 */
	private static void awaitBean(String text) throws InterruptedException {
		// Polls once a second, at most 70 times, stopping early once p.L gives the text.
		for (int i = 0; i < 70 && !(context.containsBean("p.L") && text.equals(context.getBean("p.L").toString())); i++) {
			Thread.sleep(1000);
		}
		// A missing bean shows as null in the failure message.
		assertEquals(text, String.valueOf(context.containsBean("p.L") ? context.getBean("p.L") : null));
	}

	/**
	 * Writes a jar holding class p.{name}, whose toString gives text through a helper class that
	 * is only loaded then, and plugin.json if json is not null. The jar is moved into place whole,
	 * so that the monitor never sees half of it.
	 */
	private static void jar(String path, String json, String name, String text) throws Exception {
		File src = Files.createTempDirectory("plugin").toFile();
		// The anonymous class compiles to a separate p/{name}$1.class file.
		File java = FileUtil.writeUtf8String("package p; public class " + name
				+ " { public String toString() { return new Object() { public String toString() { return \""
				+ text + "\"; } }.toString(); } }", new File(src, "p/" + name + ".java"));
		// The exit code is not checked, so a failed compile shows up only later as a missing bean.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath());
		File tmp = new File(plugins.getParentFile(), "plugin.tmp");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(tmp.toPath()))) {
			if (json != null) {
				out.putNextEntry(new JarEntry("plugin.json"));
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			// Packs the named class and its anonymous helper.
			for (File type : FileUtil.loopFiles(new File(src, "p"), f -> f.getName().endsWith(".class"))) {
				out.putNextEntry(new JarEntry("p/" + type.getName()));
				out.write(Files.readAllBytes(type.toPath()));
			}
		}
		File target = new File(plugins, path);
		// Creates the sub folder for sub/b.jar.
		FileUtil.mkParentDirs(target);
		// REPLACE_EXISTING lets the second test overwrite late.jar.
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		FileUtil.del(src);
	}

}
