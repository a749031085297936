/*
 * Labels the group nodes of the change tree with the current size of the matching resource list.
 * The count is worked out on every call, so a viewer refresh shows current numbers, and other
 * elements get the default LabelProvider text.
 */
package com.velmetia.obf.reverse;

import com.velmetia.codegen.util.ResourceChangeSet;
import org.eclipse.jface.viewers.LabelProvider;

public class CheckTreeLabelProvider extends LabelProvider {
    
    private final ResourceChangeSet<?> codeModel;

    public CheckTreeLabelProvider(final ResourceChangeSet<?> codeModel) {
        this.codeModel = codeModel;
    }
    
    @Override
    public String getText(final Object element) {
        if (element instanceof ResourceChangeSet.ChangeKind) {
            ResourceChangeSet.ChangeKind g = (ResourceChangeSet.ChangeKind) element;
            int size = 0;
            switch (g) {
            case CHANGED_RESOURCES:
                size = this.codeModel.getChangedResources().size();
                break;
            case ADDED_RESOURCES:
                size = this.codeModel.getAddedResources().size();
                break;
            case REMOVED_RESOURCES:
                size = this.codeModel.getRemovedResources().size();
                break;
            }
            // For example, three added resources give "3 " followed by ADDED_RESOURCES.toString();
            // a kind outside the three cases would show 0.
            return new StringBuilder().append(size).append(" ").append(g.toString()).toString();
        }
        return super.getText(element);
    }

}
