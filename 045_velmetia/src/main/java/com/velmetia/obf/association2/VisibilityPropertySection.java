/*
 * Shows the UML visibility of the currently selected named elements as four radio buttons in a
 * tabbed property sheet and lets the user change it. createControls builds a label and the buttons
 * in a form layout. setInput fills the inherited elements list from the workbench selection.
 * refresh makes the buttons match that list. Each button has its own listener bound to one
 * VisibilityKind, which turns a click into set-visibility commands for every element in the list
 * and runs them through executeCommands.
 */
package com.velmetia.obf.association2;

import com.velmetia.umllab.operation.SetVisibilityCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.properties.ElementPropertySection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

public class VisibilityPropertySection extends ElementPropertySection<NamedElement> {

    /**
     * Assigned only in createControls; refresh dereferences all four, so controls must be created
     * before refresh runs on a non-empty selection.
     */
    private Button publicButton, privateButton, protectedButton, packageButton;

    private CLabel label;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);

        Composite composite = getWidgetFactory().createFlatFormComposite(parent);
        // The label is the vertical anchor: every button below is centered on it rather than on
        // the composite's top.
        label = getWidgetFactory().createCLabel(composite, Messages.VisibilityPropertySection_1 + ":", SWT.NONE);
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.top = new FormAttachment(0, 4);
        label.setLayoutData(data);

        publicButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_2,
                SWT.RADIO | SWT.LEFT);
        FormData data1 = new FormData();
        // Only the first button uses a fixed offset (85 pixels from the left edge) to clear the
        // label. Each later button attaches 15 pixels to the right of the one created before it,
        // so the creation order fixes the left-to-right order.
        data1.left = new FormAttachment(0, 85);
        data1.top = new FormAttachment(label, 0, SWT.CENTER);
        publicButton.setLayoutData(data1);
        publicButton.addSelectionListener(new ButtonListener(VisibilityKind.PUBLIC_LITERAL));

        privateButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_3,
                SWT.RADIO | SWT.LEFT);
        FormData data2 = new FormData();
        data2.left = new FormAttachment(publicButton, 15);
        data2.top = new FormAttachment(label, 0, SWT.CENTER);
        privateButton.setLayoutData(data2);
        privateButton.addSelectionListener(new ButtonListener(VisibilityKind.PRIVATE_LITERAL));

        protectedButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_4,
                SWT.RADIO | SWT.LEFT);
        FormData data3 = new FormData();
        data3.left = new FormAttachment(privateButton, 15);
        data3.top = new FormAttachment(label, 0, SWT.CENTER);
        protectedButton.setLayoutData(data3);
        protectedButton.addSelectionListener(new ButtonListener(VisibilityKind.PROTECTED_LITERAL));

        packageButton = getWidgetFactory().createButton(composite, Messages.VisibilityPropertySection_5,
                SWT.RADIO | SWT.LEFT);
        FormData data4 = new FormData();
        data4.left = new FormAttachment(protectedButton, 15);
        data4.top = new FormAttachment(label, 0, SWT.CENTER);
        packageButton.setLayoutData(data4);
        packageButton.addSelectionListener(new ButtonListener(VisibilityKind.PACKAGE_LITERAL));

    }

    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
        super.setInput(part, selection);
        // Whatever this loads becomes the elements list that refresh reads and the button
        // listeners write to.
        loadElements(selection, NamedElement.class, Element.class);
    }

    /**
     * One instance per button, each holding the visibility that button applies; it reads the outer
     * section's elements at click time, not at creation.
     */
    private final class ButtonListener implements SelectionListener {

        private VisibilityKind kind;

        private ButtonListener(VisibilityKind kind) {
            this.kind = kind;
        }

        @Override
        public void widgetDefaultSelected(SelectionEvent arg0) {
            // no need to implement
        }

        @Override
        public void widgetSelected(SelectionEvent event) {
            if (event.widget instanceof Button) {
                Button button = (Button) event.widget;
                // SWT sends a selection event both to the radio button being turned off and to the
                // one being turned on. Returning on the deselected one means a click runs one
                // batch of commands, not two.
                if (!button.getSelection()) {
                    return;
                }
                // One argument set per element, so a multi-selection is changed in a single
                // executeCommands call labelled with VisibilityPropertySection_0. An empty list
                // still reaches executeCommands with no changes.
                List<UmlCommandArguments> changes = new ArrayList<UmlCommandArguments>();
                for (NamedElement namedElement : elements) {
                    changes.add(new SetVisibilityCommand.Arguments(namedElement, kind));
                }
                executeCommands(Messages.VisibilityPropertySection_0, changes);
            }

        }

    }

    @Override
    public void refresh() {
        // With nothing loaded, the buttons keep whatever state they had before.
        if (elements.isEmpty()) {
            return;
        }
        // Clearing all four first means mixed visibilities end with no button checked.
        publicButton.setSelection(false);
        privateButton.setSelection(false);
        protectedButton.setSelection(false);
        packageButton.setSelection(false);

        // select a button only if all selected elements share the same visibility
        VisibilityKind k = null;
        // For example, [PUBLIC, PUBLIC] leaves k as PUBLIC, while [PUBLIC, PRIVATE] resets k to
        // null at the second element and stops the loop.
        for (Iterator<NamedElement> it = elements.iterator(); it.hasNext();) {
            NamedElement namedElement = it.next();
            VisibilityKind kind = namedElement.getVisibility();
            if (k == null) {
                k = kind;
            } else if (!kind.equals(k)) {
                k = null;
                break;
            }
        }
        if (k != null) {
            // The switch has no default, so a kind other than these four leaves every button
            // cleared.
            switch (k) {
                case PROTECTED_LITERAL:
                    protectedButton.setSelection(true);
                    break;
                case PRIVATE_LITERAL:
                    privateButton.setSelection(true);
                    break;
                case PUBLIC_LITERAL:
                    publicButton.setSelection(true);
                    break;
                case PACKAGE_LITERAL:
                    packageButton.setSelection(true);
                    break;
            }
        }

    }

}
