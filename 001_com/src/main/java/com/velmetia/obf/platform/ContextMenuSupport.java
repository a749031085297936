package com.velmetia.obf.platform;

import org.eclipse.swt.SWT;

/**
 * Tells whether the diagram tools show the viewer's context menu themselves. Outside Windows, SWT
 * opens a control's context menu as soon as the right button goes down, which would cut off a drag
 * with that button; there the tools take the menu from the control and open it on button release.
 */
public final class ContextMenuSupport {

	private ContextMenuSupport() {
	}

	public static boolean isEnabled() {
		return !"win32".equals(SWT.getPlatform()); //$NON-NLS-1$
	}
}
