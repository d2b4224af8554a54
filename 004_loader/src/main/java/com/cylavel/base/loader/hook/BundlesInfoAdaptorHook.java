/*
 * Registers a URL stream handler service for the "bundlesinfo" scheme when the framework starts
 * and withdraws it when the framework stops. frameworkStart stores the registration in a field
 * that frameworkStop reads, unregisters and clears, so start must come before stop for anything to
 * be removed. Every other callback does nothing or returns null.
 */
package com.cylavel.base.loader.hook;

import com.cylavel.base.loader.bundlesinfo.BundlesInfoUrlHandlerService;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Properties;

import org.eclipse.osgi.baseadaptor.BaseAdaptor;
import org.eclipse.osgi.baseadaptor.hooks.AdaptorHook;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

public class BundlesInfoAdaptorHook implements AdaptorHook {
	public static final String BUNDLESINFO_URL_SCHEME = "bundlesinfo";
	/**
	 * Null before frameworkStart and again after frameworkStop.
	 */
	public ServiceRegistration<URLStreamHandlerService> bundlesInfoHandlerService;

	@Override
	public void initialize(BaseAdaptor adaptor) {
	}

	@Override
	public void frameworkStart(BundleContext context) throws BundleException {
		Hashtable<String, String[]> properties = new Hashtable<>();
		// handler register
		properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { BUNDLESINFO_URL_SCHEME });
		// The URL_HANDLER_PROTOCOL property, given as an array of scheme names, tells the OSGi URL
		// handler machinery which URL scheme this service serves.
		bundlesInfoHandlerService = context.registerService(URLStreamHandlerService.class, new BundlesInfoUrlHandlerService(), properties);
	}

	@Override
	public void frameworkStop(BundleContext context) throws BundleException {
		// Repeated stops, or a stop without a start, skip the unregister call.
		if (bundlesInfoHandlerService != null) {
			bundlesInfoHandlerService.unregister();
			bundlesInfoHandlerService = null;
		}
	}

	@Override
	public void frameworkStopping(BundleContext context) {
	}

	@Override
	public void addProperties(Properties properties) {
	}

	@Override
	public URLConnection mapLocationToURLConnection(String location) throws IOException {
		return null;
	}
	@Override
	public void handleRuntimeError(Throwable error) {
	}

	@Override
	public FrameworkLog createFrameworkLog() {
		return null;
	}

}
