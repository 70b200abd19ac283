// Stand-in for Windows' Crypt32 as JNA sees it: the two DPAPI calls that
// RDPHandler makes, in C convention, so that JNA can call stubs/dpapi.c on Linux.
package com.sun.jna.platform.win32;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt.CRYPTPROTECT_PROMPTSTRUCT;
import com.sun.jna.platform.win32.WinCrypt.DATA_BLOB;
import com.sun.jna.ptr.PointerByReference;

public interface Crypt32 extends Library
{
	boolean CryptProtectData(DATA_BLOB pDataIn, String szDataDescr, DATA_BLOB pOptionalEntropy, Pointer pvReserved, CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, int dwFlags, DATA_BLOB pDataOut);

	boolean CryptUnprotectData(DATA_BLOB pDataIn, PointerByReference ppszDataDescr, DATA_BLOB pOptionalEntropy, Pointer pvReserved, CRYPTPROTECT_PROMPTSTRUCT pPromptStruct, int dwFlags, DATA_BLOB pDataOut);
}
