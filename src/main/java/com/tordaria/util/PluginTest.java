/*
 * Applet that, on each start, reads the JVM vendor, vendor URL and version and the OS name,
 * architecture and version into public fields.
 */
package com.tordaria.util;

import java.applet.Applet;

public class PluginTest extends Applet {

	private static final long serialVersionUID = 2011111716811L;
	
	public String OSName, JavaVendor, JavaURL, JavaVersion, OSArch, OSVersion; 
    public void start() {  
        JavaVendor = System.getProperty("java.vendor");
        JavaURL = System.getProperty("java.vendor.url");
        JavaVersion = System.getProperty("java.version");
        OSArch = System.getProperty("os.arch");
        OSName = System.getProperty("os.name");
        OSVersion = System.getProperty("os.version");
        // Only the Java version, OS version and OS name are printed.
        System.out.println("PluginTest found Java version: " +JavaVersion + ", OS Version:" +OSVersion+", OS Name: " + OSName);
    }
}
