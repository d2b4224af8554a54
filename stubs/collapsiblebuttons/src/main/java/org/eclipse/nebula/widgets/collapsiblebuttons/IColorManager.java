/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

public interface IColorManager
{
	/**
	 * The look of the widget; 4 is the Office 2007 look.
	 */
	int getTheme();
}
