/*
 * Privileged action that decrypts a TripleDES-encrypted password, writes an RDP connection file to
 * the temp directory and launches mstsc.exe on it. The file holds the server, the program to run
 * as shell, optional gateway settings, the user and domain, and the password re-protected with
 * Windows DPAPI. run stores a status or error message in value, which the caller reads through
 * getValue after doPrivileged returns. runExec starts the process, attaches a StreamHandler to
 * each of its output streams and waits up to 30 seconds through a Worker thread. encrypt and
 * decrypt wrap CryptProtectData and CryptUnprotectData through JNA.
 */
package com.tordaria.util;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Crypt32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.platform.win32.WinCrypt.CRYPTPROTECT_PROMPTSTRUCT;
import com.sun.jna.platform.win32.WinCrypt.DATA_BLOB;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PrivilegedAction;

class RDPHandler implements PrivilegedAction<Object>
{
	/**
	 * Fixed name, so each run overwrites the same file in the temp directory.
	 */
	final String rdpFile = "myTordaRia.rdp";
	/**
	 * value is null until run has finished; afterwards it holds the success text or an exception
	 * message.
	 */
	private String username, domain, password, prog_name, appPath, server, gateway, value;
	
	public RDPHandler(String userName, String _domain, String _password, String _prog_name, String _appPath, String _server, String _gateway)
	{
		username = userName;
		domain = _domain;
		password = _password;
		prog_name = _prog_name;
		appPath = _appPath;
		server = _server;
		gateway = _gateway;		
	}
	
