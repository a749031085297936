package com.velmetia.obf.reverseui;

import com.velmetia.codegen.util.ChangeSet;
import com.velmetia.codegen.util.ChangeSet.ChangeKind;
import com.velmetia.obf.viewers.LabelProviderBase;

public class ReverseLabelProvider extends LabelProviderBase {

    private final ChangeSet<?> model;

    public ReverseLabelProvider(final ChangeSet<?> model) {
        this.model = model;
    }

    @Override
    public String getText(Object element) {
        // Group nodes show their resource count. For example, three new resources give "3 "
        // followed by the NEW_FILES kind's toString(). A kind not listed below shows 0. Other
        // elements use the base label.
        if (element instanceof ChangeKind) {
            final ChangeKind kind = (ChangeKind) element;
            int size = 0;
            switch (kind) {
                case NEW_FILES:
                    size = model.getNewResources().size();
                    break;
                case DELETED_FILES:
                    size = model.getDeletedResources().size();
                    break;
                case CHANGED_FILES:
                    size = model.getChangedResources().size();
                default:
                    break;
            }
            return size + " " + kind.toString();
        }
        return super.getText(element);
    }

}
