/*
 * Subclasses Nebula's CollapsibleButtons only to replace the toolbar it builds with this package's
 * ToolbarComposite; the constructor arguments pass straight through.
 */
package com.cylavel.base.external.nebula.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Nebula's collapsible buttons with this package's ToolbarComposite as the toolbar.
 */
public class CollapsibleButtons extends org.eclipse.nebula.widgets.collapsiblebuttons.CollapsibleButtons
{
	public CollapsibleButtons(Composite parent, int style, int theme)
	{
		super(parent, style, theme);
	}

	@Override
	protected org.eclipse.nebula.widgets.collapsiblebuttons.ToolbarComposite createToolbar()
	{
		return new ToolbarComposite(this, SWT.NONE);
	}
}
