package com.velmetia.obf.dnd;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

import com.velmetia.obf.request.DropRequest2;
import com.velmetia.obf.transfer.DropEventUtil;

/**
 * A base transfer drop target listener which sets the drop request's location and detail.
 * Subclasses may supply another request by overriding the factory method.
 */
public abstract class AbstractDropTargetListener extends AbstractTransferDropTargetListener {

	/**
	 * One request is kept for the listener's lifetime. getRequest() creates it on first use, and
	 * every update writes into that same instance.
	 */
	private DropRequest2 request;

	/**
	 * Public constructor for the listener.
	 * @param viewer the graphical viewer instance.
	 */
	public AbstractDropTargetListener(EditPartViewer viewer) {
		super(viewer);
	}

	/**
	 * Public constructor for the listener.
	 * @param viewer the graphical viewer instance.
	 * @param xfer the {@link Transfer} instance.
	 */
	public AbstractDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}

	@Override
	protected void updateTargetRequest() {
		// Location and detail are refreshed on every update. Subclasses call this first and then
		// set the dropped objects on the same request.
		DropRequest2 dr = getRequest();
		dr.setLocation(getDropLocation());
		dr.setDetail(getCurrentEvent().detail);
	}

	/**
	 * Get the request associated with the listener, creating it on first use.
	 * @return the request.
	 */
	protected DropRequest2 getRequest() {
		if (request == null)
			request = createRequest();
		return request;
	}

	/**
	 * Create the request instance that {@link #getRequest()} caches.
	 * @return request.
	 */
	protected DropRequest2 createRequest() {
		return new DropRequest2();
	}

	@Override
	public boolean isEnabled(DropTargetEvent event) {
		// The event is prepared before its data is read by the check below.
		DropEventUtil.prepareEvent(event);
		// With transfer data present, enablement also depends on whether the target's command can
		// execute. Without data the command is not consulted.
		setEnablementDeterminedByCommand(event.data != null);
		return super.isEnabled(event);
	}

	@Override
	protected Request createTargetRequest() {
		return createRequest();
	}

	@Override
	protected Request getTargetRequest() {
		// GEF reads the target request through here, so it always gets the cached instance that
		// updateTargetRequest fills.
		return getRequest();
	}
}
