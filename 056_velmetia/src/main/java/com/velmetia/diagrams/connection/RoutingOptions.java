/*
 * Mutable holder of per-connection routing flags: whether the source and target ends are locked,
 * and visible, hovered and selectable states, plus an optional collection of target parts.
 */
package com.velmetia.diagrams.connection;

import java.util.Collection;

import org.eclipse.gef.GraphicalEditPart;

public class RoutingOptions {

	private boolean sourceLocked;
	private boolean targetLocked;
	/**
	 * Visible defaults to true; every other flag starts false, and targets starts null.
	 */
	private boolean visible = true;
	private boolean hovered;
	private boolean selectable;

	private Collection<? extends GraphicalEditPart> targets;

	public RoutingOptions() {
		this(false, false);
	}

	public RoutingOptions(boolean sourceLocked, boolean targetLocked) {
		setSourceLocked(sourceLocked);
		setTargetLocked(targetLocked);
	}

	public boolean getHovered() {
		return hovered;
	}

	public void setHovered(boolean hovered) {
		this.hovered = hovered;
	}

	public boolean getSourceLocked() {
		return sourceLocked;
	}

	public void setSourceLocked(boolean sourceLocked) {
		this.sourceLocked = sourceLocked;
	}

	/**
	 * Returns the stored collection itself, typed loosely; it is null until setTargets is called.
	 */
	public Collection<?> getTargets() {
		return targets;
	}

	public void setTargets(Collection<? extends GraphicalEditPart> targets) {
		this.targets = targets;
	}

	public boolean getTargetLocked() {
		return targetLocked;
	}

	public void setTargetLocked(boolean targetLocked) {
		this.targetLocked = targetLocked;
	}

	public boolean getVisible() {
		return this.visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean getSelectable() {
		return selectable;
	}
}
