package com.velmetia.obf.reverseui;

import com.velmetia.codegen.util.ResourceChangeSet;
import com.velmetia.codegen.util.ResourceChangeSet.ChangeKind;
import org.eclipse.jface.viewers.LabelProvider;

public class ReverseLabelProvider extends LabelProvider {

    private final ResourceChangeSet<?> model;

    public ReverseLabelProvider(final ResourceChangeSet<?> model) {
        this.model = model;
    }

    @Override
    public String getText(Object element) {
        // Group nodes show their resource count. For example, three new resources give "3 "
        // followed by the ADDED_RESOURCES kind's toString(). A kind not listed below shows 0. Other
        // elements use the base label.
        if (element instanceof ChangeKind) {
            final ChangeKind kind = (ChangeKind) element;
            int size = 0;
            switch (kind) {
                case ADDED_RESOURCES:
                    size = model.getAddedResources().size();
                    break;
                case REMOVED_RESOURCES:
                    size = model.getRemovedResources().size();
                    break;
                case CHANGED_RESOURCES:
                    size = model.getChangedResources().size();
                default:
                    break;
            }
            return size + " " + kind.toString();
        }
        return super.getText(element);
    }

}
