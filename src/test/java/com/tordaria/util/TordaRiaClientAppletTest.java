/*
 * Tests runRDP end to end. windowsApplet inits the applet under a faked Windows os.name, and
 * runRDP encrypts the password keyed on domain*user. The test then reads myTordaRia.rdp back from
 * the temp directory and checks its settings, decrypting the stored password blob through
 * RDPHandler.
 */
package com.tordaria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.LastErrorException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TordaRiaClientAppletTest
{
	static final String APP_PATH = "C:\\Program Files\\Office\\excel.exe";

	// init as the page's Windows host does
	private static TordaRiaClientApplet windowsApplet()
	{
		String osName = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		TordaRiaClientApplet applet = new TordaRiaClientApplet();
		applet.init();
		// init runs while os.name is faked, and restoring it right after keeps the fake from
		// reaching other tests.
		System.setProperty("os.name", osName);
		return applet;
	}

	private static String runRDP(TordaRiaClientApplet applet, String server, String gateway) throws Exception
	{
		// The key is domain, then '*', then user, the same order AppletPage builds from its
		// arguments.
		String password = new TripleDESImpl("CORP*alice", "CORP*alice").encrypt("s3cret");
		// The path goes in URL-encoded, and the checks below expect it decoded back to APP_PATH,
		// with its folder as the working directory.
		return applet.runRDP("alice", "CORP", password, "Excel", URLEncoder.encode(APP_PATH, "UTF-8"), server, gateway);
	}

	private static String rdpFile() throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "myTordaRia.rdp")));
	}

	@Test
	void runRDPWritesTheRdpFileAndLaunchesMstsc() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured to look for "ExitValue: 0", and the finally block restores System.out
		// even if runRDP throws.
		System.setOut(new PrintStream(printed, true));
		String result;
		try
		{
			result = runRDP(windowsApplet(), "rds.corp.example", "gw.corp.example");
		}
		finally
		{
			System.setOut(out);
		}
		assertEquals("The program(Excel) is launched successfully.", result);
		assertTrue(printed.toString().contains("ExitValue: 0"), printed.toString());
		String rdp = rdpFile();
		assertTrue(rdp.contains("full address:s:rds.corp.example\r\n"));
		assertTrue(rdp.contains("alternate shell:s:" + APP_PATH + "\r\n"));
		assertTrue(rdp.contains("shell working directory:s:C:\\Program Files\\Office"));
		assertTrue(rdp.contains("username:s:alice\r\n"));
		assertTrue(rdp.contains("domain:s:CORP\r\n"));
		assertTrue(rdp.contains("gatewayusagemethod:i:2\r\n"));
		// The password is stored as uppercase hex, and RDPHandler is built with nulls because only
		// decrypt is used.
		Matcher password = Pattern.compile("password 51:b:([0-9A-F]+)\r\n").matcher(rdp);
		assertTrue(password.find());
		assertEquals("s3cret", new RDPHandler(null, null, null, null, null, null, null).decrypt(password.group(1)));

		// With an empty gateway, no gatewayusagemethod line is written.
		runRDP(windowsApplet(), "rds.corp.example", "");
		assertFalse(rdpFile().contains("gatewayusagemethod"));
	}

	@Test
	void errorsAreReturned() throws Exception
	{
		TordaRiaClientApplet applet = new TordaRiaClientApplet();
		applet.init();
		// This applet is inited under the real os.name, so runRDP refuses it.
		assertTrue(runRDP(applet, "rds.corp.example", "").startsWith("Your Operating System is not supported"));
		// A CRLF in the server name would add a second full address line, so runRDP returns this
		// message instead.
		assertEquals("Line breaks are not allowed in RDP settings.", runRDP(windowsApplet(), "rds\r\nfull address:s:evil", ""));
		// Bytes that were never protected make decrypt throw with a nonzero last error.
		LastErrorException ex = assertThrows(LastErrorException.class, () -> new RDPHandler(null, null, null, null, null, null, null).decrypt("00112233"));
		assertNotEquals(0, ex.getErrorCode());
	}
}
