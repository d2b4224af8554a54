/*
 * Extends ZipFile so that entries looked up by name come back wrapped in EncryptedZipEntry.
 * Reading such an entry loads its whole raw content and takes the plain size from a value cached
 * on the entry or from the first four little endian bytes. It then passes the bytes to
 * NativeLoader.decryptZipEntry to fill a buffer of that size. The wrapper hands most entry fields
 * to the original entry, but getSize reports the plain size and caches it. Entries not obtained
 * through getEntry are streamed unchanged.
 */
package com.cylavel.base.loader.bundle;

import com.cylavel.base.loader.NativeLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.attribute.FileTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class EncryptedZipFile extends ZipFile {

	public EncryptedZipFile(File file) throws ZipException, IOException 
	{
		super(file);
	}

	/* (non-Javadoc)
	 * @see java.util.zip.ZipFile#getInputStream(java.util.zip.ZipEntry)
	 */
	@Override
	public InputStream getInputStream(ZipEntry entry) throws IOException 
	{
		// The raw stream is opened before the type check so unwrapped entries get it directly.
		InputStream encryptedStream = super.getInputStream(entry);		
		if ( !(entry instanceof EncryptedZipEntry) ) return encryptedStream;
		EncryptedZipEntry encryptedEntry = (EncryptedZipEntry)entry;
		
		// The encrypted length is the delegate's stored size. It must fit an int to size one byte
		// array, so -1 for an unknown size is rejected.
		long encryptedSize = encryptedEntry.getEncryptedSize();
		if ( encryptedSize < 0 || encryptedSize > Integer.MAX_VALUE )
			throw new IOException(String.format("Invalid size of entry '%s' in ZIP file '%s'.", encryptedEntry.getName(), getName()));
		byte[] entryBuffer = new byte[(int) encryptedSize];
		int readCount = 0;
		int totalReadCount;
		// Reads until the buffer is full or the stream ends; a full buffer asks for 0 bytes, gets
		// 0 and stops the loop. The raw stream is closed afterwards.
		try ( encryptedStream ) {
			for ( totalReadCount = 0; (readCount = encryptedStream.read(entryBuffer, totalReadCount, entryBuffer.length - totalReadCount)) > 0;
					totalReadCount += readCount ) {}
		}
		
		// A short read, say 900 of 1000 bytes, means a truncated entry and fails before any
		// partial data is decrypted.
		if ( totalReadCount != encryptedSize )
			throw new IOException(String.format("Failed to read entry '%s' from ZIP file '%s'.", encryptedEntry.getName(), getName()));
		
		int uncompressedPlainSize = 0;
		// Reuses the size cached by getSize or an earlier call, so the header is parsed at most
		// once per entry object.
		if ( encryptedEntry.getRealUncompressedSize() != null )
		{
			uncompressedPlainSize = encryptedEntry.getRealUncompressedSize();
		}
		else
		{
			if ( entryBuffer.length < 4 )
				throw new IOException(String.format("Invalid size of entry '%s' in ZIP file '%s'.", encryptedEntry.getName(), getName()));
			// For example, header bytes 0x10 0x27 0x00 0x00 read little endian give 0x2710, a
			// plain size of 10000.
			ByteBuffer sizeBuffer = ByteBuffer.wrap(entryBuffer);
			sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
			uncompressedPlainSize = sizeBuffer.getInt();
			// Only a non-negative size is cached. A negative one falls through to the check below
			// and fails.
			if ( uncompressedPlainSize >= 0 )
				encryptedEntry.setRealUncompressedSize(uncompressedPlainSize);
		}
		
		if ( uncompressedPlainSize < 0 )
			throw new IOException(String.format("Invalid size of entry '%s' in ZIP file '%s'.", encryptedEntry.getName(), getName()));
		
		// The output buffer is sized from the header, not from the encrypted length.
		// decryptZipEntry receives the whole encrypted buffer, header bytes included.
		byte[] uncompressedPlainBuffer = new byte[uncompressedPlainSize];
		
		try
		{
			// Catching Throwable also wraps BufferOverflowException, InvalidObjectException or an
			// unbound native method as an IOException that keeps the cause.
			NativeLoader.decryptZipEntry(entryBuffer, uncompressedPlainBuffer);
		}
		catch (Throwable t)
		{
			throw new IOException(String.format("Failed to decrypt entry '%s' from ZIP file '%s'.", encryptedEntry.getName(), getName()), t);
		}
		return new ByteArrayInputStream(uncompressedPlainBuffer);
	}
	
	/**
	 * Bypasses the overridden getInputStream so getSize can read the four-byte header without
	 * decrypting.
	 */
	private InputStream getRawInputStream(ZipEntry entry) throws IOException {
		return super.getInputStream(entry);
	}
	
	/* (non-Javadoc)
	 * @see java.util.zip.ZipFile#getComment()
	 */
	@Override
	public String getComment() {
		// Reports no archive comment, whatever the file holds.
		return null;
	}

	/* (non-Javadoc)
	 * @see java.util.zip.ZipFile#getEntry(java.lang.String)
	 */
	@Override
	public ZipEntry getEntry(String name) {
		ZipEntry entry = super.getEntry(name);
		if ( entry == null ) return null;
		// Each non-null lookup makes a fresh wrapper, so a cached plain size lasts only as long as
		// the caller keeps that entry object.
		return new EncryptedZipEntry(this, entry);
	}


	private class EncryptedZipEntry extends ZipEntry
	{
		private EncryptedZipFile zipFile;
		
		public EncryptedZipEntry(EncryptedZipFile zipFile, ZipEntry delegate)
		{
			// super(delegate) copies the fields once. The overrides below read and write the
			// delegate, so setter changes go there.
			super(delegate);
			this.zipFile = zipFile;
			this.delegate = delegate;
		}
		public void setRealUncompressedSize(Integer realUncompressedSize) {
			this.realUncompressedSize = realUncompressedSize;
		}
		public Integer getRealUncompressedSize() {
			return realUncompressedSize;
		}
		public long getEncryptedSize() {
			return delegate.getSize();
		}

		@Override
		public boolean equals(Object obj) {
			return delegate.equals(obj);
		}

		@Override
		public String getName() {
			return delegate.getName();
		}

		@Override
		public void setTime(long time) {
			delegate.setTime(time);
		}

		@Override
		public long getTime() {
			return delegate.getTime();
		}

		@Override
		public ZipEntry setLastModifiedTime(FileTime time) {
			return delegate.setLastModifiedTime(time);
		}

		@Override
		public FileTime getLastModifiedTime() {
			return delegate.getLastModifiedTime();
		}

		@Override
		public ZipEntry setLastAccessTime(FileTime time) {
			return delegate.setLastAccessTime(time);
		}

		@Override
		public FileTime getLastAccessTime() {
			return delegate.getLastAccessTime();
		}

		@Override
		public ZipEntry setCreationTime(FileTime time) {
			return delegate.setCreationTime(time);
		}

		@Override
		public FileTime getCreationTime() {
			return delegate.getCreationTime();
		}

		@Override
		public void setSize(long size) {
			delegate.setSize(size);
		}

		@Override
		public long getSize() {
			if (realUncompressedSize != null) return realUncompressedSize;
			
			// the first four bytes of the raw entry hold the plain size (little endian)
			InputStream encryptedStream;
			try {
				encryptedStream = zipFile.getRawInputStream(this);
			} catch (IOException e) {
				// Any failure to read the header yields 0 and not an exception, because
				// ZipEntry.getSize declares no IOException.
				return 0;
			}
			final byte[] sizeArray = new byte[4];
			int readCount;
			try (encryptedStream) {
				readCount = encryptedStream.read(sizeArray);
			} catch (IOException e) {
				return 0;
			}
			// Fewer than four bytes from one read also yields 0 and leaves the size uncached, so a
			// later call tries again.
			if ( readCount != 4 ) return 0;
			
			ByteBuffer sizeBuffer = ByteBuffer.wrap(sizeArray);
			sizeBuffer.order(ByteOrder.LITTLE_ENDIAN);
			int plainSize = sizeBuffer.getInt();
			if ( plainSize < 0 ) return 0;
			this.realUncompressedSize = plainSize;
			return realUncompressedSize;
		}

		@Override
		public long getCompressedSize() {
			return delegate.getCompressedSize();
		}

		@Override
		public void setCompressedSize(long csize) {
			delegate.setCompressedSize(csize);
		}

		@Override
		public void setCrc(long crc) {
			delegate.setCrc(crc);
		}

		@Override
		public long getCrc() {
			return delegate.getCrc();
		}

		@Override
		public void setMethod(int method) {
			delegate.setMethod(method);
		}

		@Override
		public int getMethod() {
			return delegate.getMethod();
		}

		@Override
		public void setExtra(byte[] extra) {
			delegate.setExtra(extra);
		}

		@Override
		public byte[] getExtra() {
			return delegate.getExtra();
		}

		@Override
		public void setComment(String comment) {
			delegate.setComment(comment);
		}

		@Override
		public String getComment() {
			return delegate.getComment();
		}

		@Override
		public boolean isDirectory() {
			return delegate.isDirectory();
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		@Override
		public int hashCode() {
			return delegate.hashCode();
		}

		@Override
		public Object clone() {
			// super.clone copies fields shallowly. The delegate is cloned too, so setters on the
			// copy do not change the original entry.
			EncryptedZipEntry clone = (EncryptedZipEntry)super.clone();
			clone.delegate = (ZipEntry)delegate.clone();
			clone.realUncompressedSize = realUncompressedSize;
			return clone;
		}
		private ZipEntry delegate;
		private Integer realUncompressedSize;
	}
}
