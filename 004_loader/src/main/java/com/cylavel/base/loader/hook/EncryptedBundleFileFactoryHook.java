package com.cylavel.base.loader.hook;

import com.cylavel.base.loader.NativeLoader;
import com.cylavel.base.loader.bundle.EmptyBundleFile;
import com.cylavel.base.loader.bundle.EncryptedZipBundleFile;
import com.cylavel.base.loader.bundle.UnlicensedZipBundleFile;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleFile;
import org.eclipse.osgi.baseadaptor.hooks.BundleFileFactoryHook;

public class EncryptedBundleFileFactoryHook implements BundleFileFactoryHook {
	@Override
	public BundleFile createBundleFile(Object content, BaseData data, boolean base) throws IOException {
		// check if it is base and the content is a file
		if (!base)
			return null;
		if (!(content instanceof File))
			return null;
		File contentFile = (File) content;
		if (!contentFile.exists() || contentFile.isDirectory())
			return null;
		// only .jar files or zips of type 1 (encrypted) are handled
		String contentFilePath = contentFile.getCanonicalPath();
		int zipFileType = NativeLoader.getZipFileType(contentFilePath);
		// A .jar of any type passes and is notified, yet only types 1 and 2 get a bundle file; a
		// non-.jar of type 2 is skipped.
		if (!contentFile.getName().endsWith(".jar") && zipFileType != 1)
			return null;
		// perform loadNotify pre-notification when loading begins
		try {
			// Runs before bundle data is touched, so a refused load saves nothing.
			NativeLoader.loadNotify(contentFilePath);
		} catch (GeneralSecurityException e) {
			// loading was refused, so the bundle gets no content
			return new EmptyBundleFile();
		}
		// Type 2 forces the marker to 0 and saves on every call; otherwise a 0 marker becomes 1,
		// so this save happens once.
		if (zipFileType == 2 || data.getLastModified() == 0) {
			// reset the last-modified marker and save the bundle data again
			if (zipFileType == 2)
				data.setLastModified(0);
			else
				data.setLastModified(1);
			data.setDirty(true);
			data.save();
		}
		// determine content type: 1 is encrypted, 2 is unlicensed
		switch (zipFileType) {
		case 1:
			return new EncryptedZipBundleFile(contentFile, data);
		case 2:
			return new UnlicensedZipBundleFile(contentFile, data);
		default:
			return null;
		}
	}

}
