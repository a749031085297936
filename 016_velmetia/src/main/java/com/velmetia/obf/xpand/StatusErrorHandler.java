package com.velmetia.obf.xpand;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.internal.xtend.xtend.parser.ErrorHandler;

/**
 * This interface extends the xtend <code>ErrorHandler</code> class with an
 * eclipse <code>IStatus</code>. This status can be used for more specific error
 * reporting.
 */
public interface StatusErrorHandler extends ErrorHandler {

	/**
	 * Adds the given status to the error list of this handler.
	 * 
	 * @param error instance of an IStatus (should be not <code>null</code>)
	 */
	void handleError(IStatus error);

	/**
	 * Checks if this error or status handler has errors.
	 * 
	 * @return <code>true</code> if the error or status list is not empty,
	 *         <code>false</code> otherwise.
	 */
	boolean hasErrors();

}
