/*
 * Boots an OSGi framework, installs the jars beside the build output plus target/classes as the
 * plug-in bundle, and checks the Activator lifecycle. Starting the bundle must make getDefault
 * return an instance whose getBundle is that bundle. Stopping it must clear getDefault to null and
 * leave the bundle RESOLVED.
 */
package org.eclipse.acceleo.module.samsarasoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class ActivatorTest {

	@Test
	public void equinoxStartsAndStopsThePlugin() throws Exception {
		// Uses the first FrameworkFactory on the classpath; storage under target/osgi is wiped on
		// first init, so bundles from an earlier run are not reinstalled.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, "target/osgi", Constants.FRAMEWORK_STORAGE_CLEAN,
						Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			// the bundles the plug-in requires, as mvn copies them beside the bundle's jar
			for (File jar : new File("target").listFiles()) {
				// The framework jar and any org.eclipse.acceleo jar are skipped, because the
				// framework is already running and the plug-in comes from target/classes below.
				if (jar.getName().endsWith(".jar") && !jar.getName().startsWith("org.eclipse.osgi.")
						&& !jar.getName().startsWith("org.eclipse.acceleo.")) {
					context.installBundle(jar.toURI().toString());
				}
			}
			// The reference: prefix installs the class directory in place rather than copying it
			// into framework storage.
			Bundle bundle = context.installBundle("reference:" + new File("target/classes").toURI());
			bundle.start();
			// Activator is loaded through the bundle's class loader and called reflectively,
			// because the test's own Activator class is a different Class with separate static
			// state.
			Method getDefault = bundle.loadClass(Activator.class.getName()).getMethod("getDefault");
			Object plugin = getDefault.invoke(null);
			assertEquals(bundle, plugin.getClass().getMethod("getBundle").invoke(plugin));
			assertEquals(Bundle.ACTIVE, bundle.getState());

			bundle.stop();
			assertNull(getDefault.invoke(null));
			assertEquals(Bundle.RESOLVED, bundle.getState());
		} finally {
			framework.stop();
			// Waits up to ten seconds for shutdown so storage is released before the next run.
			framework.waitForStop(10000);
		}
	}
}
