package com.velmetia.obf.contentassist;

import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.diagrams.editor.EditorMessages;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels content-assist entries by the proposal's own label and shows no image.
 */
public class ProposalLabelProvider extends BaseLabelProvider implements ILabelProvider {


    @Override
    public Image getImage(Object element) {

        return null;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof ElementProposal) {
            return ((ElementProposal) element).getLabel();
        }
        // For any other object, the label is a message formatted with that object's class name. A
        // null element would throw here.
        return String.format(EditorMessages.LabelProvider_0, element.getClass().getName());
    }

    
}
