/*
 * Builds one shell holding two widgets side by side through FillLayout and gives the second one
 * four colored buttons. Two of those buttons are collapsed into the toolbar. The SWT event loop
 * then runs until the shell is closed, after which the display is disposed.
 */
package com.cylavel.base.examples;

import com.cylavel.base.external.nebula.ui.CollapsibleButtons;
import com.cylavel.base.external.nebula.ui.NewCollapsibleButtons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a NewCollapsibleButtons, to which the button titled by the first argument is added and
 * from which it is removed again, beside the project's CollapsibleButtons with four buttons, two
 * of them collapsed into its toolbar.
 */
public class CollapsibleButtonsExample
{
	public static void main(String[] args)
	{
		// All arguments, joined with spaces, form the title; it is "Example" when there are none.
		String title = args.length > 0 ? String.join(" ", args) : "Example";
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Collapsible buttons");
		shell.setLayout(new FillLayout());

		NewCollapsibleButtons newButtons = new NewCollapsibleButtons(shell, SWT.BORDER);
		newButtons.addButton(title);
		newButtons.removeButton(title);

		CollapsibleButtons buttons = new CollapsibleButtons(shell, SWT.BORDER, 4);
		int[] colors = { SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE, SWT.COLOR_YELLOW };
		String[] names = { "Mail", "Calendar", "Contacts", "Tasks" };
		for (int i = 0; i < names.length; i++)
		{
			Image image = new Image(display, 16, 16);
			GC gc = new GC(image);
			gc.setBackground(display.getSystemColor(colors[i]));
			gc.fillRectangle(0, 0, 16, 16);
			gc.dispose();
			// Numbers 1 to 4 are the sort numbers by which the toolbar orders collapsed buttons.
			buttons.addButton(names[i], image, i + 1);
		}
		// Each call collapses the lowest button still in the stack, so Tasks and then Contacts
		// move to the toolbar.
		buttons.hideNextButton();
		buttons.hideNextButton();
		// The event data is the selected CustomButton, so its text goes into the shell title.
		buttons.addListener(SWT.Selection, e -> shell.setText("Selected: " + ((org.eclipse.nebula.widgets.collapsiblebuttons.CustomButton) e.data).getText()));

		shell.setSize(560, 320);
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
