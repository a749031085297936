/*
 * Command handler that validates, through ValidationScheduler, the UML package that UmlLabUtil
 * finds for the editor's resolved package.
 */
package com.velmetia.obf.constraintvisuals;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.handlers.AbstractDiagramHandler;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.umllab.validation.ValidationScheduler;

import org.eclipse.core.commands.ExecutionEvent;

public class ValidateModelConstraintsHandler extends AbstractDiagramHandler {
    @Override
    public void executeOnEditor( final ExecutionEvent event, final DiagramEditor editor ) {
        final org.eclipse.uml2.uml.Package package1 = UmlLabUtil.getPackageOf( editor.getResolvedPackage() );
        
        // When no package is found nothing is validated; a new RuntimeException is logged only so
        // the message comes with a stack trace.
        if ( package1 != null ) {
            ValidationScheduler.validate( package1 );
        }
        
        else {
            UmlLabLogger.getInstance().log( UmlLabMessages.ValidateModelConstraintsHandler_0, new RuntimeException() );
        }
    }
}
