package com.velmetia.obf.tree;

import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.PlatformUI;

/**
 * This is a convenience adapter that provides an
 * <code>ILabelProvider</code> that is decorated, all the while running on top 
 * of a {@link StyledCellLabelProvider}.
 */
public class DecoratedLabelProvider extends DecoratingStyledCellLabelProvider 
        implements ILabelProvider {
    
    /**
     * Decorates the given {@link IStyledLabelProvider} using the workbench's default
     * label decorator.
     */
    public DecoratedLabelProvider(IStyledLabelProvider provider) {
        // Requires a running workbench at construction time, because the decorator comes from its
        // decorator manager.
        super(provider, PlatformUI.getWorkbench().getDecoratorManager()
                .getLabelDecorator(), DecorationContext.DEFAULT_CONTEXT);
    }

    /** 
     * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
     */
    public String getText(Object element) {
        // The plain text is the styled text without its styles, so both label kinds show the same
        // string.
        return getStyledText(element).getString();
    }

}
