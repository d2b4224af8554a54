/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * The strip below the buttons: the arrow image at the right edge and, leftwards from it, the
 * toolbar images of the collapsed buttons by sort number, the highest rightmost.
 */
public class ToolbarComposite extends Composite implements MouseListener, MouseMoveListener
{
	private final CollapsibleButtons owner;
	private final AbstractButtonPainter painter = new AbstractButtonPainter();
	private final List<CustomButton> items = new ArrayList<CustomButton>();
	private final List<CustomButton> hiddenItems = new ArrayList<CustomButton>();
	private CustomButton selectedItem;
	private int mouseX = -1;
	private int mouseY = -1;

	public ToolbarComposite(CollapsibleButtons parent, int style)
	{
		super(parent, style | SWT.DOUBLE_BUFFERED);
		owner = parent;
		addMouseListener(this);
		addMouseMoveListener(this);
		addPaintListener(this::paint);
	}

	private void paint(PaintEvent e)
	{
		Rectangle area = getClientArea();
		ISettings settings = owner.getSettings();
		painter.paintBackground(e.gc, owner.getColorManager(), settings, area, false, false);
		Image arrow = ImageCache.getImage(owner.getColorManager().getTheme() == 4 ? "icons/o2007arrow.gif" : "icons/arrows.gif");
		int right = area.width;
		if (arrow != null)
		{
			right -= arrow.getBounds().width;
			e.gc.drawImage(arrow, right, area.height / 2 - arrow.getBounds().height / 2 + 1);
		}
		right -= settings.getToolBarSpacing();
		for (CustomButton item : items)
		{
			Image image = item.getToolBarImage();
			if (hiddenItems.contains(item) || image == null)
				continue;
			Rectangle bounds = new Rectangle(right - image.getBounds().width, area.height / 2 - image.getBounds().height / 2 + 1,
					image.getBounds().width, image.getBounds().height);
			if (item == selectedItem || bounds.contains(mouseX, mouseY))
				painter.paintBackground(e.gc, owner.getColorManager(), settings, bounds, item == selectedItem, true);
			e.gc.drawImage(image, bounds.x, bounds.y);
			right = bounds.x - settings.getToolBarSpacing();
		}
	}

	/**
	 * Keeps the items by sort number, highest first, so that paint lays them out leftwards.
	 */
	public void addItem(CustomButton button)
	{
		items.add(button);
		items.sort(Comparator.comparingInt(CustomButton::getNumber).reversed());
		redraw();
	}

	public void removeItem(CustomButton button)
	{
		items.remove(button);
		hiddenItems.remove(button);
		redraw();
	}

	public void removeAll()
	{
		items.clear();
		hiddenItems.clear();
		redraw();
	}

	public void setSelectedItem(CustomButton button)
	{
		selectedItem = button;
		redraw();
	}

	/**
	 * Keeps the button's item but no longer paints it.
	 */
	public void hideButton(CustomButton button)
	{
		hiddenItems.add(button);
		redraw();
	}

	/**
	 * Clicks are left to subclasses.
	 */
	@Override
	public void mouseDown(MouseEvent event)
	{
	}

	@Override
	public void mouseUp(MouseEvent event)
	{
	}

	@Override
	public void mouseDoubleClick(MouseEvent event)
	{
	}

	/**
	 * Remembers the pointer so that the item under it is painted highlighted.
	 */
	@Override
	public void mouseMove(MouseEvent event)
	{
		mouseX = event.x;
		mouseY = event.y;
		redraw();
	}
}
