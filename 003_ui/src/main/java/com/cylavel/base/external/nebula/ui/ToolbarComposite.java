/*
 * Extends the Nebula collapsible-buttons toolbar and keeps its own list of ToolBarItem wrappers,
 * one per added button, each holding a hit rectangle and a hidden flag. mouseMove calls
 * updateButtonBounds, which lays out the arrow image and then the items from the right edge of the
 * client area. mouseDown uses those rectangles: a click on the arrows opens a popup menu built
 * from the owning CollapsibleButtons, and a click elsewhere selects the item under the pointer.
 * The bounds exist only after a first mouseMove, so a mouseDown before any move returns at once.
 * addItem, removeItem, removeAll, hideButton and setSelectedItem pass each call to the superclass
 * and then mirror it in the wrapper list.
 */
package com.cylavel.base.external.nebula.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.nebula.widgets.collapsiblebuttons.AbstractButtonPainter;
import org.eclipse.nebula.widgets.collapsiblebuttons.CustomButton;
import org.eclipse.nebula.widgets.collapsiblebuttons.IColorManager;
import org.eclipse.nebula.widgets.collapsiblebuttons.ILanguageSettings;
import org.eclipse.nebula.widgets.collapsiblebuttons.IMenuListener;
import org.eclipse.nebula.widgets.collapsiblebuttons.ISettings;
import org.eclipse.nebula.widgets.collapsiblebuttons.ImageCache;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ToolbarComposite extends org.eclipse.nebula.widgets.collapsiblebuttons.ToolbarComposite
{
	/**
	 * Both arrow images are fetched once, when the class is initialized, and are shared by all
	 * instances.
	 */
	private static Image mOutlook2005ArrowsImage = ImageCache.getImage("icons/arrows.gif"); //$NON-NLS-1$
	private static Image mOutlook2007ArrowImage = ImageCache.getImage("icons/o2007arrow.gif"); //$NON-NLS-1$

	private Image arrowImage;
	private Rectangle arrowsBounds;
	private List<ToolBarItem> toolBarItems = new ArrayList<ToolBarItem>();
	private ISettings settings;
	private CustomButton selectedItem;
	private CollapsibleButtons buttonComposite;
	private IColorManager colorManager;
	private AbstractButtonPainter buttonPainter;
	private ILanguageSettings language;

	
	private Menu mainMenu;
	public ToolbarComposite(org.eclipse.nebula.widgets.collapsiblebuttons.CollapsibleButtons bc, int style)
	{
		super(bc, style);
		colorManager = bc.getColorManager();
		settings = bc.getSettings();
		// The owner must be this package's CollapsibleButtons subclass; any other type fails this
		// cast with a ClassCastException.
		buttonComposite = (CollapsibleButtons) bc;
		language = bc.getLanguageSettings();
		buttonPainter = new AbstractButtonPainter();

		// theme 4 is the Office 2007 look
		if (colorManager.getTheme() == 4)
		{
			arrowImage = mOutlook2007ArrowImage;
		}
		else
		{
			arrowImage = mOutlook2005ArrowsImage;
		}
	}
	@Override
	public void mouseDown(MouseEvent event)
	{
		checkWidget();
		if(arrowsBounds == null)
		{
			return;
		}
		
		// The hit area for the arrows keeps the image's x and width but runs from y 0 to 31, so
		// clicks above or below the image still count.
		Rectangle bigArrowsBounds = new Rectangle(arrowsBounds.x, 0, arrowsBounds.width, 31);

		if(isInside(event.x, event.y, bigArrowsBounds))
		{
			GC gc = new GC(this);
			try
			{
				// Repaints the arrow area, widened by the toolbar's left and right spacers, and
				// then draws the arrow on top; the finally block releases the GC even if painting
				// throws.
				Rectangle rect = new Rectangle(arrowsBounds.x - settings.getToolBarLeftSpacer(), 0,
						arrowsBounds.width + settings.getToolBarRightSpacer(), 31);
				buttonPainter.paintBackground(gc, colorManager, settings, rect, false, true);
				gc.drawImage(arrowImage, arrowsBounds.x, arrowsBounds.y);
			}
			finally
			{
				gc.dispose();
			}
			
			// Any earlier menu is disposed first, so each click builds a fresh menu that matches
			// the current buttons.
			if (mainMenu != null && mainMenu.isDisposed() == false)		
			{
				mainMenu.dispose();	
			}
			mainMenu = new Menu (Display.getDefault().getActiveShell(), SWT.POP_UP);
			// Listeners are called before the built-in items are created and again after them, so
			// they can add entries at the start or at the end of the menu.
			List menuListeners = buttonComposite.getMenuListeners();	
			for (int i = 0; i < menuListeners.size(); i++)
			{
				      ((IMenuListener) menuListeners.get(i)).preMenuItemsCreated(mainMenu);
			}
			MenuItem menuShowMoreButtons = new MenuItem (mainMenu, SWT.PUSH);
			MenuItem menuShowFewerButtons = new MenuItem(mainMenu, SWT.PUSH);
			menuShowFewerButtons.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event)
				{
					buttonComposite.hideNextButton();
				}
			});
			
			menuShowMoreButtons.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event)
				{			
					buttonComposite.showNextButton();
				}
			});
			
			menuShowMoreButtons.setText(language.getShowMoreButtonsText());
			menuShowFewerButtons.setText(language.getShowFewerButtonsText());
			new MenuItem (mainMenu, SWT.SEPARATOR);
			MenuItem more = new MenuItem (mainMenu, SWT.CASCADE);
			more.setText(language.getAddOrRemoveButtonsText());
			Menu moreMenu = new Menu(more);
			more.setMenu(moreMenu);
			// Adds one check item per button, checked when that button is visible; toggling it
			// permanently hides or shows the button and keeps the check mark in step.
			List cbs = buttonComposite.getItems();
			for (int i = 0; i < cbs.size(); i++)
			{
				final CustomButton cb = (CustomButton) cbs.get(i);
				final MenuItem buttonMenuItem = new MenuItem(moreMenu, SWT.CHECK);
				buttonMenuItem.setText(cb.getText());
				buttonMenuItem.setImage(cb.getToolBarImage());	
				buttonMenuItem.setSelection(buttonComposite.isVisible(cb));
				buttonMenuItem.addListener(SWT.Selection, new Listener()
				{
					public void handleEvent(Event event)
					{
						if (buttonComposite.isVisible(cb))
						{
							buttonComposite.permanentlyHideButton(cb, true);
							buttonMenuItem.setSelection(false);
						}
						else
						{
							buttonComposite.permanentlyShowButton(cb, true);
							buttonMenuItem.setSelection(true);
						}
					}
				});
			}						
			
			for (int i = 0; i < menuListeners.size(); i++)
			{
				      IMenuListener menuListener = (IMenuListener) menuListeners.get(i);
				      menuListener.postMenuItemsCreated(mainMenu);				          
			}
			mainMenu.setVisible(true);
			// Returning here stops an arrow click from also selecting a toolbar item.
			return;
		}
		for(int i = 0; i < toolBarItems.size(); i++)
		{
			ToolBarItem item = toolBarItems.get(i);
			// The first item whose bounds contain the point wins. Items never laid out or hidden
			// have null bounds and are skipped.
			if(item.getBounds() != null && isInside(event.x, event.y, item.getBounds()))
			{		
			buttonComposite.selectItemAndLoad(item.getButton());
				break;
			}
		}
	}
	
	@Override
	public void mouseMove(MouseEvent event)
	{
		// Bounds are recomputed on every move, so hit tests follow resizes and button changes.
		updateButtonBounds();
		
		Rectangle bigArrowsBounds = new Rectangle(arrowsBounds.x, 0, arrowsBounds.width, 31);
		
		if(isInside(event.x, event.y, bigArrowsBounds))
		{
			super.mouseMove(event);
			return;
		}
		
		// When the pointer is over a disabled item, the method returns without calling the
		// superclass, so no hover handling happens for it.
		for(ToolBarItem item : toolBarItems)
		{
			if(isInside(event.x, event.y, item.getBounds()))
					{
						if(item.isEnabled() == false) return;
						break;
					}
		}
		super.mouseMove(event);
	}
	
	/**
	 * Lays out from right to left. For a client width of 200, a 16-pixel arrow and spacing 5, the
	 * arrows get x 184 and right becomes 179. An item with a 16-pixel image then gets x 163, and
	 * right drops to 142. Item rectangles are square, using the image width for both width and
	 * height.
	 */
	private void updateButtonBounds()
	{
		Rectangle rect = getClientArea();
		
		Rectangle imageBounds = arrowImage != null ? arrowImage.getBounds() : new Rectangle(0, 0, 0, 0);
		// Centres the image vertically in the widget and then moves it down by one pixel.
		int verticalLoc = (getBounds().height / 2) - (arrowImage == null ? 0 : arrowImage.getBounds().height / 2);
		verticalLoc += 1;
		int right = rect.width;
		
		arrowsBounds = new Rectangle(rect.width - imageBounds.width, verticalLoc,imageBounds.width, imageBounds.height);
		right -= imageBounds.width + settings.getToolBarSpacing();
		
		orderItems();
		
		Rectangle cur;
		
		for(ToolBarItem item : toolBarItems)
		{
			// Hidden items have no bounds and take no space.
			if(item.getHidden()) continue;
			// The selected item gets bounds even when it has no image: a zero-size rectangle at
			// the current right edge, which takes no space.
			if(item.getButton() == selectedItem)
			{
				cur = item.getBounds();
				if(cur == null)
				{
					if(item.getButton().getToolBarImage() == null)
					{
						item.setBounds(new Rectangle(right, verticalLoc, 0, 0));
						continue;
					} 
					Rectangle imBounds = item.getButton().getToolBarImage().getBounds();
					cur = new Rectangle(right - imBounds.width, verticalLoc,
							imBounds.width,	imBounds.width);
					item.setBounds(cur);
				}
			}
			
			// A non-selected item without an image keeps its old bounds and takes no space.
			if(item.getButton().getToolBarImage() != null)
			{
				imageBounds = item.getButton().getToolBarImage().getBounds();
				item.setBounds(new Rectangle(right - imageBounds.width, verticalLoc,
						imageBounds.width,	imageBounds.width));
			}
			else continue;
			right -= (imageBounds == null ? 0 : imageBounds.width) + settings.getToolBarSpacing();
		}
	}
	
	/**
	 * The test includes all four edges, so a rectangle of width 16 at x 163 accepts x from 163 to
	 * 179. A null rectangle never matches.
	 */
	private boolean isInside(int x, int y, Rectangle rect)
	{
		if(rect == null)
		{
			return false;
		}
		if(x >= rect.x &&
				y >= rect.y &&
				x <= rect.x + rect.width &&
				y <= rect.y + rect.height)	
		{
			return true;
		}
		return false;
	}
	
	@Override
	public void addItem(CustomButton button)
	{
		super.addItem(button);
		toolBarItems.add(new ToolBarItem(button));
	}
	
	@Override
	public void removeItem(CustomButton button)
	{
		// The superclass sees the call even for null; the wrapper list is then matched with
		// equals.
		super.removeItem(button);
		if(button == null)
		{
			return;
		}
		for(ToolBarItem item : toolBarItems)
		{
			if(item.getButton().equals(button))
			{
				toolBarItems.remove(item);
				// Breaking right after the removal ends the loop, so the for-each loop never
				// advances over the changed list, which would otherwise throw
				// ConcurrentModificationException.
				break;
			}
		}
	}
	
	@Override
	public void removeAll()
	{
		super.removeAll();
		toolBarItems.clear();
	}
	
	@Override
	public void setSelectedItem(CustomButton button)
	{
		super.setSelectedItem(button);
		selectedItem = button;
	}
	
	private void orderItems()
	{
		if(toolBarItems.isEmpty()) return;
		
		//Based on Button Sort Number, instead of order of insertion
		Collections.sort(toolBarItems);
	}
	
	@Override
	public void hideButton(CustomButton button)
	{
		super.hideButton(button);
		for(ToolBarItem item : toolBarItems)
		{
			if(item.getButton() == button)
			{
				// Clearing the bounds makes hit tests in mouseDown and mouseMove skip this item.
				// The match here is by reference.
				item.setHidden(true);
				item.setBounds(null);
				break;
			}
		}
	}
	
	/**
	 * Pairs a button with its last computed hit rectangle and a hidden flag; the rectangle is null
	 * until it is first laid out and after the button is hidden.
	 */
	private class ToolBarItem implements Comparable<ToolBarItem>
	{
		private Rectangle bounds;
		private CustomButton button;
		private boolean hidden;
		
		public ToolBarItem(CustomButton button)
		{
			this.button = button;
		}
		
		public Rectangle getBounds()
		{
			return bounds;
		}
		
		public void setBounds(Rectangle bounds)
		{
			this.bounds = bounds;
		}
		
		public CustomButton getButton()
		{
			return button;
		}
		
		public void setHidden(boolean hidden)
		{
			this.hidden = hidden;
		}
		
		public boolean getHidden()
		{
			return hidden;
		}
		
		public boolean isEnabled()
		{
			return button.isEnabled();
		}
		
		@Override
		public int compareTo(ToolBarItem item)
		{
			if(item == null) return 0;
			
			// Comparing the argument's number with this item's sorts the list by descending
			// number. Numbers 1, 3, 2 sort to 3, 2, 1, so number 3 is placed rightmost, next to
			// the arrows.
			return Integer.compare(item.getButton().getNumber(), this.getButton().getNumber());
		}
		
	}
}
