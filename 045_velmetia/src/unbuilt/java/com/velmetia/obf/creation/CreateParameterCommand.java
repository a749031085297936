package com.velmetia.obf.creation;

import java.util.List;

import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.obf.command.RequestCommandBase;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.types.ElementTypes;
import com.velmetia.obf.util.CastUtils;
import com.velmetia.uml.diagrams.classifier.ClassifierModel3;

public class CreateParameterCommand extends RequestCommandBase<Parameter>
{
	private final ClassifierModel3 operation;
	private final int index; // position among the IN parameters to insert the parameter at, or negative to append

	public CreateParameterCommand(DiagramEditor editingDomain, ClassifierModel3 operation, int index)
	{
		super(Messages.CreateParameterCommand_0, editingDomain, ElementTypes.PARAMETER, operation);
		// The index is stored before the null check, and a null operation still throws.
		this.index = index;
		if (operation == null)
		{
			throw new IllegalArgumentException(Messages.CreateParameterCommand_1);
		}
		this.operation = operation;
	}

	@Override
	public void doExecute()
	{
		Operation umlOperation = (Operation) getDiagramModel().toModelElement(operation);

		Parameter param = UMLFactory.eINSTANCE.createParameter();
		setNewElement(param);
		List<Parameter> params = umlOperation.getOwnedParameters();
		// The count includes every owned parameter, including non-IN ones, so an operation with 3
		// parameters gets "arg3".
		param.setName("arg" + params.size()); //$NON-NLS-1$
		
		if (CastUtils.rootPackage(umlOperation) != null)
		{
			param.setType(CastUtils.rootPackage(umlOperation).getOwnedType("String")); //$NON-NLS-1$
		}

		if (!params.contains(param))
		{
			if (index >= 0)
			{
				params.add(indexFor(params, index), param);
			}
			else
			{
				params.add(param);
			}
		}
	}
	
	/**
	 * Each parameter passed before index IN parameters are counted adds one to result. Example:
	 * for IN, IN, RETURN with index 2, the loop stops after the second IN, so 2 is returned.
	 */
	public static int indexFor(List<Parameter> parms, int index)
	{
		int offset = 0;
		int result = 0;
		for (; result < parms.size() && offset != index; result++)
		{
			if (parms.get(result).getDirection() == ParameterDirectionKind.IN_LITERAL)
			{
				offset++;
			}
		}
		return result;
	}
}
