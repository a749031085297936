/*
 * Puts a new actual element into a template parameter substitution, then renames the bound element
 * of the owning template binding. The new name is built from every substitution of that binding,
 * so it includes the new actual along with the others. The Factory creates the command from an
 * Arguments pair, and the command reads its private fields through getData().
 */
package com.velmetia.umllab.operation;

import java.util.Iterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.TemplateableElement;

public class SetBindingTypeCommand extends UmlCommand<SetBindingTypeCommand.Arguments>{
	
	public static class Factory extends UmlCommandFactory<SetBindingTypeCommand, Arguments> {
		@Override
		public SetBindingTypeCommand create(Arguments arguments) {
			return new SetBindingTypeCommand(arguments);
		}
	}
	
	protected SetBindingTypeCommand(Arguments arguments) {
		super("Set Binding Type", arguments);
	}

	public static class Arguments extends UmlCommandArguments {
		
		private final TemplateParameterSubstitution substitution;
		private final ParameterableElement actual;
		
		public Arguments(TemplateParameterSubstitution substitution, ParameterableElement actual) {
			this.substitution=substitution;
			this.actual=actual;
		}
		
	}
	
	
	
	/**
	 * @pre <pre>
	 * 		- There is an existing TemplateParameterSubstitution and a ParemeterableElement that can be set as the actual value.
	 * 		</pre> 
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException, CoreException {
		TemplateParameterSubstitution substitution=getData().substitution;
		// The actual is set first so that the name built below already includes it.
		substitution.setActual(getData().actual);
		TemplateBinding binding=substitution.getTemplateBinding();
		TemplateableElement te=binding.getBoundElement();
		// The element is renamed only when the bound element can carry a name.
		if(te instanceof NamedElement){
			StringBuffer name=new StringBuffer();
			// The name starts with the name of the owner of the template signature.
			Classifier namespace=(Classifier) binding.getSignature().getOwner();
			if(namespace instanceof NamedElement)
				name.append(((NamedElement)namespace).getName());
			// Each substitution adds an underscore, then its actual's name when the actual is a
			// NamedElement; otherwise it adds only the underscore. For example, owner List with
			// actuals String and null gives List_String_.
			for (Iterator iterator = binding.getParameterSubstitutions().iterator(); iterator.hasNext();) {
				TemplateParameterSubstitution tps=(TemplateParameterSubstitution) iterator.next();
				name.append("_");
				ParameterableElement actual=tps.getActual();
				if (actual!=null && actual instanceof NamedElement)
					name.append(((NamedElement)actual).getName());
			}
			((NamedElement)te).setName(name.toString());
		}
		return Status.OK_STATUS;
	}

}
