/*
 * Turns a parsed operation signature into a model change for a class diagram. createEditSession
 * resolves the return type and each parameter's type, then picks the operation: the one shown by
 * the edit part or, on a classifier, the first with the same name and matching in-parameter types.
 * Without a match it builds a create composite that also adjusts the classifier edit part's
 * height. Otherwise it returns an anonymous command that, when executed, updates name, return
 * type, bounds and visibility and merges the parameters first by name, then by position. canHandle
 * accepts only OPERATION requests.
 */
package com.velmetia.obf.directedit;


import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.obf.commands.AdjustHeightOperation;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.editparts.ClassifierEditPart;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.editing.parse.ParseNode;
import com.velmetia.editing.parse.ParseNodeKind;
import com.velmetia.editing.parse.ProposalTextCellEditor;
import com.velmetia.obf.edit.EditHandler;
import com.velmetia.obf.edit.EditSession;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.packages.CreateOperationCommand;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.emf.util.Cardinality;

import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Type;

public class OperationEditHandler
        extends EditHandler {

    /**
     * Label of the anonymous update command built in createEditSession.
     */
    private static final String APPLYING_MESSAGE = "Applying direct editing changes.";

    /**
     * Data of the update command: the operation to change and where it came from. doExecute reads
     * both through getData().
     */
    private static class OperationState
            extends UmlCommand.UmlCommandArguments {

        private Operation operation;

        /**
         * True when the edit part shows the operation itself rather than its classifier; it
         * silences the parameter-count log in doExecute.
         */
        private boolean fromEditPart;

        public OperationState(Operation operation, boolean fromEditPart) {
            super();
            this.operation = operation;
            this.fromEditPart = fromEditPart;
        }
    }

    public OperationEditHandler(ProposalTextCellEditor requestContext) {
        super(requestContext);
    }

    @Override
    public EditSession createEditSession(final ParseNode request) {
        Classifier classifier = null;
        Operation operation = null;
        boolean fromEditPart = false;
        if (DiagramUtils.getModelElementOf(getEditor().getEditPart()) instanceof Classifier) {
            classifier =
                (Classifier) DiagramUtils.getModelElementOf(getEditor().getEditPart());
        } else if (DiagramUtils.getModelElementOf(getEditor().getEditPart()) instanceof Operation) {
            operation =
                (Operation) DiagramUtils.getModelElementOf(getEditor().getEditPart());
            fromEditPart = true;
        }

        DiagramEditor editingDomain = DiagramUtils.getEditorOf(getEditor().getEditPart());

        // Four parallel lists with one entry per child request at the same index. An entry in
        // types is the resolved Type, or the raw type name when it does not resolve, and
        // findMatchingOperation treats such a name as matching any type.
        List<String> names = new java.util.LinkedList<String>();
        List<Object> types = new java.util.LinkedList<Object>();
        List<String> multiplicities = new java.util.LinkedList<String>();
        List<String> defaultValues = new org.eclipse.emf.common.util.BasicEList<String>();
        ElementProposalAdapter caAdapter = getEditor().getProposalAdapter();
        // The proposal adapter and the scopes returned by getNoItems are the lookup context for
        // every type resolved before the command is built. The update command resolves new
        // parameter types only within the operation's package.
        ScopeRequest[] nsScopes = getEditor().getNoItems();
        for (Iterator<?> paramItr = request.iterator(); paramItr.hasNext();) {
            ParseNode paramRequest = (ParseNode) paramItr.next();
            Type paramType =
                DiagramUtils.getSharedRegistry().resolveType(paramRequest.getTypeName(), caAdapter, nsScopes);

            names.add(paramRequest.getName());
            multiplicities.add(paramRequest.getMultiplicity());
            types.add(paramType != null ? paramType : paramRequest.getTypeName());
            defaultValues.add(paramRequest.getValue());
        }

        // resolve type of return parameter
        Type resolvedType =
            DiagramUtils.getSharedRegistry().resolveType(request.getTypeName(), caAdapter, nsScopes);

        // resolvedType is null when the return type name does not resolve; the create path then
        // passes the raw name, while the update path sets the return type to null. The lookup by
        // signature happens only for a classifier edit part, because a shown operation is edited
        // directly.
        if (operation == null) {
            // determine whether matching operation already exists
            operation = findMatchingOperation(classifier, request.getName(), types);
        }

        if (operation == null) {
            // must create new operation
            CreateOperationCommand.Config createOperationCommand =
                new CreateOperationCommand.Config(request.getName(), classifier, resolvedType != null ? resolvedType : request.getTypeName(),
                    request.getVisibility() == null ? null : request.getVisibilityKind(), request.getMultiplicity(), names, types, defaultValues,
                    multiplicities);

            // A shown operation takes the update branch, so this path is reached only with a
            // classifier edit part and the cast holds. The height adjustment follows the create
            // arguments in the composite.
            AdjustHeightOperation.Parameters params = new AdjustHeightOperation.Parameters((ClassifierEditPart) getEditor().getEditPart());

            CompositeOperation.Data compoundParameters =
                new CompositeOperation.Data("Create Operation", new UmlCommand.UmlCommandArguments[] { createOperationCommand, params });

            // Creation runs when the direct edit policy's command executes, together with the height
            // adjustment of the classifier edit part.
            CompositeOperation compoundCommand = (CompositeOperation) OperationExecutor.getInstance().createOperation(compoundParameters);

            return new EditSession(editingDomain, (UmlCommand) compoundCommand,
                editingDomain.getSite().getShell());
        } else {
            final Operation finalOperation = operation;

            // Updates are deferred: this command applies them only when it is executed later, as
            // the create path does. It captures the request and resolvedType.
            UmlCommand updateOperationCommand = new UmlCommand<OperationState>(APPLYING_MESSAGE, new OperationState(finalOperation, fromEditPart)) {

                // Nothing is read from the model until this runs, so the comparisons below see the
                // operation as it is at execution time.
                @Override
                protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
                    // update name, type, multiplicity (return parameter) and
                    // visibility
                    if (getData().operation.getName() == null ||
                        !getData().operation.getName().equals(request.getName())) {
                        getData().operation.setName(request.getName());
                    }

                    // Changes the return type when exactly one side is null or both differ. For
                    // example, an operation returning Integer, with a missing or unresolvable type
                    // name in the request, gets its type set to null.
                    if ((getData().operation.getType() == null && resolvedType != null)
                        || (getData().operation.getType() != null
                            && !getData().operation.getType().equals(resolvedType))) {
                        getData().operation.setType(resolvedType);
                    }

                    // computeMultiplicity returns bounds only when they differ from the current
                    // ones. When text is given but is equal or unparsable, it returns null; the
                    // else branch then does not fire because the text is non-null, so the bounds
                    // stay.
                    Integer[] multiplicity =
                        computeMultiplicity(getData().operation.getLower(), getData().operation.getUpper(), request);

                    if (multiplicity != null) {
                        getData().operation.setLower(multiplicity[0]);
                        getData().operation.setUpper(multiplicity[1]);
                    } else if (request.getMultiplicity() == null
                        && (getData().operation.getLower() != 1 || getData().operation.getUpper() != 1)) {
                        // set default multiplicity
                        getData().operation.setLower(1);
                        getData().operation.setUpper(1);
                    }

                    if (getData().operation.getVisibility() != request.getVisibilityKind()) {
                        getData().operation.setVisibility(request.getVisibilityKind());
                    }

                    // Snapshot of the IN and INOUT parameters, taken before the loop below
                    // detaches all of them from the owned parameters while return and OUT
                    // parameters stay in place. The snapshot is the pool from which requests reuse
                    // parameter objects, and only the reused ones are appended again, after the
                    // others and in request order.
                    List<Parameter> inParameters = getInParameters(getData().operation);

                    List<?> childRequests = request.getChildren();
                    // This is only logged; the edit still proceeds with the differing count.
                    if (inParameters.size() != childRequests.size() && !getData().fromEditPart) {
                        // parameter count changed outside of the edit part
                        UmlLabLogger.getInstance().log(Messages.OperationHandler_0, new RuntimeException(),
                            new Object[0]);
                    }

                    // remove the pooled parameters; they are re-added from the pool below
                    for (Iterator<Parameter> inParamItr =
                         getData().operation.getOwnedParameters().iterator(); inParamItr.hasNext();) {
                        Parameter param = inParamItr.next();
                        if (inParameters.contains(param)) {
                            inParamItr.remove();
                        }
                    }

                    // merge request params with existing params
                    Map<ParseNode, Parameter> map = new java.util.LinkedHashMap<ParseNode, Parameter>();
                    // The LinkedHashMap keeps the request order, which becomes the order in which
                    // parameters are appended.
                    for (Iterator<?> paramRequestItr = childRequests.iterator(); paramRequestItr.hasNext();) {
                        ParseNode paramRequest =
                            (ParseNode) paramRequestItr.next();

                        // first check whether parameter with matching name
                        // exists
                        for (Iterator<Parameter> inParamItr =
                             inParameters.iterator(); inParamItr.hasNext();) {
                            Parameter param = inParamItr.next();
                            // A name match claims that parameter and takes it out of the pool, so
                            // no later request can reuse it.
                            if (paramRequest.getName().equals(param.getName())) {
                                map.put(paramRequest, param);
                                inParamItr.remove();
                                break;
                            }
                        }

                        if (!map.containsKey(paramRequest)) {
                            map.put(paramRequest, null);
                        }
                    }

                    // actually update/create parameters
                    for (Iterator<?> entryItr = map.entrySet().iterator(); entryItr.hasNext();) {
                        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryItr.next();
                        ParseNode paramRequest =
                            (ParseNode) entry.getKey();
                        Parameter param = null;
                        if (entry.getValue() != null) {
                            param =
                                (Parameter) entry.getValue();
                        } else if (entry.getValue() == null) {
                            // Requests without a name match take the remaining pooled parameters
                            // in their original order. For example, with pool (a, b) and requests
                            // (a, c), a matches by name and c reuses b, which is renamed and
                            // retyped.
                            if (!inParameters.isEmpty()) {
                                param =
                                    inParameters.remove(0);
                            }
                        }

                        // A reused parameter is updated first, then appended back to the owned
                        // parameters it was removed from.
                        if (param != null) {
                            updateParameter(paramRequest, request, param, getData().operation);
                            getData().operation.getOwnedParameters().add(param);
                        } else {
                            Type type = null;
                            if (paramRequest.getTypeName() != null) {
                                type =
                                    DiagramUtils.getSharedRegistry().resolveType(paramRequest.getTypeName(), null, new ScopeRequest[] { ScopeRequest.forPackage(ClassifierUtil.getPackage(getData().operation)) });
                            }

                            // createOwnedParameter adds the new parameter to the operation with
                            // the name and the type resolved within the operation's package; the
                            // requested bounds are applied next.
                            param =
                                getData().operation.createOwnedParameter(paramRequest.getName(),
                                    type);
                            updateMultiplicity(paramRequest, param);
                        }
                    }

                    // Pooled parameters still unclaimed at this point are not re-added, so a
                    // request with fewer parameters than before drops the extra ones. The status
                    // is OK in every case.
                    return Status.OK_STATUS;
                }
            };

            return new EditSession(editingDomain, updateOperationCommand,
                editingDomain.getSite().getShell());
        }
    }

    /**
     * Brings a reused parameter in line with its request; operation gives the package in which the
     * type name is resolved.
     */
    private void updateParameter(ParseNode paramRequest,
                                 ParseNode req,
                                 Parameter param,
                                 Operation operation) {
        if (param.getName() == null || !param.getName().equals(paramRequest.getName())) {
            param.setName(paramRequest.getName());
        }

        Type type =
            DiagramUtils.getSharedRegistry().resolveType(paramRequest.getTypeName(), null, new ScopeRequest[] { ScopeRequest.forPackage(ClassifierUtil.getPackage(operation)) });
        // Rewrites the type whenever the parameter had a type or the request names one. Omitting
        // the type name on a typed parameter therefore sets it to whatever resolving a null name
        // yields, and an unresolvable name sets null.
        if (param.getType() != null || paramRequest.getTypeName() != null
            || param.getType() != null && !param.getType().getQualifiedName().equals(type.getQualifiedName())) {
            // type name given or type previously set --> update
            param.setType(type);
        }

        // The default follows the same rule: it is set whenever either side is non-null, so a
        // request without a value clears an existing default.
        if (param.getDefault() != null || paramRequest.getValue() != null
            || param.getDefault() != null && !param.getDefault().equals(paramRequest.getValue())) {
            param.setDefault(paramRequest.getValue());
        }

        updateMultiplicity(paramRequest, param);
    }

    /**
     * Also used for newly created parameters. A parsed multiplicity is written only when it
     * differs, missing text resets bounds other than 1..1 to 1..1, and unparsable text leaves the
     * bounds as they are.
     */
    private void updateMultiplicity(ParseNode paramRequest,
                                    Parameter param) {
        Integer[] multiplicity =
            computeMultiplicity(param.getLower(), param.getUpper(), paramRequest);
        if (multiplicity != null) {
            param.setLower(multiplicity[0]);
            param.setUpper(multiplicity[1]);
        } else if (paramRequest.getMultiplicity() == null
            && (param.getLower() != 1 || param.getUpper() != 1)) {
            // set default multiplicity
            param.setLower(1);
            param.setUpper(1);
        }
    }

    /**
     * Parses the request's multiplicity text and returns the lower and upper bound only when at
     * least one differs from lower and upper. For example, current 1..1 with parsed bounds 0 and 1
     * returns them, while parsed 1 and 1 returns null. Null also comes back when no text is given,
     * or when parsing fails after the stack trace is printed.
     */
    private Integer[] computeMultiplicity(int lower,
                                          int upper,
                                          ParseNode req) {
        if (req.getMultiplicity() != null) {
            // multiplicity is provided by the user
            Integer[] multiplicity;
            try {
                multiplicity = Cardinality.parseBounds(req.getMultiplicity(), true);
                if (multiplicity[0].intValue() != lower || multiplicity[1].intValue() != upper) {
                    return multiplicity;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean canHandle(ParseNode request) {
        if (request != null) {
            // Only OPERATION nodes are handled; a null request returns false.
            if (request.getKind() == ParseNodeKind.OPERATION) { return true; }
        }
        return false;
    }

    /**
     * Returns the first operation of owner named operName that has as many IN and INOUT parameters
     * as typeNames has entries, with each resolved Type entry equal to the parameter type at the
     * same position; unresolved names and nulls match any type. A NullPointerException during the
     * type check is logged and that operation is still returned. Null means no operation matched.
     */
    private Operation findMatchingOperation(Classifier owner,
                                            String operName,
                                            List<Object> typeNames) {
        Iterator<?> operations = owner.getOperations().iterator();
        Operation oper = null;
        nextOperation:
        while (operations.hasNext()) {
            oper = (Operation) operations.next();

            if (operName.equals(oper.getName())) {
                // check parameter list
                List<Parameter> inParameters = getInParameters(oper);

                if (inParameters.size() != typeNames.size()) {
                    continue;
                }

                try {
                    for (int i = 0; i < inParameters.size(); i++) {
                        Object type = typeNames.get(i);
                        if (type instanceof Type && !type.equals(inParameters.get(i).getType())) {
                            // A mismatch moves on to the next operation of owner, not the next
                            // parameter.
                            continue nextOperation;
                        }
                    }

                } catch (NullPointerException e) {
                    UmlLabLogger.getInstance().log(new StringBuilder(
                        String.valueOf(Messages.OperationHandler_2)).append(Messages.OperationHandler_3).toString(),
                        e, new Object[0]);
                }
                return oper;
            }
        }
        return null;
    }

    /**
     * The parameters that the signature text lists: IN and INOUT ones; return and out parameters
     * are left out.
     */
    private List<Parameter> getInParameters(Operation operation) {
        // Keeps the owned-parameter order, which the positional type comparison and the reuse pool
        // both rely on.
        List<Parameter> inParameters = new java.util.ArrayList<Parameter>();
        for (Iterator<?> paramItr = operation.getOwnedParameters().iterator(); paramItr.hasNext();) {
            Parameter param = (Parameter) paramItr.next();
            if (param.getDirection() == ParameterDirectionKind.IN_LITERAL
                || param.getDirection() == ParameterDirectionKind.INOUT_LITERAL) {
                inParameters.add(param);
            }
        }
        return inParameters;
    }

}
