/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Stacks its buttons above a toolbar. Buttons collapse from the bottom of the stack into the
 * toolbar and come back in reverse order; a permanently hidden button is in neither place.
 * Selecting a button sends an SWT.Selection event whose data is that button.
 */
public class CollapsibleButtons extends Composite
{
	private final IColorManager colorManager;
	private final ISettings settings = new ISettings()
	{
		public int getToolBarSpacing()
		{
			return 4;
		}

		public int getToolBarLeftSpacer()
		{
			return 2;
		}

		public int getToolBarRightSpacer()
		{
			return 2;
		}
	};
	private final ILanguageSettings languageSettings = new ILanguageSettings()
	{
		public String getShowMoreButtonsText()
		{
			return "Show More Buttons";
		}

		public String getShowFewerButtonsText()
		{
			return "Show Fewer Buttons";
		}

		public String getAddOrRemoveButtonsText()
		{
			return "Add or Remove Buttons";
		}
	};
	private final List<IMenuListener> menuListeners = new ArrayList<IMenuListener>();
	private final List<CustomButton> buttons = new ArrayList<CustomButton>();
	private final List<CustomButton> collapsed = new ArrayList<CustomButton>();
	private final List<CustomButton> hidden = new ArrayList<CustomButton>();
	private final ToolbarComposite toolbar;
	private CustomButton selection;

	public CollapsibleButtons(Composite parent, int style, int theme)
	{
		super(parent, style);
		colorManager = () -> theme;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		setLayout(layout);
		toolbar = createToolbar();
		GridData data = new GridData(SWT.FILL, SWT.END, true, true);
		data.heightHint = 31;
		toolbar.setLayoutData(data);
	}

	/**
	 * Called once from the constructor; subclasses may use a toolbar of their own.
	 */
	protected ToolbarComposite createToolbar()
	{
		return new ToolbarComposite(this, SWT.NONE);
	}

	public CustomButton addButton(String text, Image toolBarImage, int number)
	{
		CustomButton button = new CustomButton(this, text, toolBarImage, number);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.heightHint = 28;
		button.setLayoutData(data);
		button.moveAbove(toolbar);
		buttons.add(button);
		layout();
		return button;
	}

	public IColorManager getColorManager()
	{
		return colorManager;
	}

	public ISettings getSettings()
	{
		return settings;
	}

	public ILanguageSettings getLanguageSettings()
	{
		return languageSettings;
	}

	public List<IMenuListener> getMenuListeners()
	{
		return menuListeners;
	}

	public void addMenuListener(IMenuListener listener)
	{
		menuListeners.add(listener);
	}

	public List<CustomButton> getItems()
	{
		return new ArrayList<CustomButton>(buttons);
	}

	public CustomButton getSelection()
	{
		return selection;
	}

	/**
	 * False only for a permanently hidden button.
	 */
	public boolean isVisible(CustomButton button)
	{
		return !hidden.contains(button);
	}

	/**
	 * Moves the lowest button still shown in the stack into the toolbar.
	 */
	public void hideNextButton()
	{
		for (int i = buttons.size() - 1; i >= 0; i--)
		{
			CustomButton button = buttons.get(i);
			if (!hidden.contains(button) && !collapsed.contains(button))
			{
				collapsed.add(button);
				toolbar.addItem(button);
				show(button, false, true);
				return;
			}
		}
	}

	/**
	 * Moves the button that went into the toolbar last back into the stack.
	 */
	public void showNextButton()
	{
		if (collapsed.isEmpty())
			return;
		CustomButton button = collapsed.remove(collapsed.size() - 1);
		toolbar.removeItem(button);
		show(button, true, true);
	}

	public void permanentlyHideButton(CustomButton button, boolean relayout)
	{
		if (hidden.contains(button))
			return;
		hidden.add(button);
		if (collapsed.remove(button))
			toolbar.hideButton(button);
		show(button, false, relayout);
	}

	public void permanentlyShowButton(CustomButton button, boolean relayout)
	{
		if (!hidden.remove(button))
			return;
		toolbar.removeItem(button);
		show(button, true, relayout);
	}

	public void selectItemAndLoad(CustomButton button)
	{
		selection = button;
		toolbar.setSelectedItem(button);
		for (CustomButton each : buttons)
			each.redraw();
		Event event = new Event();
		event.data = button;
		notifyListeners(SWT.Selection, event);
	}

	private void show(CustomButton button, boolean shown, boolean relayout)
	{
		button.setVisible(shown);
		((GridData) button.getLayoutData()).exclude = !shown;
		if (relayout)
			layout();
	}
}
