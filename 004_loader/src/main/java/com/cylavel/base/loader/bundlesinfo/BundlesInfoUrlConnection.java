/*
 * Serves one in-memory bundles-info document shared by all connections through static fields
 * guarded by lockObject. The first constructor loads it from NativeLoader, readers get a snapshot
 * stream, and one writer at a time replaces it on close.
 */
package com.cylavel.base.loader.bundlesinfo;

import com.cylavel.base.loader.NativeLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class BundlesInfoUrlConnection extends URLConnection {

	
	protected static Object lockObject = new Object();
	protected static byte[] bundlesInfoData = null;
	protected static OutputStream openOutputStream = null;
	
	protected BundlesInfoUrlConnection(URL url) {
		super(url);
		
		synchronized(lockObject) {
			// If the loader returns null, the next new connection tries again.
			if(bundlesInfoData == null) {
				bundlesInfoData = NativeLoader.getBundlesInfo();
			}
		}
	}

	@Override
	public void connect() throws IOException {
		// Do Nothing
	}

	@Override
	public InputStream getInputStream() throws IOException {
		synchronized(lockObject) {
			// Null data reads as an empty stream.
			return new ByteArrayInputStream(bundlesInfoData != null ? bundlesInfoData : new byte[0]);
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		synchronized(lockObject) {
			// A second writer is refused until the open stream is closed.
			if(openOutputStream != null) {
				throw new IOException("Failed to open bundles.info output stream because another output stream is allready open!");
			}
			openOutputStream = new BundlesInfoOutputStream();
			return openOutputStream;
		}
	}
	
	
	protected class BundlesInfoOutputStream extends ByteArrayOutputStream {

		public BundlesInfoOutputStream() {
			super();
		}

		public BundlesInfoOutputStream(int size) {
			super(size);
		}
		
		@Override
		public void close() throws IOException {
			super.close();
			synchronized(lockObject) {
				// Only the written bytes are copied; clearing the slot lets the next
				// getOutputStream succeed.
				bundlesInfoData = Arrays.copyOf(buf, count);
				openOutputStream = null;
			}
		}		
	}
}
