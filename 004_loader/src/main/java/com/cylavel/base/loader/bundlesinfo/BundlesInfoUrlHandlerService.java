/*
 * Opens a new BundlesInfoUrlConnection for every URL, so all of them share that class's static
 * bundles-info data.
 */
package com.cylavel.base.loader.bundlesinfo;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class BundlesInfoUrlHandlerService extends AbstractURLStreamHandlerService {

	@Override
	public URLConnection openConnection(URL url) throws IOException {
		return new BundlesInfoUrlConnection(url);
	}    

}
