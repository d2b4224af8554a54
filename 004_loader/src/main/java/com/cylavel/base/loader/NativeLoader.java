/*
 * Declares the Java side of a native library named "loader": bundle info, license notification,
 * plugin checks, encrypted data files read through an int handle, zip type detection and zip entry
 * decryption. init loads the library once. Calling a native method before a successful init leaves
 * it unbound and throws UnsatisfiedLinkError.
 */
package com.cylavel.base.loader;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InvalidObjectException;
import java.nio.BufferOverflowException;
import java.security.GeneralSecurityException;

public class NativeLoader {
	public static final String LOADER_LIBRARY_NAME = "loader";
	
	public static native byte[] getBundlesInfo();

	public static native void loadNotify(String licPath) throws FileNotFoundException, GeneralSecurityException;

	public static native boolean isUnlicensedPlugin(String pluginJarFile);
	
	public static native boolean isFileAnEncrytedDataFile(String fileName) throws FileNotFoundException;
	/**
	 * A data file is used as open, then repeated reads on the returned handle, then close.
	 * EncryptedDatafileInputStream treats a handle below 1 as a failed open.
	 */
	public static native int openDataFile(String fileName) throws FileNotFoundException;
	public static native byte[] getNextDataFileBytes(int fileHandle, int bytesCount) throws EOFException;
	public static native void closeDataFile(int fileHandle);

	public static native int getZipFileType(String fileName) throws FileNotFoundException;
	public static native void decryptZipEntry(byte[] encrypted, byte[] decrypted) throws BufferOverflowException, InvalidObjectException;
	
	public static final int ZIP_FILE_TYPE_NORMAL = 0;
	public static final int ZIP_FILE_TYPE_ENCRYPTED = 1;
	public static final int ZIP_FILE_TYPE_UNLICENSED_MODULE = 2;
	
	/**
	 * Synchronized and guarded by the flag so the library loads at most once. After a failed load
	 * the flag stays false, so a later call tries again.
	 */
	public static synchronized void init()
	{
		if ( initialized ) return;
		
			
		try {
			System.loadLibrary(LOADER_LIBRARY_NAME);
		}
		catch (UnsatisfiedLinkError e)
		{
			System.err.println("Failed to load native loader DLL. " + e.getLocalizedMessage());
			return;
		}
		initialized = true;
	}
	/**
	 * Read and written only inside the synchronized init, so the class lock guards it.
	 */
	private static boolean initialized = false;
}
