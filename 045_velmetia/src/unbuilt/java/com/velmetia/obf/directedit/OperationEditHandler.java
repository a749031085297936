/*
 * Turns a parsed operation signature into a model change. If the context element is an Operation,
 * that operation is edited; otherwise the classifier's operations are searched for an overload
 * with the same name and matching parameter types. With no match, a create-and-refresh compound
 * command is built and run. With a match, an anonymous Command2 renames the operation and sets its
 * return type, multiplicity and visibility, then rebuilds its IN and INOUT parameters to follow
 * the request's order. Parameters are matched by name first, and leftover existing ones are reused
 * before new ones are created.
 */
package com.velmetia.obf.directedit;

import com.velmetia.obf.request.EditContext;
import com.velmetia.obf.request.EditRequest;
import com.velmetia.obf.request.RequestKind;
import com.velmetia.obf.diagram.ElementUtil;
import com.velmetia.obf.editor.DiagramEditor;
import com.velmetia.classifier.editparts.ClassifierEditPart;
import com.velmetia.obf.contentassist.ContentAssistAdapter;
import com.velmetia.obf.command.Command2;
import com.velmetia.obf.command.CommandRegistry;
import com.velmetia.obf.command.CompoundCommand2;
import com.velmetia.obf.command.CompoundCommand2.Builder;
import com.velmetia.obf.umlutil.MultiplicityParser;
import com.velmetia.obf.umlutil.CastUtils;
import com.velmetia.obf.scope.NamespaceScope;
import com.velmetia.obf.creation.OperationCreation.CreateOperationCommand;
import com.velmetia.obf.refresh.RefreshCommands.RefreshCommand;
import com.velmetia.obf.logging.ErrorLogger;
import com.velmetia.obf.messages.Messages;
import com.velmetia.obf.handler.AbstractEditHandler;
import com.velmetia.obf.handler.EditCommand;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Type;

public class OperationEditHandler extends AbstractEditHandler {

	/**
	 * Parameters of the edit command: the edited operation and whether a
	 * differing parameter count is accepted without logging.
	 */
	private static class OperationEditState extends Command2.Parameters {

		/**
		 * The operation that doExecute mutates; it comes either from the context element or from
		 * findOperation.
		 */
		private Operation operation;
		/**
		 * Set to isEdit, so it is true only when the context element was itself an Operation; then
		 * a parameter-count mismatch is not logged.
		 */
		private boolean ignoreMismatch;

		public OperationEditState(Operation operation, boolean ignoreMismatch) {
			super();
			this.operation = operation;
			this.ignoreMismatch = ignoreMismatch;
		}
	}
	
	/**
	 * Label of the anonymous edit command built in createCommand.
	 */
	private static final String label = "Applying direct editing changes.";
	
	public OperationEditHandler(EditContext context) {
		super(context);
	}

