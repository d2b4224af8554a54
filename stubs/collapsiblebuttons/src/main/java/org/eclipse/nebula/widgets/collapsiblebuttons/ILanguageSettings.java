/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

/**
 * The texts of the toolbar menu.
 */
public interface ILanguageSettings
{
	String getShowMoreButtonsText();

	String getShowFewerButtonsText();

	String getAddOrRemoveButtonsText();
}
