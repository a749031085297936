/*
 * Turns a parsed attribute text into an undoable model change for a class diagram.
 * createEditSession reads the model element behind the edited edit part. On a classifier it looks
 * for a non-association attribute of the requested name and either edits it or creates a new one;
 * on a property it edits that property. Creation is bundled with a height adjustment of the
 * classifier edit part, while edits collect one argument object per changed field.
 * OperationExecutor turns the arguments into a command, and an EditSession carries it with the
 * editor and its shell; canHandle admits only ATTRIBUTE requests.
 */
package com.velmetia.obf.directedit;


import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.obf.commands.AdjustHeightOperation;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.edit.EditHandler;
import com.velmetia.obf.edit.EditSession;
import com.velmetia.uml.packages.CreateAndSetDataTypeOperation;
import com.velmetia.uml.packages.CreateAttributeOperation;
import com.velmetia.uml.packages.CreateAttributeWithNewTypeOperation;
import com.velmetia.obf.commands.TextEditCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.SetDefaultValueCommand;
import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.umllab.operation.SetVisibilityCommand;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.Cardinality;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

public class AttributeEditHandler
        extends EditHandler {

    public AttributeEditHandler(ProposalTextCellEditor requestContext) {
        super(requestContext);
    }

    @Override
    public EditSession createEditSession(ParseNode request) {
        // Stays null when an existing attribute already matches the request in every field, so the
        // caller gets no session and nothing is run.
        EditSession result = null;
        DiagramEditor editingDomain = DiagramUtils.getEditorOf(getEditor().getEditPart());

        Classifier classifier = null;
        Property attr = null;
        // At most one of classifier and attr is set here: attr when the edit part shows a
        // property, classifier when it shows a classifier.
        if (DiagramUtils.getModelElementOf(getEditor().getEditPart()) instanceof Classifier) {
            classifier =
                (Classifier) DiagramUtils.getModelElementOf(getEditor().getEditPart());
        } else if (DiagramUtils.getModelElementOf(getEditor().getEditPart()) instanceof Property) {
            attr =
                (Property) DiagramUtils.getModelElementOf(getEditor().getEditPart());
        }

        boolean hasType = request.getTypeName() != null;
        if (!hasType && request.getValue() == null) {
            // neither a type name nor a default value was given
            throw new com.velmetia.editing.parse.ParseException(Messages.AttributeNameHandler_0, null);
        }

        CompositeOperation.Data command = null;

        Type type = null;
        if (hasType) {
            // resolveType comes from EditHandler. A null result with hasType true means the typed
            // name could not be resolved, which selects the create-by-name and set-by-name
            // branches below.
            type = resolveType(request);
        }

        if (attr == null) {
            // Looks up an existing attribute by exact name, and the first match wins. Properties
            // that belong to an association are skipped, so an association end of the same name is
            // not picked up as the attribute.
            Iterator<?> attribs = classifier.getAttributes().iterator();
            while (attribs.hasNext()) {
                Property element = (Property) attribs.next();

                if (request.getName().equals(element.getName())) {
                    if (element.getAssociation() == null) {
                        attr = element;
                        break;
                    }
                }
            }
        }

        if (attr == null) {
            // must create new attribute
            UmlCommand.UmlCommandArguments createPropertyCommand;
            // Taken when no type was given or the given one resolved, so type may be null here.
            // The -1 position and a null visibility, used when the request had no visibility text,
            // are passed on as they are.
            if (!hasType || type != null) {
                createPropertyCommand =
                    new CreateAttributeOperation.CreateAttributeRequest(classifier, request.getName(), type, request.getValue(), -1,
                        request.getVisibility() == null ? null : request.getVisibilityKind(), request.getMultiplicity());
            } else {
                // type name could not be resolved: create the attribute by its type name
                createPropertyCommand = new CreateAttributeWithNewTypeOperation.CreateAttributeWithNewTypeRequest(classifier, request.getName(), request.getValue(), -1,
                    request.getVisibility() == null ? null : request.getVisibilityKind(), request.getTypeName(),
                    ClassifierUtil.getPackage(classifier), request.getMultiplicity());
            }

            // This branch is reached only from a classifier edit part, so the cast holds; the
            // height adjustment is listed after the create request in the composite.
            AdjustHeightOperation.Parameters params = new AdjustHeightOperation.Parameters((ClassifierEditPart) getEditor().getEditPart());

            command =
                new CompositeOperation.Data("Create Attribute", new UmlCommand.UmlCommandArguments[] {
                    createPropertyCommand, params });
        } else {
            List<UmlCommand.UmlCommandArguments> cmdList = new java.util.LinkedList<UmlCommand.UmlCommandArguments>();
            // Each check below adds an argument only when the request differs from the current
            // attribute, so an unchanged text produces an empty list.
            if (attr.getName() == null || !attr.getName().equals(request.getName())) {
                cmdList.add(new TextEditCommand.TextEditParams(attr, request.getName()));
            }

            if (type != null && !type.equals(attr.getType())) {
                cmdList.add(new SetTypeCommand.Arguments(attr, type));
            } else if (hasType && type == null) {
                // type name unresolvable: set the type by its qualified name
                cmdList.add(new CreateAndSetDataTypeOperation.CreateAndSetDataTypeRequest(attr, request.getTypeName(), ClassifierUtil.getPackage(attr), true));
            }

            String attrValue = attr.getDefault();
            String value = request.getValue();
            // Fires when exactly one of the two defaults is null, or both are set and differ. For
            // example, a stored default of "0" with no value in the request adds a command that
            // sets the default to null.
            if (((attrValue == null) ^ (value == null))
                || (attrValue != null && !attrValue.equals(value))) {
                cmdList.add(new SetDefaultValueCommand.Arguments(attr, value));
            }

            if (attr.getVisibility() != request.getVisibilityKind()) {
                cmdList.add(new SetVisibilityCommand.Arguments(attr, request.getVisibilityKind()));
            }

            if (request.getMultiplicity() != null) {
                try {
                    // Index 0 is compared with the lower bound and index 1 with the upper. A parse
                    // failure prints the stack trace and rejects the request, so none of the
                    // changes apply.
                    Integer[] multiplicity = Cardinality.parseBounds(request.getMultiplicity(), true);

                    // For example, bounds parsed as 0 and 1 against an attribute at 1..1 differ in
                    // the lower bound and add one multiplicity command.
                    if (multiplicity[0].intValue() != attr.getLower() || multiplicity[1].intValue() != attr.getUpper()) {
                        cmdList.add(new SetMultiplicityCommand.Arguments(attr, multiplicity[0], multiplicity[1]));
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    throw new com.velmetia.editing.parse.ParseException(e.getMessage(), null);
                }
            } else if (request.getMultiplicity() == null && (attr.getUpper() != 1 || attr.getLower() != 1)) {
                // set default multiplicity
                cmdList.add(new SetMultiplicityCommand.Arguments(attr, 1, 1));
            }

            // Only a non-empty list becomes a composite, so command is still null at the check
            // below when nothing changed.
            if (!cmdList.isEmpty()) {
                command = new CompositeOperation.Data(Messages.AttributeNameHandler_4, cmdList);
            }
        }

        // The operation runs when the direct edit policy's command executes; the result wraps it.
        if (command != null) {
            UmlCommand executedCommand = OperationExecutor.getInstance().createOperation(command);
            result = new EditSession(editingDomain, executedCommand,
                editingDomain.getSite().getShell());
        }
        return result;
    }

    @Override
    public boolean canHandle(ParseNode request) {
        // Accepts only ATTRIBUTE parse nodes; a null request returns false rather than being
        // dereferenced.
        if (request != null) {
            if (request.getKind() == ParseNodeKind.ATTRIBUTE) { return true; }
        }
        return false;
    }
}
