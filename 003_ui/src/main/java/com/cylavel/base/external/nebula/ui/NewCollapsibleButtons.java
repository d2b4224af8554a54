/*
 * Builds a one-column panel with three rows: a label, a bar of titled Group widgets, and a
 * right-aligned toolbar. Callers can add entries to that bar and remove them again. Each entry is
 * a Group whose title is its only identity. addButton appends one to buttonBar, removeButton
 * disposes the first Group with a matching title, and removeAllButtons disposes every Group child.
 * buttonBar is the state these methods share, and the two Groups made by the constructor are
 * treated like any added entry.
 */
package com.cylavel.base.external.nebula.ui;

import com.cylavel.base.language.Messages;
import com.cylavel.base.util.ui.ResourceManager;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class NewCollapsibleButtons extends Composite
{
	private Composite buttonBar = null;
	private Set<Object> buttons = null;
	private List<Object> visibleButtons = null;	
	private List<Object> toolbarButtons = null;
	
	public NewCollapsibleButtons(Composite parent, int style)
	{
		super(parent, style);
		setLayout(new GridLayout(1, false));
		
		Label separatorLabel = new Label(this, SWT.NONE);
		separatorLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		separatorLabel.setText("separator");
		
		// The bar has zero margins and takes the full row width; each Group added later stacks in
		// the bar's own single-column grid.
		buttonBar = new Composite(this, SWT.NONE);
		GridLayout buttonBarLayout = new GridLayout(1, false);
		buttonBarLayout.marginHeight = 0;
		buttonBarLayout.marginWidth = 0;
		buttonBar.setLayout(buttonBarLayout);
		buttonBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Group field1Group = new Group(buttonBar, SWT.NONE);
		field1Group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		field1Group.setText(Messages.NewCollapsibleButtons_Field1);
		
		Group field2Group = new Group(buttonBar, SWT.NONE);
		field2Group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		field2Group.setText(Messages.NewCollapsibleButtons_Field2);
		
		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		
		ToolItem editorAreaItem = new ToolItem(toolBar, SWT.NONE);
		editorAreaItem.setImage(ResourceManager.getPluginImage("org.eclipse.ui", "/icons/full/etool16/editor_area.gif"));
		
		new ToolItem(toolBar, SWT.DROP_DOWN);
	}
	
	public void setComparator(String criteria)
	{
		
	}
	
	/**
	 * A null text fails the Assert check. Titles are not checked for duplicates, so adding "A"
	 * twice creates two Groups, and removeButton("A") then disposes only the first.
	 */
	public void addButton(String buttonText)
	{
		Assert.isNotNull(buttonText);
		
		Group buttonGroup = new Group(buttonBar, SWT.NONE);
		buttonGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonGroup.setText(buttonText);
	}
	
	public void moveButtonToButtonBar()
	{
		
	}
		
	public void moveButtonToToolBar()
	{
		
	}
	
	public void hideButton()
	{
		
	}
	
	public void removeButton(String buttonText)
	{
		Assert.isNotNull(buttonText);
		if(buttonBar != null && !buttonBar.isDisposed())
		{
			for(Control c : buttonBar.getChildren())
			{
				if(c instanceof Group)
				{
					Group g = (Group)c;
					// Titles are compared with equals, so matching is exact and case-sensitive;
					// the return stops the search after the first match.
					if(g.getText().equals(buttonText))
					{
						g.setVisible(false);
						g.dispose();
						return;
					}	
				}
			}			
		}
	}
	
	public void removeAllButtons()
	{
		if(buttonBar != null && !buttonBar.isDisposed())
		{
			for(Control c : buttonBar.getChildren())
			{
				// Only Group children are disposed; any other control in the bar stays.
				if(c instanceof Group)
				{
					c.setVisible(false);
					c.dispose();
				}
			}
		}
	}
	
	public void addListener()
	{
		
	}
	
	public void removeListener()
	{
		
	}
}