	public EditCommand createCommand(EditRequest request) {
		Classifier ownerClassifier = null;
		Operation operationOwner = null;
		boolean isEdit = false;
		
		if(ElementUtil.getSemanticElement(context().getElement()) instanceof Classifier) {
			ownerClassifier = (Classifier) ElementUtil.getSemanticElement(context().getElement()); 
		} else if(ElementUtil.getSemanticElement(context().getElement()) instanceof Operation){
			operationOwner = (Operation) ElementUtil.getSemanticElement(context().getElement());
			isEdit = true;
		}
		DiagramEditor editingDomain = ElementUtil.getEditingDomain(context().getElement());

		// Four parallel lists indexed by parameter position; they feed findOperation and
		// CreateOperationCommand.
		List<String> paramNames = new LinkedList<String>();
		List<Object> paramTypes = new LinkedList<Object>();
		List<String> paramBounds = new LinkedList<String>();
		List<String> paramDefaults = new BasicEList<String>();
		
		ContentAssistAdapter adapter = context().getContentAssist();
		NamespaceScope [] scopes = context().getScopes();
		
		for (EditRequest p : request) {
			Type paramType = ElementUtil.getTypeResolver().resolveType(p.getType(), adapter, scopes);
			paramNames.add(p.getName());
			paramBounds.add(p.getMultiplicity());
            // An unresolved type keeps the request's own type value, so findOperation skips it
            // when comparing and CreateOperationCommand still receives it.
            paramTypes.add(paramType != null ? paramType : p.getType());
            paramDefaults.add(p.getDefaultValue());
		}
		
		// Null when the return type cannot be resolved; the edit path then sets the operation's
		// type to null, and the create path passes the raw request type instead.
		Type retType = ElementUtil.getTypeResolver().resolveType(request.getType(), adapter, scopes);
		
		if(operationOwner == null) {
			operationOwner = findOperation(ownerClassifier, request.getName(), paramTypes);			
		}
		
		// No existing operation, so this runs only when the context was a Classifier; its edit
		// part must be a ClassifierEditPart for the refresh step.
		if(operationOwner == null) {
			CreateOperationCommand createOp = new CreateOperationCommand(request.getName(), 
					ownerClassifier, 
					retType == null ? request.getType() : retType, 
					request.getVisibilityKeyword() == null ? null : request.getVisibility(),
					request.getMultiplicity(),
					paramNames, 
					paramTypes, 
					paramDefaults, 
					paramBounds);
				RefreshCommand rc = new RefreshCommand((ClassifierEditPart) context().getElement());
				Builder builder = new Builder("Create Operation", //$NON-NLS-1$ 
					new Command2.Parameters[] {createOp, rc});
				CompoundCommand2 compoundCmd = (CompoundCommand2) CommandRegistry.getInstance().execute(builder);
				return new EditCommand(editingDomain, (Command2) compoundCmd,
						editingDomain.getSite().getShell());
		}
		
		// The command captures request and retType, so doExecute reads the values computed here at
		// execution time, not at construction.
		Command2<OperationEditState> command = new Command2<OperationEditState>(label, new OperationEditState(operationOwner, isEdit)) {
			@Override
			protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
				// Each property is set only when it differs, so an unchanged signature leaves the
				// name, type and visibility alone.
				if(getState().operation.getName()== null || !getState().operation.getName().equals(request.getName())) {
					getState().operation.setName(request.getName());
				}
				if((getState().operation.getType() == null && retType != null) 
						|| (getState().operation.getType() != null && !getState().operation.getType().equals(retType))) {
					getState().operation.setType(retType);
				}
				// Multiplicity rule: a parsable value that differs from the current bounds is
				// applied; no multiplicity resets the bounds to 1..1; a value equal to the current
				// one, or an unparsable one, leaves them unchanged.
				Integer[] bounds = computeBounds(getState().operation.getLower(), getState().operation.getUpper(), request);
				if(bounds != null) {
					getState().operation.setLower(bounds[0]);
					getState().operation.setUpper(bounds[1]);
				} else if(request.getMultiplicity() == null && (getState().operation.getLower() != 1 || getState().operation.getUpper() != 1)){
					getState().operation.setLower(1);
					getState().operation.setUpper(1);
				}
				if(getState().operation.getVisibility() != request.getVisibility()) {
					getState().operation.setVisibility(request.getVisibility());
				}	
				
				List<Parameter> inParameters = getInParameters(getState().operation);
				// These are the per-parameter requests matched against inParameters below.
				List<EditRequest> requestedParameters = request.getChildren();
				// check for number of parameters
				if(inParameters.size() != requestedParameters.size() && !getState().ignoreMismatch) {
					ErrorLogger.getInstance().log(Messages.OperationHandler_0, new RuntimeException(), new Object[0]);
				}
				
				// The in-parameters are detached; return and out parameters stay. The ones kept are
				// re-added below in request order.
				for (Iterator<Parameter> iterator = getState().operation.getOwnedParameters().iterator(); iterator.hasNext();) {
					// Iterator.remove is used so the owned-parameter list can be changed while it
					// is traversed.
					Parameter param = iterator.next();
					if(inParameters.contains(param)) {
						iterator.remove();
					}
				}
				// map the requested parameters to existing parameters of the same name
				Map<EditRequest, Parameter> mapping = new LinkedHashMap<EditRequest, Parameter>();
				for (EditRequest editRequest : requestedParameters) {
					for (Iterator<Parameter> iterator = inParameters.iterator(); iterator
							.hasNext();) {
						Parameter type = iterator.next();
						if(editRequest.getName().equals(type.getName())) {
							mapping.put(editRequest, type);
							// Removing the match stops one existing parameter from being claimed
							// by two requests. Whatever is left over becomes the pool for reuse
							// below.
							iterator.remove();
							break;
						}
					}
					if(!mapping.containsKey(editRequest)) {
						// NULL signifies no existing parameter of that name
						mapping.put(editRequest, null);
					}
				}
				// Example: existing (a, b), requested (b, c). Here b keeps b, and c finds no name
				// match, so it takes the leftover a and renames it to c. The order becomes b, c.
				// An existing parameter left unclaimed stays detached and is dropped.
				for (Map.Entry<EditRequest, Parameter> entry : mapping.entrySet()) {
					Parameter updateable = null;
					EditRequest requested = entry.getKey();
					if(entry.getValue() != null) {
						 updateable = entry.getValue();
					} else if(entry.getValue() == null && !inParameters.isEmpty()) {
						// reuse a remaining existing parameter
						updateable = inParameters.remove(0);
					}
					if(updateable != null) {
						updateParameter(requested, request, updateable, getState().operation);
						// Re-adding appends after the return and out parameters that were never
						// removed.
						getState().operation.getOwnedParameters().add(updateable);
					} else {
						// create a new parameter
						Type type = null;
						if(requested.getType() != null) {
							// The type is resolved within the operation's nearest package; with no
							// requested type the new parameter stays untyped.
							type = ElementUtil.getTypeResolver().resolveSpecializedType(requested.getType(), 
								new NamespaceScope[] {NamespaceScope.ofElement(CastUtils.getNearestPackage(getState().operation))});
						}
						// createOwnedParameter appends to the owned parameters, so new parameters
						// also follow request order.
						updateable = getState().operation.createOwnedParameter(requested.getName(), type);
						updateParameterBounds(requested, updateable);
					}
				}
				
				return Status.OK_STATUS;
			}
		};
		
