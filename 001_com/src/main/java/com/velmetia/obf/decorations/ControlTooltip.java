/*
 * A label that attaches to a given parent figure when shown and detaches when hidden, and is
 * placed by a Locator, by default a ControlLocator on the control with 8. It listens to the SWT
 * control's move and resize events to relocate itself, and it drops both listeners when that
 * control is disposed. When asked, it pops up its own tool-tip near itself through a
 * ToolTipHelper. That helper is built lazily on the enclosing FigureCanvas, which is found by
 * walking up the control's parents and then cached.
 */
package com.velmetia.obf.decorations;

import com.velmetia.diagram.locators.ControlLocator;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.ToolTipHelper;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

public class ControlTooltip extends Label {
	private Control control;
	private final IFigure parent;
	private ControlListener controlListener;
	private DisposeListener disposeListener;
	private ToolTipHelper toolTipHelper;
	private Control canvas;
	private Locator locator;
	
	public ControlTooltip(IFigure parent, Control canvas) {
		this(parent, canvas, new ControlLocator(canvas, 8));
	}
	
	public ControlTooltip(IFigure parent, Control canvas, Locator locator) {
		super();
		this.parent = parent;
		this.locator = locator;
		// Because control starts null, any non-null canvas passes setControl's inequality check
		// and gets both listeners registered.
		setControl(canvas);
	}
	
	public void show() {
		show(false);
	}
	
	public void show(boolean showToolTip) {
		// Attaching must come first, because relocate does nothing while getParent() is null.
		addToParent();
		relocate();
		if (showToolTip)
			displayNear();
	}

	public void displayNear() {
		if (hasToolTip()) {
			Point location = getLocation();
			// The label's location is converted from canvas-relative to display coordinates, which
			// the helper needs to position the popup on screen.
			org.eclipse.swt.graphics.Point p = getCanvas().toDisplay(new org.eclipse.swt.graphics.Point(location.x, location.y));
			getToolTipHelper().displayToolTipNear(this, getToolTip(), p.x, p.y);
		}
	}
	
	/**
	 * Finds the FigureCanvas the Label belongs to. This canvas is important in
	 * computing screen coordinates for the displaying tool-tip.
	 * 
	 * @return FigureCanvas
	 */
	private FigureCanvas findFigureCanvas() {
		FigureCanvas canvas = null;
		if (getControl() != null) {
			// The search starts at the control itself, so a FigureCanvas control is returned directly.
			// If no FigureCanvas ancestor exists, the result is null.
			Control parent = getControl();
			while (!(parent instanceof FigureCanvas) && parent != null)
				parent = parent.getParent();
			if (parent instanceof FigureCanvas)
				canvas = (FigureCanvas) parent;
		}
		return canvas;
	}

	private boolean hasToolTip() {
		if (getToolTip() != null)
			return true;
		return false;
	}
	
	private Control getCanvas(){
		// The lookup is cached once it finds a canvas; while none is found it is retried on each
		// call.
		if (canvas == null)
			canvas = findFigureCanvas();
		return canvas;
	}

	public void hide() {
		removeFromParent();
	}

	private void removeFromParent() {
		// The membership check makes hide harmless when the label is already detached.
		if (parent.getChildren().contains(this))
			parent.remove(this);
	}

	private void relocate() {
		// Relocating is skipped while the label is unattached or the control is gone or disposed.
		if (getParent() != null && control != null && !control.isDisposed())
			locator.relocate(this);
	}

	private ToolTipHelper getToolTipHelper() {
		// The helper is bound to whichever canvas is found on the first popup and is reused
		// afterwards.
		if (toolTipHelper == null)
			toolTipHelper = new ToolTipHelper(getCanvas());
		return toolTipHelper;
	}

	@Override
	public void setIcon(Image image) {
		super.setIcon(image);
		// A new icon can change the label's size, so its position is recomputed.
		relocate();
	}
	
	private void addToParent() {
		// The check keeps repeated show calls from adding the label twice.
		if (!parent.getChildren().contains(this))
			parent.add(this);
	}
	
	public void setTooltipText(String tooltipText) {
		// A Label tool-tip is created on first use. If a tool-tip of another figure type was set
		// earlier, the text is ignored.
		if (getToolTip() == null)
			setToolTip(new Label());
		if (getToolTip() instanceof Label)
			((Label)getToolTip()).setText(tooltipText);
	}

	public Control getControl() {
		return control;
	}

	public void setControl(Control value) {
		// Setting the same control again is a no-op, so listeners are never registered twice.
		if (this.control != value) {
			unregisterListeners();
			this.control = value;
			registerListeners();
		}
	}

	private void registerListeners() {
		if (control != null) {
			control.addDisposeListener(getDisposeListener());
			control.addControlListener(getControlListener());
		}
	}
	
	private void unregisterListeners() {
		if (control != null) {
			// The cached listener instances are reused, so removal matches exactly what was added.
			control.removeControlListener(getControlListener());
			control.removeDisposeListener(getDisposeListener());
		}
	}

	private DisposeListener getDisposeListener() {
		if (disposeListener == null) {
			disposeListener = new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					// Both listeners are detached from the disposing control, while the control
					// field stays set. A later relocate then stops at the isDisposed check.
					unregisterListeners();
				}
			};
		}
		return disposeListener;
	}
	
	private ControlListener getControlListener() {
		if (controlListener == null) {
			// ControlAdapter lets only move and resize be handled; both just reposition the label.
			controlListener = new ControlAdapter() {
				public void controlMoved(ControlEvent e) {
					relocate();
				}
				
				@Override
				public void controlResized(ControlEvent e) {
					relocate();
				}
			};
		}
		return controlListener;
	}
}
