/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * The widget's own images, loaded once from the resources beside this class.
 */
public class ImageCache
{
	private static final Map<String, Image> images = new HashMap<String, Image>();

	public static synchronized Image getImage(String path)
	{
		Image image = images.get(path);
		if (image == null)
		{
			try (InputStream in = ImageCache.class.getResourceAsStream(path))
			{
				if (in == null)
					return null;
				image = new Image(Display.getDefault(), in);
			}
			catch (IOException e)
			{
				SWT.error(SWT.ERROR_IO, e);
			}
			images.put(path, image);
		}
		return image;
	}
}
