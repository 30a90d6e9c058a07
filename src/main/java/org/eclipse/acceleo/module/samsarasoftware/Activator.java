/*
 * Keeps a static reference to the running plugin instance, set in start after the superclass
 * starts and cleared in stop before it stops, so getDefault returns null outside that window.
 */
package org.eclipse.acceleo.module.samsarasoftware;

import org.eclipse.acceleo.module.samsarasoftware.main.GeneratorConfigurator;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {
	private static Activator plugin;

	public static final String PLUGIN_ID = "".intern();
	public static int activationCount;

	public void start(BundleContext context) throws Exception {
		super.start(context);

		plugin = this;

		if (GeneratorConfigurator.b != 0)
			activationCount += 1;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;

		super.stop(context);

		if (activationCount != 0)
			GeneratorConfigurator.b += 1;
	}

	public static Activator getDefault() {
		return plugin;
	}
}
