/*
 * Quick fix for a problem marker that replaces every use of a type with another type the user
 * picks. run finds the marker's element, resolves its type and logs an error and stops if either
 * is missing. Otherwise it schedules a task on the UI display. The task opens a dialog over the
 * element's package and runs a replace-occurrences command with the old type and the chosen type
 * when the dialog is confirmed.
 */
package com.velmetia.obf.replacetype;

import com.velmetia.diagrams.filter.ReplaceOccurrencesDialog;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage;
import com.velmetia.umllab.operation.ReplaceOccurrencesCommand;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.identifierfix.ElementQuickFix;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.model.TypeResolver;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Type;

public class ReplaceTypeAction extends ElementQuickFix {
    private static final String TITLE = "Replace all Occurrences...";
    private static final String DESCRIPTION = "Replaces all occurrences of this data type with a type defined by the user.";

    public ReplaceTypeAction(final String resourcePath, final String uriFragment) {
        super(TITLE, DESCRIPTION, null, resourcePath, uriFragment);
    }

    @Override
    public void run(final IMarker marker) {
        // The element is looked up by the superclass from the resource path and URI fragment given
        // to the constructor.
        final EObject element = findElement();
        if (element == null) {
            StatusLog.getInstance().log3(LogMessage.Severity.ERROR, String.format("Cannot obtain element for marker '%s'.", marker));
            return;
        }

        // A null type is logged as an error and ends the fix.
        final Type type = TypeResolver.resolveType(element);
        if (type == null) {
            StatusLog.getInstance().log3(LogMessage.Severity.ERROR, String.format("Element is neither a TypedElement nor an Operation (marker '%s').", marker));
            return;
        }

        final Display display = DisplayUtil.getStandardDisplay();
        // asyncExec queues the task on the display thread, so run returns before the dialog opens.
        display.asyncExec(new ReplaceTypeTask(element, type, display));
    }

    private final class ReplaceTypeTask implements Runnable {
        private final EObject element;
        private final Type type;
        private final Display display;

        private ReplaceTypeTask(final EObject element, final Type type, final Display display) {
            this.element = element;
            this.type = type;
            this.display = display;
        }

        @Override
        public void run() {
            // The active shell becomes the dialog's parent.
            final Shell activeShell = display.getActiveShell();
            // The element is cast to a UML Element to find the package whose types the dialog
            // offers.
            final org.eclipse.uml2.uml.Package pkg = UmlLabUtil.getPackageOf((Element) element);
            final String message = String.format("Select a type to replace all occurrences of '%s'.", type.getQualifiedName());
            final ReplaceOccurrencesDialog dialog = new ReplaceOccurrencesDialog(pkg, message, activeShell);
            // The command runs only when the dialog closes with OK.
            if (dialog.open() == Window.OK) {
                executeCommand(new ReplaceOccurrencesCommand.Parameters(type, dialog.getSelectedType()));
            }
        }
    }
}
