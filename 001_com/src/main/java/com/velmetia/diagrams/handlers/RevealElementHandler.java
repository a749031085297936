package com.velmetia.diagrams.handlers;

import com.velmetia.diagrams.filter.ElementSelectionDialog;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage;
import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * A command handler used to reveal a selected element in the currently active diagram.
 * 
 */
public class RevealElementHandler extends AbstractDiagramHandler {
    @Override
    public void executeOnEditor(ExecutionEvent event, DiagramEditor editor) {
        final Shell shell = editor.getSite().getShell();
        // The picker is rooted at the package that UmlLabUtil.getRootPackage returns for the
        // editor's resolved package, not at the resolved package itself.
        final Package rootPackage = UmlLabUtil.getRootPackage(editor.getResolvedPackage().eResource());
        final String title = "Show or reveal element in diagram"; //$NON-NLS-1$
        final String message = "Select an element to reveal in the current diagram"; //$NON-NLS-1$

        final ElementSelectionDialog picker = new ElementSelectionDialog(rootPackage, title, message, false, shell);
        picker.setHelpAvailable(false);
        // Cancelling or closing the dialog reveals nothing.
        if (picker.open() == Window.OK) {
            for (Element element : picker.getSelectedElements()) {
                // Each element is revealed on its own, so one failure is reported and the loop
                // goes on with the remaining selections.
                try {
                    editor.revealElement(element);
                } catch (Exception e) {
                    StatusLog.getInstance().logWithException(LogMessage.Severity.ERROR,
                            "Unexpected error while trying to show element in diagram", e);
                }
            }
        }
    }
}
