/*
 * Stand-in for Nebula's Collapsible Buttons widget, which no registry serves here: only what
 * this project's code and example call.
 */
package org.eclipse.nebula.widgets.collapsiblebuttons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;

/**
 * One button of the stack, with the smaller image it shows in the toolbar and its sort number.
 */
public class CustomButton extends Canvas
{
	private final String text;
	private final Image toolBarImage;
	private final int number;

	public CustomButton(CollapsibleButtons parent, String text, Image toolBarImage, int number)
	{
		super(parent, SWT.DOUBLE_BUFFERED);
		this.text = text;
		this.toolBarImage = toolBarImage;
		this.number = number;
		AbstractButtonPainter painter = new AbstractButtonPainter();
		addPaintListener(e -> {
			painter.paintBackground(e.gc, parent.getColorManager(), parent.getSettings(), getClientArea(),
					parent.getSelection() == this, false);
			e.gc.drawText(text, 8, 6, true);
		});
		addListener(SWT.MouseUp, e -> parent.selectItemAndLoad(this));
	}

	public String getText()
	{
		return text;
	}

	public Image getToolBarImage()
	{
		return toolBarImage;
	}

	public int getNumber()
	{
		return number;
	}
}
