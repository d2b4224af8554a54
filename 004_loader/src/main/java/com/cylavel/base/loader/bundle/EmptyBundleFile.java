/*
 * Implements every BundleFile lookup as a miss: getFile, getEntry and getEntryPaths return null,
 * containsDir returns false, and open and close do nothing, so the object holds no resource and
 * needs no call order.
 */
package com.cylavel.base.loader.bundle;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;

/**
 * A bundle file without any entries, handed out when loading a bundle was refused.
 */
public class EmptyBundleFile extends BundleFile {

	@Override
	public File getFile(String path, boolean nativeCode) {
		return null;
	}

	@Override
	public BundleEntry getEntry(String path) {
		return null;
	}

	@Override
	public Enumeration<String> getEntryPaths(String path) {
		// Null, not an empty enumeration, for every path.
		return null;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void open() throws IOException {
	}

	@Override
	public boolean containsDir(String dir) {
		return false;
	}
}