	/**
	 * Failures inside the try are caught and their message becomes the result, including the
	 * RuntimeException that runExec throws.
	 */
	public Object run()
    {
		String tmp_dir = System.getProperty("java.io.tmpdir");
		// Working directory is appPath up to its last backslash, e.g. "C:\Apps\tool.exe" gives
		// "C:\Apps". A path without a backslash makes substring throw here, outside the try, so
		// the exception reaches the caller.
		String working_dir = appPath.substring(0, appPath.lastIndexOf('\\'));
		FileWriter fw = null;
		
		try
		{
			// create a TripleDES object; "domain*username" is used as both key and IV
			String strKey = domain + '*' + username;
			// TripleDESImpl stretches or cuts the key to 24 characters and the IV to 8, e.g.
			// "CORP*ann" (8 chars) is repeated three times for the key and used as is for the IV.
			TripleDESImpl des = new TripleDESImpl(strKey, strKey);
			// The password must be Base64 text produced by TripleDESImpl.encrypt with the same
			// domain and user; otherwise decrypt throws and the catch below reports it.
			String clearText = des.decrypt(password);
			                                
            File file = new File(tmp_dir, rdpFile);                
            fw = new FileWriter(file);

            fw.write("screen mode id:i:2\r\n");
            fw.write("use multimon:i:0\r\n");
            fw.write("desktopwidth:i:1024\r\n");
            fw.write("desktopheight:i:768\r\n");
            fw.write("session bpp:i:32\r\n");
            fw.write("winposstr:s:1,2,42,97,1062,721\r\n");
            fw.write("compression:i:1\r\n");
            fw.write("keyboardhook:i:2\r\n");
            fw.write("audiocapturemode:i:0\r\n");
            fw.write("videoplaybackmode:i:1\r\n");
            fw.write("connection type:i:2\r\n");
            fw.write("displayconnectionbar:i:1\r\n");
            fw.write("disable wallpaper:i:1\r\n");
            fw.write("allow font smoothing:i:1\r\n");
            fw.write("allow desktop composition:i:0\r\n");
            fw.write("disable full window drag:i:1\r\n");
            fw.write("disable menu anims:i:1\r\n");
            fw.write("disable themes:i:0\r\n");
            fw.write("disable cursor setting:i:0\r\n");
            fw.write("bitmapcachepersistenable:i:1\r\n");
            
            // lineValue rejects CR and LF, so a value cannot add extra settings lines to the
            // CRLF-separated file.
            fw.write("full address:s:" + lineValue(server) + "\r\n");
            
            fw.write("audiomode:i:0\r\n");
            fw.write("redirectprinters:i:1\r\n");
            fw.write("redirectcomports:i:0\r\n");
            fw.write("redirectsmartcards:i:1\r\n");
            fw.write("redirectclipboard:i:1\r\n");
            fw.write("redirectposdevices:i:0\r\n");
            fw.write("redirectdirectx:i:1\r\n");
            fw.write("autoreconnection enabled:i:1\r\n");
            fw.write("authentication level:i:2\r\n");
            fw.write("prompt for credentials:i:0\r\n");
            fw.write("negotiate security layer:i:1\r\n");
            fw.write("remoteapplicationmode:i:0\r\n");
           
            
            fw.write("alternate shell:s:" + lineValue(appPath) + "\r\n");
            fw.write("remoteapplicationname:s:" + lineValue(prog_name) + "\r\n");
            fw.write("shell working directory:s:" + lineValue(working_dir) + " \r\n");
            // This line is written even for an empty gateway; a null gateway makes the isEmpty
            // check below throw, which the catch turns into the result.
            fw.write("gatewayhostname:s:" + lineValue(gateway) + "\r\n");
            
            // Gateway usage settings appear only when a gateway host was given.
            if (!gateway.isEmpty())
            {
	            fw.write("gatewayusagemethod:i:2\r\n");
	            fw.write("gatewaycredentialssource:i:4\r\n");
	            fw.write("gatewayprofileusagemethod:i:1\r\n");
            }
            
            fw.write("promptcredentialonce:i:1\r\n");
            fw.write("use redirection server name:i:0\r\n");
            fw.write("username:s:" + lineValue(username) + "\r\n");
            fw.write("domain:s:" + lineValue(domain) + "\r\n");
            
            // The clear text is protected again with DPAPI for the current Windows user; encrypt
            // returns "" on failure, so the password line is then left out.
            strKey = encrypt(clearText);
            
            if (!strKey.isEmpty())               
            	fw.write("password 51:b:" + strKey + "\r\n");
                        
            // Closing here flushes the file to disk before mstsc reads it; the close in finally
            // then does nothing more.
            fw.close();
            
            // The file is removed when this JVM exits, not when mstsc ends.
            file.deleteOnExit();                               
            runExec(new String[] {"mstsc.exe", file.getPath()});            
            value = "The program(" + prog_name + ") is launched successfully.";
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
			value = ex.getMessage();
		}
		finally
		{
			try
			{
				if (fw != null)
					fw.close();
			}
			catch (IOException ignore)
			{
			}
		}
		
		return value;
    }


	
	/**
	 * With no arguments this prints usage and ends the whole JVM; run always passes two.
	 */
	public void runExec(String[] args)
    {
        // The argument is the actual system command.
        if (args.length < 1)
        {
            System.out.println("USAGE: java CryptApplet \"cmd\"");
            System.exit(1);
        }

        try
        {
            Runtime rt = Runtime.getRuntime();
            Process proc = rt.exec(args);
            
            // any error message?
            StreamHandler errorHandler = new StreamHandler(proc.getErrorStream(), "ERR");

            // any output?
            StreamHandler outputHandler = new StreamHandler(proc.getInputStream(), "OUT");
            // kick them off
            errorHandler.start();
            outputHandler.start();
            Integer exitVal = null;
            
            // waitFor runs on a separate thread so the wait below can time out.
            Worker worker = new Worker(proc);
            worker.start();

            try
            {
            	// If mstsc is still running after 30 seconds, exitValue is still null and 1 is
            	// reported; the process keeps running.
            	worker.join(30000);
            	exitVal = worker.getExitValue();
            	if (exitVal == null)
            	{
    		    	exitVal = 1;
            	}                
            }
            catch ( InterruptedException ex)
            {
            	System.out.println("Error: " + ex.getMessage());
            	worker.interrupt();
            	// The interrupt flag is restored before rethrowing; the outer catch wraps the
            	// exception.
            	Thread.currentThread().interrupt();
            	throw ex;                
            }
            
            System.out.println("ExitValue: " + exitVal.toString());
        }
        catch(Throwable t)
        {
            System.out.println(t.getMessage());                
            t.printStackTrace();                
            throw new RuntimeException(t.getMessage(), t);
        }
    }
	
	/**
	 * exitValue is set by this thread and read after join; after a timeout or an interrupt it is
	 * still null.
	 */
	private class Worker extends Thread
	{
	    private Process process;
	    private Integer exitValue;
	    Worker(Process process) 
	    {
	        this.process = process;
	    }            	    
	    public Integer getExitValue() 
	    {
	        return exitValue;
	    }	    
	    public void run() 
	    {
	        try 
	        {
	            exitValue = process.waitFor();
	        }
	        catch (InterruptedException ignore) 
	        {
	            return;
	        }
	    }
	}
	
	/**
	 * Calls go through INSTANCE, typed as the JNA platform Crypt32 interface and loaded with
	 * Unicode options.
	 */
	public interface CLibrary extends Library
	{	    
		Crypt32 INSTANCE = Native.loadLibrary("Crypt32", Crypt32.class, W32APIOptions.UNICODE_OPTIONS);
	
