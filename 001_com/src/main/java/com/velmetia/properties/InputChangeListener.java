package com.velmetia.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;

/**
 * Listen for changes in an input field.  Fire a change event when the
 * user hits Enter, default-selects or focuses away from the input field. 
 */
public abstract class InputChangeListener implements FocusListener, KeyListener, SelectionListener {

	/**
	 * Set while Enter is handled, so a focus loss caused by handleInputChanged does not fire a
	 * second change.
	 */
	private boolean inEnterKey = false;
	
	/**
	 * While inactive, events are still recorded in lastEvent but no callback fires.
	 */
	private boolean active = true;
	
	private TypedEvent lastEvent;
	
	/**
	 * {@inheritDoc}
	 * Only records the event.
	 */
	public void focusGained(FocusEvent e) {
		lastEvent = e;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Fires a change event unless an Enter key is currently being handled.
	 */
	public void focusLost(FocusEvent e) {
		lastEvent = e;
		
		if (!active)
			return;
		
		if (!inEnterKey) {
			handleInputChanged();
		}
	}
	
	protected TypedEvent getLastEvent() {
		return lastEvent;
	}
	
	/**
	 * {@inheritDoc}
	 * Only records the event.
	 */
	public void keyPressed(KeyEvent e) {
		lastEvent = e;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Enter fires a change event at once, Escape cancels and any other
	 * key is passed to {@link #onOtherKey()}.
	 */
	public void keyReleased(KeyEvent e) {
		lastEvent = e;
		
		if (!active)
			return;
		
		// Matches the typed character, not the key code. Keys other than Enter and Escape go to
		// onOtherKey.
		switch (e.character) {
			case SWT.CR: inEnterKey = true;
					handleInputChanged();
					inEnterKey = false;
					break;
			case SWT.ESC: onCancelKey();
					break;
			default:
				onOtherKey();
		}
	}

	/**
	 * Does nothing by default; subclasses may override.
	 */
	public void onOtherKey() {
	}
	
	/**
	 * {@inheritDoc}
	 * Only records the event.
	 */
	public void widgetSelected(SelectionEvent e) {
		lastEvent = e;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Fires a change event on default selection.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		lastEvent = e;
		
		if (!active)
			return;
		
		handleInputChanged();
	}
	
	/**
	 * Handle the changes to the input.
	 */
	public abstract void handleInputChanged();
	
	/**
	 * Called when the user hits the Escape key. Does nothing by default; subclasses may override.
	 */
	public void onCancelKey() {
	}
	
	public void deactivate() {
		active = false;
	}
	
	public void activate() {
		active = true;
	}

}
