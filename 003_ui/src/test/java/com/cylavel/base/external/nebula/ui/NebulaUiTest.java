/*
 * Drives NewCollapsibleButtons and the package's CollapsibleButtons on a real SWT shell. The
 * button tests build three buttons and find the ToolbarComposite among the control's children.
 * Listeners record menu item counts, the menu itself and the numbers of loaded buttons. Synthetic
 * mouse events then go straight to the toolbar, and the tests check visibility and which button a
 * click loads, comparing the printed toolbar pixel under the pointer with the colour of the loaded
 * button.
 */
package com.cylavel.base.external.nebula.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.collapsiblebuttons.CustomButton;
import org.eclipse.nebula.widgets.collapsiblebuttons.IMenuListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class NebulaUiTest
{
	private Display display;
	private Shell shell;
	private CollapsibleButtons buttons;
	private ToolbarComposite toolbar;
	private final List<CustomButton> items = new ArrayList<CustomButton>();
	private final List<Integer> menuItemCounts = new ArrayList<Integer>();
	private final List<Integer> loaded = new ArrayList<Integer>();
	private Menu menu;

	@BeforeEach
	public void openShell()
	{
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(400, 300);
	}

	@AfterEach
	public void closeShell()
	{
		shell.dispose();
	}

	private static List<String> titles(NewCollapsibleButtons control)
	{
		// The titled groups sit in the control's second child.
		Composite bar = (Composite) control.getChildren()[1];
		return Arrays.stream(bar.getChildren()).map(c -> ((Group) c).getText()).collect(Collectors.toList());
	}

	@Test
	public void newCollapsibleButtonsAddsAndRemovesTitledGroups()
	{
		NewCollapsibleButtons control = new NewCollapsibleButtons(shell, SWT.NONE);
		control.addButton("A");
		control.addButton("A");
		// The first two titles come from the message bundle; adding the same title twice gives two
		// groups.
		assertEquals(List.of("Feld 1", "Feld 2", "A", "A"), titles(control));
		control.removeButton("A");
		control.removeButton("unknown");
		// Each call removes only one "A", and an unknown title changes nothing.
		assertEquals(List.of("Feld 1", "Feld 2", "A"), titles(control));
		control.removeAllButtons();
		// removeAllButtons also removes the two groups taken from the bundle.
		assertEquals(List.of(), titles(control));
	}

	/**
	 * Indexed by sort number; index 0 is never used.
	 */
	private static final int[] COLORS = { 0, SWT.COLOR_RED, SWT.COLOR_GREEN, SWT.COLOR_BLUE };

	/**
	 * Buttons with the sort numbers 2, 3 and 1, in that order, each with a toolbar image of its
	 * own colour.
	 */
	private void createButtons()
	{
		buttons = new CollapsibleButtons(shell, SWT.NONE, 4);
		for (int number : new int[] { 2, 3, 1 })
		{
			Image image = new Image(display, 16, 16);
			GC gc = new GC(image);
			gc.setBackground(display.getSystemColor(COLORS[number]));
			gc.fillRectangle(0, 0, 16, 16);
			gc.dispose();
			// items keeps insertion order, so items.get(2) is the button numbered 1.
			items.add(buttons.addButton("Button " + number, image, number));
		}
		for (Control child : buttons.getChildren())
			if (child instanceof ToolbarComposite)
				toolbar = (ToolbarComposite) child;
		buttons.addMenuListener(new IMenuListener()
		{
			public void preMenuItemsCreated(Menu created)
			{
				menuItemCounts.add(created.getItemCount());
			}

			public void postMenuItemsCreated(Menu created)
			{
				menuItemCounts.add(created.getItemCount());
				menu = created;
			}
		});
		// The event data carries the CustomButton, whose number is recorded.
		buttons.addListener(SWT.Selection, e -> loaded.add(((CustomButton) e.data).getNumber()));
		shell.open();
		shell.layout(true, true);
		shell.forceActive();
		// Drains pending events so that layout and painting are done before the test sends input.
		while (display.readAndDispatch())
		{
		}
	}

	private void mouse(int type, int x, int y)
	{
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		// The listeners are called directly, so no real pointer or focus is involved.
		toolbar.notifyListeners(type, event);
	}

	private RGB drawnAt(int x, int y)
	{
		Image drawn = new Image(display, toolbar.getSize().x, toolbar.getSize().y);
		GC gc = new GC(drawn);
		toolbar.print(gc);
		gc.dispose();
		ImageData data = drawn.getImageData();
		drawn.dispose();
		// getRGB resolves the pixel value through the palette, whether it is direct or indexed.
		return data.palette.getRGB(data.getPixel(x, y));
	}

	private static void select(Widget item)
	{
		item.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void arrowsOpenTheMenuThatCollapsesAndHidesButtons()
	{
		createButtons();
		// The middle of the 16 pixel arrow area at the right edge.
		int arrows = toolbar.getClientArea().width - 8;
		mouse(SWT.MouseMove, arrows, 15);
		mouse(SWT.MouseDown, arrows, 30);
		// The menu is empty before its items are made and holds four afterwards.
		assertEquals(List.of(0, 4), menuItemCounts);

		CustomButton last = items.get(2);
		select(menu.getItem(1));
		// Menu item 1 hides the button numbered 1, and item 0 shows it again.
		assertFalse(last.getVisible());
		select(menu.getItem(0));
		assertTrue(last.getVisible());

		// The first check item of the fourth item's submenu tracks the button numbered 2, the
		// first one added.
		MenuItem check = menu.getItem(3).getMenu().getItem(0);
		assertTrue(check.getSelection());
		select(check);
		assertFalse(buttons.isVisible(items.get(0)));
		assertFalse(check.getSelection());
		select(check);
		assertTrue(buttons.isVisible(items.get(0)));
		assertTrue(check.getSelection());
	}

	@Test
	public void aClickLoadsTheButtonWhosePictureLiesUnderIt()
	{
		createButtons();
		// Collapses 1, 3 and 2, out of number order.
		for (int i = 0; i < items.size(); i++)
			buttons.hideNextButton();
		// Right of the items: the 16 pixel arrows, then the spacing of 4; each item is 16 wide.
		int right = toolbar.getClientArea().width - 16 - 4;
		mouse(SWT.MouseDown, right - 8, 10);
		mouse(SWT.MouseDown, right + 12, 10);
		// At y 10, neither click loads a button or opens the menu.
		assertEquals(List.of(), loaded);
		assertEquals(List.of(), menuItemCounts);

		mouse(SWT.MouseMove, 0, 0);
		for (int i = 0; i < items.size(); i++)
		{
			// Each step moves one item to the left: 16 pixels of width plus 4 of spacing.
			RGB drawn = drawnAt(right - 8 - i * 20, 16);
			mouse(SWT.MouseDown, right - 8 - i * 20, 16);
			assertEquals(display.getSystemColor(COLORS[loaded.get(i)]).getRGB(), drawn);
		}
		// From right to left, the pictures show 3, 2 and 1.
		assertEquals(List.of(3, 2, 1), loaded);

		// Hidden, 3 is loaded neither from its old place nor after 2 has moved there.
		buttons.permanentlyHideButton(items.get(1), true);
		mouse(SWT.MouseDown, right - 8, 16);
		mouse(SWT.MouseMove, 0, 0);
		mouse(SWT.MouseDown, right - 8, 16);
		assertEquals(List.of(3, 2, 1, 2), loaded);
	}
}