		return new EditCommand(editingDomain, command, editingDomain.getSite().getShell());
	}

	/**
	 * Copies one parameter request onto an existing parameter: name, type resolved in the nearest
	 * package, default value, then the bounds.
	 */
	private void updateParameter(EditRequest request, EditRequest rootRequest, Parameter updateable, Operation operation) {
		if(updateable.getName() == null || !updateable.getName().equals(request.getName())) {
			updateable.setName(request.getName());
		}
		Type newType = ElementUtil.getTypeResolver().resolveSpecializedType(request.getType(), 
				new NamespaceScope[] {NamespaceScope.ofElement(CastUtils.getNearestPackage(operation))});
		if(updateable.getType() != null || request.getType() != null || (updateable.getType() != null && !updateable.getType().getQualifiedName().equals(newType.getQualifiedName())) ) {
			updateable.setType(newType);
		}
		if(updateable.getDefault() != null || request.getDefaultValue() != null || (updateable.getDefault() != null && !updateable.getDefault().equals(request.getDefaultValue()))) {
			updateable.setDefault(request.getDefaultValue());
		}
		
		updateParameterBounds(request, updateable);
	}
	
	/**
	 * Shares the multiplicity rule used for the operation: apply changed bounds, and reset to 1..1
	 * when none is given.
	 */
	private void updateParameterBounds(EditRequest request, Parameter updateable) {
		Integer[] bounds = computeBounds(updateable.getLower(), updateable.getUpper(), request);
		if(bounds != null) {
			updateable.setLower(bounds[0]);
			updateable.setUpper(bounds[1]);
		} else if(request.getMultiplicity() == null && (updateable.getLower() != 1 || updateable.getUpper() != 1)){
			updateable.setLower(1);
			updateable.setUpper(1);
		}
	}
		
	/**
	 * Returns the parsed lower and upper bounds only when they differ from the current values.
	 * Null means no change is needed: no multiplicity given, equal bounds, or a parse failure.
	 */
	private Integer[] computeBounds(int lower, int upper, EditRequest request) {
		if(request.getMultiplicity() != null) {
			try {
				Integer[] bounds = MultiplicityParser.parse(request.getMultiplicity(), true);
				if(bounds[0] != lower || bounds[1] != upper) {
					return bounds;
				}
			} catch (ParseException e) {
				//TODO proper handling
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Accepts only OPERATION requests; a null request gives false.
	 */
	public boolean canHandle(EditRequest request) {
		if (request != null && request.getKind() == RequestKind.OPERATION) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Overload Magic. Tries to find an operation of the same name which
	 *  also has parameters of the same types. 
	 */
	private Operation findOperation(Classifier owner, String opName,
			List<Object> typeList) {
		// Only owner.getOperations() is searched, and the first name and arity match whose typed
		// entries agree is returned.
		for (Operation op : owner.getOperations()) {
			if(opName.equals(op.getName())) {
				//arity
				List<Parameter> inParams = getInParameters(op);
				if(inParams.size() == typeList.size()) {
					boolean foundMatch = true;
					try {
						for (int i = 0; i < inParams.size(); i++) {
							Object param = typeList.get(i);
							// Entries that are not a Type, meaning the type did not resolve, are
							// not compared and match any parameter type. Example: requested
							// (Integer, Foo) with Foo unresolved matches op(Integer, Bar).
							if(param instanceof Type && !param.equals(inParams.get(i).getType())){ 
									foundMatch = false;
									break;
							}
						}
					} catch(NullPointerException e) {
						// lenient: the operation is still returned
						String extra = Messages.OperationHandler_3;
						ErrorLogger.getInstance().log(Messages.OperationHandler_2 + extra, e, new Object[0]);
					}
					if(foundMatch) {
						return op;
					}
				}
			}
		}
		// Null makes createCommand take the create path.
		return null;
	}

	/**
	 * The parameters that the signature text lists, IN and INOUT ones, are collected in owned
	 * order. Return and out parameters are skipped.
	 */
	private List<Parameter> getInParameters(Operation op) {
		// An ArrayList copy, so callers may remove entries without touching the operation's owned
		// list.
		List<Parameter> result = new ArrayList<Parameter>();
		for (Iterator<Parameter> iterator = op.getOwnedParameters().iterator(); iterator.hasNext();) {
			Parameter param = iterator.next();
			if(param.getDirection() == ParameterDirectionKind.IN_LITERAL
					|| param.getDirection() == ParameterDirectionKind.INOUT_LITERAL) {
				result.add(param);
			}
		}
		return result;
	}	

}
