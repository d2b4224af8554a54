/*
 * Presents a native encrypted data file as an InputStream. The constructor checks that the file
 * exists and opens a native handle. Each read asks NativeLoader for up to the requested number of
 * bytes and treats a null or empty reply as end of stream. close releases the handle and zeroes
 * it, reset closes and reopens to read from the start, and finalize closes as a last resort.
 */
package com.cylavel.base.loader.bundle;

import com.cylavel.base.loader.NativeLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedDatafileInputStream extends InputStream 
{
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public EncryptedDatafileInputStream(File encryptedFile) throws IOException
	{
		if ( !encryptedFile.exists() || !encryptedFile.isFile() )
			throw new FileNotFoundException(encryptedFile.getCanonicalPath());
		
		this.encryptedFile = encryptedFile;
		openStream();
	}
	
	private void openStream() throws IOException
	{
		encryptedFileHandle = NativeLoader.openDataFile(encryptedFile.getCanonicalPath());
		// Rejecting handles below 1 keeps 0 free as the closed marker that close tests.
		if ( encryptedFileHandle < 1 )
			throw new FileNotFoundException(encryptedFile.getCanonicalPath());
	}

	@Override
	public int read() throws IOException
	{
		byte[] buffer = NativeLoader.getNextDataFileBytes(encryptedFileHandle, 1);
		if ( buffer == null || buffer.length == 0 ) return -1;
		// The mask maps the byte to 0..255, so 0xFF returns 255 and not -1, which callers would
		// take as end of stream.
		return buffer[0] & 0xFF;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException
	{
		if ( buffer.length == 0 ) return 0;
		byte[] bufferNative = NativeLoader.getNextDataFileBytes(encryptedFileHandle, buffer.length);
		if ( bufferNative == null || bufferNative.length == 0 ) return -1;
		System.arraycopy(bufferNative, 0, buffer, 0, bufferNative.length);
		// A short reply counts as a partial read: 3 bytes back for a 10 byte buffer returns 3.
		return bufferNative.length;
	}

	@Override
	public int read(byte[] buffer, int off, int len) throws IOException
	{
		// An off + len past the buffer end fails before any native call. A len of 0 or below then
		// returns 0 without reading.
		if ( buffer.length < off + len ) throw new IOException("buffer too small");
		if ( len < 1 ) return 0;
		final byte[] bufferNative = NativeLoader.getNextDataFileBytes(encryptedFileHandle, len);
		if ( bufferNative == null || bufferNative.length == 0 ) return -1;
		System.arraycopy(bufferNative, 0, buffer, off, bufferNative.length);
		return bufferNative.length;
	}

	@Override
	public void close() throws IOException
	{
		// The > 0 test makes close repeatable, so finalize after an explicit close does nothing.
		if ( encryptedFileHandle > 0 )
		{
			NativeLoader.closeDataFile(encryptedFileHandle);
			encryptedFileHandle = 0;
		}
	}
	
	@Override
	public synchronized void reset() throws IOException
	{
		// Reopening the handle puts the read position back at the start of the file, so no mark is
		// needed.
		close();
		openStream();
	}
	
	@Override
	public String toString()
	{
		try {
			return "EncryptedFile: " + encryptedFile.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return super.toString();
	}
	
	/**
	 * 0 means no handle is open.
	 */
	private int encryptedFileHandle = 0;
	private File encryptedFile;
}
