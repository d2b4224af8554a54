/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Paints the background of a button or toolbar item.
 */
public class AbstractButtonPainter
{
	public void paintBackground(GC gc, IColorManager colorManager, ISettings settings, Rectangle bounds,
			boolean selected, boolean hover)
	{
		int color = selected ? SWT.COLOR_LIST_SELECTION : hover ? SWT.COLOR_WIDGET_LIGHT_SHADOW : SWT.COLOR_WIDGET_BACKGROUND;
		gc.setBackground(gc.getDevice().getSystemColor(color));
		gc.fillRectangle(bounds);
	}
}
