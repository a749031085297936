/*
 * Static helpers for the modeling tool's user interface. Two methods build field decorations for
 * SWT controls. The content assist decoration takes its hover text from the workbench binding for
 * the content assist command, and a separate method turns that binding into a single key stroke,
 * with CTRL+SPACE as fallback. Other helpers ask the user before deleting elements that own nested
 * namespaces and find the project behind a workbench selection. Nothing is cached; each call
 * queries the workbench again.
 */
package com.velmetia.obf.ui;

import com.velmetia.umllab.dialogs.DeleteContentDialog;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.obf.saveables.ModelUiRunner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.bindings.Trigger;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;

public class UiHelper {
    public static ControlDecoration createContentAssistDecoration(Control control) {
        FieldDecorationRegistry reg = FieldDecorationRegistry.getDefault();
        // Shown at the top left only while the control has focus, with a hover whose text reports
        // the current content assist binding.
        ControlDecoration decoration = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
        decoration.setShowOnlyOnFocus(true);
        decoration.setShowHover(true);
        decoration.setDescriptionText(UiHelper.getContentAssistDescription());
        decoration.setImage(reg.getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage());
        return decoration;
    }

    public static ControlDecoration createInformationDecoration(Control control) {
        FieldDecorationRegistry reg = FieldDecorationRegistry.getDefault();
        // Placed at the bottom left without description text, so callers set the text they need.
        ControlDecoration decoration = new ControlDecoration(control, SWT.BOTTOM | SWT.LEFT);
        decoration.setShowOnlyOnFocus(true);
        decoration.setShowHover(true);
        decoration.setImage(reg.getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
        return decoration;
    }

    /**
     * Returns the KeyStroke that is configured or defaulted to invoke Content assist proposals.
     */
    @SuppressWarnings("restriction")
    public static KeyStroke getContentAssistKeyStroke() {
        try {
            IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
            // Asks for the best active binding of the standard content assist command; null means
            // nothing is bound and the default below is used.
            TriggerSequence triggers = bindingService.getBestActiveBindingFor("org.eclipse.ui.edit.text.contentAssist.proposals");
            if (triggers != null) {
                try {
                    int naturalKey = 0;
                    int modifierKeys = 0;
                    // Folds a whole key sequence into one stroke: the first nonzero natural key is
                    // kept and the modifiers of every stroke are ORed together. Example: for the
                    // sequence CTRL+Q then SPACE, Q comes from the first stroke and SPACE is
                    // ignored. The result is CTRL+Q, with a warning because the sequence has two
                    // triggers.
                    for (Trigger trigger : triggers.getTriggers()) {
                        if (trigger instanceof KeyStroke) {
                            KeyStroke key = (KeyStroke) trigger;
                            if (naturalKey == 0) {
                                naturalKey = key.getNaturalKey();
                            }
                            if (key.getModifierKeys() != KeyStroke.NO_KEY) {
                                modifierKeys |= key.getModifierKeys();
                            }
                        }
                    }

                    KeyStroke keyStroke = KeyStroke.getInstance(modifierKeys, naturalKey);
                    // A sequence longer than one trigger logs a warning that names the combined
                    // stroke to be used.
                    if (triggers.getTriggers().length > 1) {
                        StatusLog.getInstance().log3(Severity.WARNING, "Content Assist: KeySequence with more than one elements defined '"
                                + triggers.format()
                                + "'. Use '" + keyStroke.format() + " to invoke content asssist'.");
                    }
                    return keyStroke;
                } catch (Exception ex) {
                    // Any failure while building the stroke is logged and falls through to the
                    // default below.
                    StatusLog.getInstance().logWithException(Severity.ERROR, "Unrecognized key binding configured: " + triggers.format(), ex);
                }
            }

            // Default when no binding exists or building one failed. Only parsing this text can
            // raise the ParseException handled below, and that case yields null.
            return KeyStroke.getInstance("CTRL+SPACE");
        } catch (ParseException e) {
            StatusLog.getInstance().logWithException(Severity.ERROR, "Failed to create KeyStroke instance for Content Assist", e);
            return null;
        }
    }

    /**
     * Returns a text representation of an active binding for content assist or <code>null</code>.
     */
    @SuppressWarnings("restriction")
    private static String getContentAssistBindingText() {
        IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        // The null case makes getContentAssistDescription return the "unavailable" message.
        return bindingService.getBestActiveBindingFormattedFor("org.eclipse.ui.edit.text.contentAssist.proposals");
    }

    /**
     * Creates the default description string for content assist decorations
     */
    public static String getContentAssistDescription() {
        String binding = getContentAssistBindingText();
        if (binding != null) {
            return String.format("Content assist is available (%s).", binding);
        }
        return "Content assist is unavailable.";
    }

    /**
     * If the elements being deleted contain nested Namespaces, ask for confirmation.
     *
     * @return <code>true</code> if the deletion may proceed
     */
    public static boolean confirmNamespaceDeletion(Shell shell, final EObject[] toDelete) {
        // A set, so a namespace reached from two deleted elements, for example a parent and its
        // own child, is listed once.
        final Set<Namespace> namespaces = new HashSet<Namespace>();
        for (EObject test : toDelete) {
            if (test instanceof Element) {
                // Only elements owned by each deleted element are collected, not the deleted
                // elements themselves; objects that are not Elements are ignored.
                collectNestedNamespaces((Element) test, namespaces);
            }
        }
        if (!namespaces.isEmpty()) {
            // Without a shell no dialog is shown and the deletion proceeds.
            if (shell != null) {
                // A one-element array, because the anonymous Runnable cannot assign a local
                // variable. It carries the dialog outcome back and is true only when the user
                // chose OK.
                final boolean[] result = new boolean[1];
                ModelUiRunner.runOnDisplay(shell.getDisplay(), new Runnable() {
                    @Override
                    public void run() {
                        DeleteContentDialog dialog = new DeleteContentDialog(shell, namespaces.toArray());
                        result[0] = dialog.open() == Window.OK;
                    }
                });
                return result[0];
            }
        }
        return true;
    }

    private static void collectNestedNamespaces(Element root, Set<Namespace> namespaces) {
        // The search descends only through Namespaces: an owned element that is not a Namespace is
        // neither collected nor searched, so namespaces beneath it are not reached.
        for (Iterator it = root.getOwnedElements().iterator(); it.hasNext();) {
            Element element = (Element) it.next();
            if (element instanceof Namespace) {
                namespaces.add((Namespace) element);
                collectNestedNamespaces((Namespace) element, namespaces);
            }
        }
    }

    public static final String getProjectName(IStructuredSelection selection) {
        IProject project = getProjectFromSelection(selection);
        // Null when no project can be found from the selection.
        return project != null ? project.getName() : null;
    }

    public static final IProject getProjectFromSelection(IStructuredSelection selection) {
        if (selection != null) {
            // The first element that is a workspace resource or a Java element decides the project
            // and other elements are skipped; a null or unmatched selection yields null.
            for (Object element : selection.toArray()) {
                if (element instanceof IResource) {
                    return ((IResource) element).getProject();
                } else if (element instanceof IJavaElement) {
                    return ((IJavaElement) element).getJavaProject().getProject();
                }
            }
        }

        return null;
    }

}