		boolean CryptProtectData(DATA_BLOB pDataIn, String szDataDescr, DATA_BLOB pOptionalEntropy,Pointer pvReserved, CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, int dwFlags, DATA_BLOB pDataBlob);
	
		boolean CryptUnprotectData(DATA_BLOB pDataIn, PointerByReference ppszDataDescr, DATA_BLOB pOptionalEntropy,Pointer pvReserved, CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, int dwFlags, DATA_BLOB pDataOut);
	}
	
	/**
	 * Null input is replaced with a fixed word. The text is encoded as UTF-16LE, protected with
	 * description "psw", no entropy and no UI, then each output byte is appended via
	 * UnicodeFormatter.byteToHex and the whole string uppercased. Any exception yields "".
	 */
	public String encrypt(String plain_text)
	{
		DATA_BLOB pDataIn = null;
		DATA_BLOB pDataOut = null;
		
		if (plain_text == null)			
			plain_text = "password";			
		
		try
		{
			pDataIn = new DATA_BLOB(plain_text.getBytes("UTF-16LE")); //unicode
			pDataOut = new DATA_BLOB();
			StringBuffer myBuff = new StringBuffer();
		
			// CRYPTPROTECT_UI_FORBIDDEN makes the call fail instead of showing a prompt; the
			// Windows error code is thrown and caught below.
			if (!CLibrary.INSTANCE.CryptProtectData(pDataIn, "psw", null, null, null, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, pDataOut))
			{
				throw new LastErrorException(Kernel32.INSTANCE.GetLastError());
			}
		
			byte[] bytes = pDataOut.getData(); //already a byte[], so no need to use bytesToHex
			for (int i = 0; i < bytes.length; i++)
			{
				myBuff.append(UnicodeFormatter.byteToHex(bytes[i]));
			}
			return myBuff.toString().toUpperCase();
		}		
		catch(Exception ex)
		{
			System.out.println("Could not get Unicode bytes, encryption failed.");
			return ("");
		}
		finally
		{			
			// pbData is allocated by CryptProtectData and freed here after getData has copied it
			// into the hex string.
			if (pDataOut != null)
				Kernel32.INSTANCE.LocalFree(pDataOut.pbData); //free the memory in pDataOut
		}		
	}
	
	/**
	 * Unlike encrypt, failures here are not caught: a failed unprotect throws LastErrorException
	 * to the caller.
	 */
	public String decrypt(String hex_string)
	{
		DATA_BLOB pDataIn = null;
		DATA_BLOB pDataOut = null;
		
		pDataIn = new DATA_BLOB(UnicodeFormatter.hexStringToBytes(hex_string));
		pDataOut = new DATA_BLOB();
		
		System.out.println("Input byte size:" + pDataIn.cbData);
		PointerByReference pDescription = new PointerByReference();
		
		if (!CLibrary.INSTANCE.CryptUnprotectData(pDataIn, pDescription, null, null, null, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, pDataOut))
		{
			throw new LastErrorException(Kernel32.INSTANCE.GetLastError());
		}
		System.out.println("Output byte size:" + pDataOut.cbData);
		
		// Output is UTF-16LE, two bytes per char, e.g. bytes 41 00 42 00 become 'A' (0x0041) and
		// 'B' (0x0042).
		char[] chars = new char[pDataOut.cbData/2]; 
		
		for (int i = 0; i < pDataOut.cbData; i = i + 2) //join each UTF-16LE pair, low byte first
		{
			chars[i/2] = (char) ((pDataOut.getData()[i] & 0xFF) | pDataOut.getData()[i + 1] << 8);
		}
	
		// Both buffers were allocated by CryptUnprotectData and are released only after the chars
		// have been copied.
		if (pDescription.getValue() != null)
			Kernel32.INSTANCE.LocalFree(pDescription.getValue()); //free the memory in pDescription
		
		if (pDataOut.pbData != null)
			Kernel32.INSTANCE.LocalFree(pDataOut.pbData); //free the memory in pDataOut
		
		return new String(chars);
		
	}
	
	public String getValue()
	{
		return value;
	}
	
	/**
	 * null passes through and is written as "null" by the string concatenation; CR or LF throws.
	 */
	private static String lineValue(String s)
	{
		if (s != null && (s.indexOf('\r') >= 0 || s.indexOf('\n') >= 0))
			throw new IllegalArgumentException("Line breaks are not allowed in RDP settings.");
		return s;
	}
}
