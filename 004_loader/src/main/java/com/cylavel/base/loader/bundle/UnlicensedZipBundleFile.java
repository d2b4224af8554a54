/*
 * A zip bundle file that opens its archive as an UnlicensedZipFile instead of a plain ZipFile.
 * Everything else comes from ZipBundleFile.
 */
package com.cylavel.base.loader.bundle;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.ZipBundleFile;

public class UnlicensedZipBundleFile extends ZipBundleFile {

	public UnlicensedZipBundleFile(File basefile, BaseData bundledata) throws IOException {
		super(basefile, bundledata);
	}
	protected ZipFile basicOpen() throws IOException
	{
		return new UnlicensedZipFile(basefile);
	}

}
