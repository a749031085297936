/*
 * Drop listener for EMF local transfers. After the base location and detail update, it fills the
 * request with the elements that DropEventUtil extracts from the current event.
 */
package com.velmetia.obf.dnd;

import org.eclipse.emf.edit.ui.dnd.LocalTransfer;
import org.eclipse.gef.EditPartViewer;

import com.velmetia.obf.transfer.DropEventUtil;

public class EmfDropListener extends BaseDropListener {

    public EmfDropListener(EditPartViewer viewer) {
        super(viewer, LocalTransfer.getInstance());
    }

    @Override
    protected void updateTargetRequest() {
        super.updateTargetRequest();
        getDropRequest().setObjects(DropEventUtil.elementsOf(getCurrentEvent()));
    }
}
