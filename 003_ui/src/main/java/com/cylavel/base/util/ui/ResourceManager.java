package com.cylavel.base.util.ui;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Images from the bundles of the running OSGi framework, each loaded once.
 */
public class ResourceManager
{
	private static final Map<String, Image> pluginImages = new HashMap<String, Image>();

	/**
	 * The image at the path in the named bundle, or null where there is no such bundle or entry,
	 * as outside a framework.
	 */
	public static synchronized Image getPluginImage(String pluginId, String path)
	{
		String key = pluginId + '|' + path;
		if (pluginImages.containsKey(key))
			return pluginImages.get(key);
		Bundle own = FrameworkUtil.getBundle(ResourceManager.class);
		if (own == null || own.getBundleContext() == null)
			return null;
		for (Bundle bundle : own.getBundleContext().getBundles())
		{
			URL url = pluginId.equals(bundle.getSymbolicName()) ? bundle.getEntry(path) : null;
			if (url == null)
				continue;
			try (InputStream in = url.openStream())
			{
				Image image = new Image(Display.getCurrent(), in);
				pluginImages.put(key, image);
				return image;
			}
			catch (IOException e)
			{
				return null;
			}
		}
		return null;
	}
}
