/*
 * Applet entry point: init reads the temp directory, OS name and version and Java version with
 * privileges, and runRDP, which relies on OSName from init, checks for Windows, URL-decodes the
 * application path and runs RDPHandler privileged, returning its status text.
 */
package com.tordaria.util;

import java.applet.Applet;
import java.net.URLDecoder;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class TordaRiaClientApplet extends Applet
{
	private static final long serialVersionUID = 2011111716800L;
	
	public String tmp_dir, OSName, OSVersion, JavaVersion;

	public void init()
	{
		AccessController.doPrivileged(new PrivilegedAction<Object>()
		{
			public Object run()
			{				
				tmp_dir = System.getProperty("java.io.tmpdir");
				OSName = System.getProperty("os.name");
				OSVersion = System.getProperty("os.version");
				JavaVersion = System.getProperty("java.version");
				return null;
			}
		});
	}
	
    public String runRDP(final String username, final String domain, final String password, final String prog_name, String appPath, final String server, final String gateway)
    {
    	// Accepts only an OS name containing "windows" or "winnt" in any case; if init has not
    	// run, OSName is null and this throws.
    	if (!OSName.toLowerCase().contains("windows") && !OSName.toLowerCase().contains("winnt"))
    		return "Your Operating System is not supported, please use Microsoft Windows System. Your OS is "+ OSName;   
    	
		try 
		{			
			// e.g. "C%3A%5CApps%5Ctool.exe" becomes "C:\Apps\tool.exe"; a "+" becomes a space.
			appPath = URLDecoder.decode(appPath, "UTF8"); //decode the URL-encoded path
            System.out.println("prog_name:" + prog_name + ", path: " + appPath + ", OS: " + OSName );
            			
            RDPHandler rdpAction = new RDPHandler(username, domain, password, prog_name, appPath, server, gateway);
			AccessController.doPrivileged(rdpAction);
			
            // RDPHandler catches its own failures, so this may be a success or an error text; the
            // catch below covers decoding errors and anything escaping run.
            return rdpAction.getValue();
		}		
		catch(Exception ex)
		{			
			System.out.println("Error: " + ex.getMessage());
			return ex.getMessage();
		}
    }
}
