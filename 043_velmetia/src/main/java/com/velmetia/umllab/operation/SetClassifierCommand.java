/*
 * Makes a given classifier the only classifier of an instance specification. The Factory wraps an
 * Arguments pair into the command, and doExecute rewrites the specification's classifier list.
 */
package com.velmetia.umllab.operation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.InstanceSpecification;

public class SetClassifierCommand extends UmlCommand<SetClassifierCommand.Arguments> {

	public static class Factory extends UmlCommandFactory<SetClassifierCommand, Arguments> {
		@Override
		public SetClassifierCommand create(Arguments arguments) {
			return new SetClassifierCommand(arguments);
		}
	}
	
	public SetClassifierCommand(Arguments arguments) {
		super("Set Classifier in InstanceSpecification", arguments);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		EList<Classifier> classifiers = getData().instanceSpecification.getClassifiers();
		// Clearing before adding replaces the list instead of extending it, so an instance typed
		// by A and B ends up typed only by the new classifier.
		classifiers.clear();
		classifiers.add(getData().classifier);		
		return Status.OK_STATUS;
	}

	/**
	 * Holds the instance specification to change and the classifier to give it.
	 */
	public static class Arguments extends UmlCommand.UmlCommandArguments {
		public final InstanceSpecification instanceSpecification;
		public final Classifier classifier;

		public Arguments(InstanceSpecification instanceSpecification, Classifier classifier) {
			this.instanceSpecification = instanceSpecification;
			this.classifier = classifier;
		}
	}
}
