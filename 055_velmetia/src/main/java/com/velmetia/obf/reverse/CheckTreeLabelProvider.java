package com.velmetia.obf.reverse;

import com.velmetia.codegen.util.CodeModel;
import com.velmetia.obf.viewers.ElementLabelProvider;

/**
 * Labels a group node with its file count followed by the group's toString, e.g. 3 changed files
 * give "3 " plus the CHANGED text. Other elements keep the inherited label.
 */
public class CheckTreeLabelProvider extends ElementLabelProvider {
    
    private final CodeModel<?> codeModel;

    public CheckTreeLabelProvider(final CodeModel<?> codeModel) {
        this.codeModel = codeModel;
    }
    
    @Override
    public String getText(final Object element) {
        if (element instanceof CodeModel.FileGroup) {
            CodeModel.FileGroup g = (CodeModel.FileGroup) element;
            // Stays 0 for any group that the switch does not list.
            int size = 0;
            switch (g) {
            case CHANGED:
                size = this.codeModel.getChangedFiles().size();
                break;
            case NEW:
                size = this.codeModel.getNewFiles().size();
                break;
            case DELETED:
                size = this.codeModel.getDeletedFiles().size();
                break;
            }
            return new StringBuilder().append(size).append(" ").append(g.toString()).toString();
        }
        return super.getText(element);
    }

}
