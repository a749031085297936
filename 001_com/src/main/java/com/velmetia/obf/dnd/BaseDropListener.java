/*
 * Base drop-target listener that keeps one lazily created DropRequest2 per listener and refreshes
 * its drop location and operation detail on each update. The framework reads this same cached
 * request through getTargetRequest, so subclasses that extend updateTargetRequest only need to add
 * the dropped objects. The command decides enablement only while the event carries data.
 */
package com.velmetia.obf.dnd;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

import com.velmetia.obf.transfer.DropEventUtil;
import com.velmetia.obf.request.DropRequest2;

public abstract class BaseDropListener extends AbstractTransferDropTargetListener {

    private DropRequest2 dropRequest;

    public BaseDropListener(EditPartViewer viewer) {
        super(viewer);
    }

    public BaseDropListener(EditPartViewer viewer, Transfer xfer) {
        super(viewer, xfer);
    }

    @Override
    protected void updateTargetRequest() {
        DropRequest2 request = getDropRequest();
        request.setLocation(getDropLocation());
        request.setDetail(getCurrentEvent().detail);
    }

    protected DropRequest2 getDropRequest() {
        if (dropRequest == null)
            dropRequest = createDropRequest();
        return dropRequest;
    }

    protected DropRequest2 createDropRequest() {
        return new DropRequest2();
    }

    @Override
    public boolean isEnabled(DropTargetEvent event) {
        DropEventUtil.prepareEvent(event);
        // When event.data is null the command is not consulted and the superclass decides alone;
        // the check runs after DropEventUtil.prepareEvent.
        setEnablementDeterminedByCommand(event.data != null);
        return super.isEnabled(event);
    }

    @Override
    protected Request getTargetRequest() {
        // Returns the cached instance rather than a new one, so the changes made in
        // updateTargetRequest land on the request the framework actually uses.
        return getDropRequest();
    }

    @Override
    protected Request createTargetRequest() {
        return createDropRequest();
    }
}
