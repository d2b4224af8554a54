/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

/**
 * Pixel distances of the toolbar.
 */
public interface ISettings
{
	int getToolBarSpacing();

	int getToolBarLeftSpacer();

	int getToolBarRightSpacer();
}
