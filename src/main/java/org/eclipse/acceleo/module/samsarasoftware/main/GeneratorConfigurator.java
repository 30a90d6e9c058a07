/*
 * Declares one public mutable static int field and no other code.
 */
package org.eclipse.acceleo.module.samsarasoftware.main;

public class GeneratorConfigurator {
	public static int b;
}
