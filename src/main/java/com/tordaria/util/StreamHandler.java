/*
 * Reads an input stream on its own thread until the stream ends, printing each line as type>line,
 * and on a read error prints the error message and stops instead of throwing.
 */
package com.tordaria.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// prints each line of a launched program's stream, its type in front
class StreamHandler extends Thread
{
	private InputStream is;
	private String type;

	StreamHandler(InputStream is, String type)
	{
		this.is = is;
		this.type = type;
	}

	public void run()
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null)
			{
				System.out.println(type + ">" + line);
			}
		}
		catch (IOException ex)
		{
			System.out.println("Error: " + ex.getMessage());
		}
	}
}
