/*
 * Checks that start() copies the running JVM's java.version and os.name properties into
 * JavaVersion and OSName.
 */
package com.tordaria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PluginTestTest
{
	@Test
	void startReadsJavaAndOs()
	{
		PluginTest applet = new PluginTest();
		applet.start();
		assertEquals(System.getProperty("java.version"), applet.JavaVersion);
		assertEquals(System.getProperty("os.name"), applet.OSName);
	}
}
