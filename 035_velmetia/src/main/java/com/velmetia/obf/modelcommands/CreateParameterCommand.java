package com.velmetia.obf.modelcommands;

import com.velmetia.uml.messages.UmlLabPlugin;
import java.util.List;

import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.uml.diagrams.classifier.Operation2;

/**
 * I create a Parameter in an Operation2.
 */
public class CreateParameterCommand extends ElementCommand<Parameter> {

	private final Operation2 owningOperation;
	private final int index;

	/**
	 * A negative index appends the parameter. Otherwise the index counts positions among the IN
	 * parameters only.
	 */
	public CreateParameterCommand(DiagramEditor domain, Operation2 owningOperation, int index) {
		super(Messages.CreateParameterCommand_0, domain, ElementTypeIcons.parameterIcon, owningOperation);
		this.index = index;
		if (owningOperation == null) {
			throw new IllegalArgumentException(Messages.CreateParameterCommand_1);
		}
		this.owningOperation = owningOperation;
	}

	public void doExecute() {
		Operation operation = (Operation) UmlLabPlugin.resolve(owningOperation.getModelElement());
		Parameter parameter = UMLFactory.eINSTANCE.createParameter();
		setResult(parameter);
		List<Parameter> parameters = operation.getOwnedParameters();
		// The name follows the owned parameter count; for example, two existing parameters give
		// "arg2". The type is String from the root package, if there is one.
		parameter.setName("arg" + parameters.size());
		if( ClassifierUtil.getRootPackage(operation)!=null ){
			parameter.setType(ClassifierUtil.getRootPackage(operation).getOwnedType("String"));
		}
		if( !parameters.contains(parameter) ){
			if( index >= 0 ){
				parameters.add( computeParameterIndex(parameters, index), parameter);
			}else{
				parameters.add(parameter);
			}
		}
	}

	/**
	 * @param parameters all owned parameters of the operation
	 * @param inParamsIndex the position among the in parameters at which the
	 *            new parameter is inserted
	 * @return the index in the owned parameter list
	 */
	public static int computeParameterIndex(List<Parameter> parameters, int inParamsIndex) {
		// The index is that of the first parameter after inParamsIndex IN parameters have been
		// passed. Example: [return r, in a] with inParamsIndex 1 gives 2. An empty list gives 0,
		// and the result is never negative.
		int inCount = 0;
		int index = 0;
		for( ; index<parameters.size() && inCount!=inParamsIndex; index++ ){
			if( parameters.get(index).getDirection()==ParameterDirectionKind.IN_LITERAL ){
				inCount++;
			}
		}
		return index;
	}
}
