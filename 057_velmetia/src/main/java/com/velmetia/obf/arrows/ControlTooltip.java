/*
 * Shows a label figure in a host figure, placed by a locator beside an SWT control, and can pop up
 * a hover tip for it. show or displayTip adds the label to the host and places it. Move and resize
 * listeners on the control place it again while it stays in the host. The hover tip goes through a
 * ToolTipHelper bound to the nearest FigureCanvas above the control, found once and cached.
 */
package com.velmetia.obf.arrows;

import com.velmetia.diagrams.locators.ControlRelativeLocator;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolTipHelper;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class ControlTooltip extends Label
{
	private Control target;
	private final IFigure host;
	private ControlListener controlListener;
	private DisposeListener disposeListener;
	private ToolTipHelper toolTipHelper;
	private Control canvasControl;
	private Locator locator;

	public ControlTooltip(IFigure host, Control target)
	{
		// By default the label is placed on the WEST side of the control through a
		// ControlRelativeLocator.
		this(host, target, new ControlRelativeLocator(target, PositionConstants.WEST));
	}
	
	public ControlTooltip(IFigure host, Control target, Locator locator)
	{
		this.host = host;
		this.locator = locator;
		setTarget(target);
	}
	
	public void show()
	{
		displayTip(false);
	}

	public void displayTip(boolean displayNow)
	{
		// The label must join the host first, since updateLocation does nothing while it has no
		// parent.
		addToHost();
		updateLocation();
		if (displayNow) showTipAtLocation();
	}
	
	public void showTipAtLocation()
	{
		if (hasToolTip())
		{
			Point draw2dLoc = getLocation();
			// The label's location is turned into display coordinates through the canvas, as the
			// tip helper needs.
			org.eclipse.swt.graphics.Point swtLoc = getCanvas().toDisplay(new org.eclipse.swt.graphics.Point(draw2dLoc.x, draw2dLoc.y));
			getToolTipHelper().displayToolTipNear(this, getToolTip(), swtLoc.x, swtLoc.y);
		}
	}

	private FigureCanvas findFigureCanvas() 
	{
		FigureCanvas figureCanvas = null;
		
		if (getTarget() != null)
		{
			Control parent = getTarget().getParent();
			
			// Walks up the control's parents, and stays null if no FigureCanvas is among them.
			while (!(parent instanceof FigureCanvas) && parent != null)
			{
				parent = parent.getParent();
			}
			
			if (parent instanceof FigureCanvas)
			{
				figureCanvas = (FigureCanvas)parent;
			}
		}
		return figureCanvas;
	}

	private boolean hasToolTip() 
	{
		return getToolTip() != null ? true : false;
	}

	private Control getCanvas() 
	{
		if (canvasControl == null)
		{
			canvasControl = findFigureCanvas();
		}
		return canvasControl;
	}
	
	public void hide()
	{
		removeFromHost();
	}
	
	private void removeFromHost() 
	{
		// Checked first because draw2d throws when asked to remove a figure that is not a child.
		if (host.getChildren().contains(this))
		{
			host.remove(this);
		}
	}

	private void updateLocation() 
	{
		if (getParent() == null)
		{
			return;
		}
		if (target == null || target.isDisposed())
		{
			return;
		}
		locator.relocate(this);
	}
	
	private ToolTipHelper getToolTipHelper() 
	{
		if (toolTipHelper == null)
		{
			toolTipHelper  = new ToolTipHelper(getCanvas());
		}
		return toolTipHelper;
	}
	
	@Override
	public void setIcon(Image image) 
	{
		super.setIcon(image);
		// A new icon can change the label's size, so its place is worked out again.
		updateLocation();
	}

	private void addToHost() 
	{
		if (host.getChildren().contains(this) == false)
		{
			host.add(this);
		}
	}

	public void setToolTipText(String text)
	{
		// A plain Label tip is created on first use; a tip of another figure type keeps its
		// content and ignores the text.
		if (getToolTip() == null)
		{
			setToolTip(new Label());
		}
		if (getToolTip() instanceof Label)
		{
			((Label)getToolTip()).setText(text);
		}
	}
	
	public Control getTarget() {
		return target;
	}

	public void setTarget(Control target) 
	{
		// Listeners come off the old control before the switch, so it no longer moves this label.
		if (this.target != target)
		{
			detachListeners();
			this.target = target;
			attachListeners();
		}
	}
	
	private void attachListeners()
	{
		if (target != null)
		{
			target.addDisposeListener(getDisposeListener());
			target.addControlListener(getControlListener());
		}
	}
	
	private void detachListeners()
	{
		if (target != null)
		{
			target.removeControlListener(getControlListener());
			target.removeDisposeListener(getDisposeListener());
		}
	}

	/**
	 * One listener is kept and reused so that the remove calls find the same object that was
	 * added.
	 */
	private DisposeListener getDisposeListener() 
	{
		if (disposeListener == null)
		{
			disposeListener = new DisposeListener() {
				
				@Override
				public void widgetDisposed(DisposeEvent e) 
				{
					// A disposed control drops both listeners; the reference stays, and
					// updateLocation skips it through isDisposed.
					detachListeners();
				}
			};
		}
		return disposeListener;
	}

	private ControlListener getControlListener() 
	{
		if (controlListener == null)
		{
			controlListener = new ControlAdapter()
			{
				@Override
				public void controlMoved(ControlEvent e) 
				{
					updateLocation();
				}
				
				@Override
				public void controlResized(ControlEvent e) 
				{
					updateLocation();
				}
			};
		}
		return controlListener;
	}
}
