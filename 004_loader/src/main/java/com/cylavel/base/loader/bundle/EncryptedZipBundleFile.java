/*
 * A zip bundle file for the OSGi framework that changes only how its archive is opened. It opens
 * it as an EncryptedZipFile, whose entry streams are decrypted in memory.
 */
package com.cylavel.base.loader.bundle;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleFile;

public class EncryptedZipBundleFile extends ZipBundleFile {

	public EncryptedZipBundleFile(File basefile, BaseData bundledata) throws IOException {
		super(basefile, bundledata);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleFile#basicOpen()
	 */
	@Override
	protected ZipFile basicOpen() throws IOException
	{
		return new EncryptedZipFile(basefile);
	}
}
