/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.widgets.Menu;

/**
 * Told when the toolbar menu is built, before and after its own items are added.
 */
public interface IMenuListener
{
	void preMenuItemsCreated(Menu menu);

	void postMenuItemsCreated(Menu menu);
}
