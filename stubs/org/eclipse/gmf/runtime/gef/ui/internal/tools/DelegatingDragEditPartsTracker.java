package org.eclipse.gmf.runtime.gef.ui.internal.tools;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.tools.DragEditPartsTracker;

/**
 * Stand-in for the GMF runtime's DelegatingDragEditPartsTracker (GMF runtime is not served): a
 * drag tracker started on one edit part, which it selects, while the drag moves another edit part
 * (the delegate, such as the owner of a label).
 */
public class DelegatingDragEditPartsTracker extends DragEditPartsTracker {

	private final EditPart delegate;

	public DelegatingDragEditPartsTracker(EditPart sourceEditPart, EditPart delegate) {
		super(sourceEditPart);
		this.delegate = delegate;
	}

	@Override
	protected List createOperationSet() {
		return Collections.singletonList(delegate);
	}
}
