package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;

import com.velmetia.obf.common.AbstractDomainHandler;
import com.velmetia.editor.DiagramEditor;

/**
 * Refactoring handler whose onRefactor ignores both the event and the domain.
 */
public class NoOpRefactoringHandler extends AbstractDomainHandler
{

    /**
     * @see AbstractDomainHandler#onRefactor(ExecutionEvent, DiagramEditor)
     */
    @Override
    public void onRefactor (ExecutionEvent event, DiagramEditor refactoringDomain)
    {
        // do nothing
    }
}
