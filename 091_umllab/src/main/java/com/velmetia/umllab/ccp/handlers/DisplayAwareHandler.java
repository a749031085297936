/*
 * Ties a command handler's enabled state to focus changes: a display-wide focus-in filter
 * recomputes enablement from isHandled, and dispose removes that filter.
 */
package com.velmetia.umllab.ccp.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Abstract handler which updates its enabled state whenever a focus-in event
 * is fired on the current display.
 */
public abstract class DisplayAwareHandler extends AbstractHandler {

	/**
	 * Captured during construction; it is null when the handler is built off the UI thread, and
	 * then no filter is installed.
	 */
	private Display display = Display.getCurrent();
	private Listener listener ;
	
	public DisplayAwareHandler() {
		if ( display != null ) {
			listener = new Listener() {
				public void handleEvent(Event event) {
					DisplayAwareHandler.this.updateEnablement();
				}
			};
			display.addFilter( SWT.FocusIn, listener );
		}
	}
	
	private void updateEnablement() {
		setBaseEnabled( isHandled() );
	}
	
	@Override
	public void dispose() {
		// Removal is skipped once the display is disposed, since calls on a disposed display fail.
		if ( display != null && listener != null && !display.isDisposed() ) {
			display.removeFilter( SWT.FocusIn, listener );
		}
		listener = null;
		super.dispose();
	}
	
	@Override
	public boolean isHandled() {
		return super.isHandled();
	}
}
