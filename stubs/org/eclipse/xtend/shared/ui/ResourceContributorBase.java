/*
 * Stand-in for the base of the Xtend/Xpand shared UI resource contributors
 * (org.eclipse.xtend.shared.ui, not served): the parse errors of a workspace file become problem
 * markers on it.
 */
package org.eclipse.xtend.shared.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.internal.xtend.xtend.parser.ErrorHandler;
import org.eclipse.internal.xtend.xtend.parser.XtendError;
import org.eclipse.xtend.shared.ui.core.builder.XtendXpandMarkerManager;

public abstract class ResourceContributorBase {

	protected ErrorHandler getErrorHandler(final IStorage storage) {
		return new ErrorHandler() {
			public void handleError(XtendError error) {
				if (storage instanceof IFile) {
					try {
						XtendXpandMarkerManager.addErrorMarker((IFile) storage, error.getMessage(), IMarker.SEVERITY_ERROR,
								error.getStart(), error.getEnd());
					} catch (CoreException e) {
						Platform.getLog(ResourceContributorBase.class).log(e.getStatus());
					}
				}
			}
		};
	}
}
