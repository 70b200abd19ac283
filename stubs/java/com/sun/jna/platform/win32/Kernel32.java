// Stand-in for Windows' kernel32 as JNA sees it: the last error that the
// Crypt32 stand-in set, and freeing the memory that it handed out.
package com.sun.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface Kernel32
{
	Kernel32 INSTANCE = new Kernel32()
	{
		public int GetLastError()
		{
			return Native.getLastError();
		}

		public Pointer LocalFree(Pointer hMem)
		{
			Native.free(Pointer.nativeValue(hMem));
			return null;
		}
	};

	int GetLastError();

	Pointer LocalFree(Pointer hMem);
}
