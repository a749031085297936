package com.velmetia.editor.handlers;

import org.eclipse.core.commands.ExecutionEvent;

import com.velmetia.obf.common.AbstractDomainHandler;
import com.velmetia.obf.domain.DiagramDomain;

/**
 * Refactoring handler whose onRefactor ignores both the event and the domain.
 */
public class NoOpRefactoringHandler extends AbstractDomainHandler
{

    /**
     * @see AbstractDomainHandler#onRefactor(ExecutionEvent, DiagramDomain)
     */
    @Override
    public void onRefactor (ExecutionEvent event, DiagramDomain refactoringDomain)
    {
        // do nothing
    }
}
