package com.velmetia.obf.stereotypeui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;

/**
 * An abstract edit commit support, which can be extended to implement listeners that
 * hook up to several types of GUI widgets which have an "entry confirmed" or similar semantics.
 * 
 */
public abstract class EditCommitListener implements FocusListener, KeyListener, SelectionListener {

	/**
	 * Set while an Enter-triggered commit runs, so a focusLost arriving during that commit does
	 * not commit a second time.
	 */
	private boolean committing = false;

	private boolean enabled = true;

	/**
	 * Recorded even when disabled, so subclasses can see what triggered a commit or cancel.
	 */
	private TypedEvent lastEvent;

	public void focusGained(FocusEvent e) {
		lastEvent = e;
	}

	public void focusLost(FocusEvent e) {
		lastEvent = e;

		if (!enabled) {
			return;
		}

		if (!committing) {
			commit();
		}
	}

	protected TypedEvent getLastEvent() {
		return lastEvent;
	}

	public void keyPressed(KeyEvent e) {
		lastEvent = e;
	}

	public void keyReleased(KeyEvent e) {
		lastEvent = e;

		if (!enabled) {
			return;
		}

		// The typed character decides the action: CR commits, ESC cancels, and any other key goes
		// to onOtherKey.
		switch (e.character) {
		case SWT.CR:
			committing = true;
			commit();
			committing = false;
			break;
		case SWT.ESC:
			cancel();
			break;
		default:
			onOtherKey();
		}
	}

	/**
	 * Overridden by my subclasses to handle a keystroke other than CR or ESC.
	 */
	public void onOtherKey() {
		// nothing to do here
	}

	public void widgetSelected(SelectionEvent e) {
		lastEvent = e;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		lastEvent = e;

		if (!enabled) {
			return;
		}

		// Default selection commits directly, without the committing guard that Enter uses.
		commit();
	}

	public abstract void commit();

	public abstract void cancel();

	public void disable() {
		enabled = false;
	}

	public void enable() {
		enabled = true;
	}
}
