/*
 * Reattaches one end of a UML generalization to a new classifier, and changes the relationship
 * kind when the new end would make a generalization invalid. doExecute branches first on whether
 * the new classifier is a Class or an Interface, then on which end moves. A class that would
 * specialize an interface instead becomes an InterfaceRealization, and the old generalization is
 * destroyed. The relationship left in place is kept for getResult.
 */
package com.velmetia.obf.commands;


import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.UMLFactory;

public class ReconnectGeneralizationCommand extends UmlCommand<ReconnectGeneralizationCommand.Input>
{
	/**
	 * Relationship left in place by doExecute: the same generalization, a new
	 * InterfaceRealization, or null when the move was refused or the classifier is neither a Class
	 * nor an Interface.
	 */
	private DirectedRelationship result;
	
	public ReconnectGeneralizationCommand(Input src)
	{
		super("Reconnect Generalization", src);
	}

	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
	{
		Generalization generalization = getData().generalization;
		ConnectionEnd kind = getData().kind;

		Classifier classifier = getData().classifier;
		if (classifier instanceof org.eclipse.uml2.uml.Class)
		{
			switch (kind)
			{
			case SOURCE:
				// Moving a class onto the source of an interface's generalization would make a
				// class generalize an interface, so an InterfaceRealization is built instead; the
				// contract is read before destroy() runs.
				if (generalization.getGeneral() instanceof Interface)
				{
					// need to make an interface realization.
					InterfaceRealization realization = UMLFactory.eINSTANCE.createInterfaceRealization();
					realization.setContract((Interface) generalization.getGeneral());
					realization.setImplementingClassifier((BehavioredClassifier) classifier);
					generalization.destroy();
					result = realization;
				}
				else
				{
					generalization.setSpecific(classifier);
					result = generalization;
				}
				break;
			case TARGET:
				// Only a generalization whose specific side is not an interface can retarget onto
				// a class; otherwise nothing changes and result stays null.
				if (!(generalization.getSpecific() instanceof Interface))
				{
					generalization.setGeneral(classifier);
					result = generalization;
				}
				break;
			}
		}
		else if (classifier instanceof Interface)
		{
			switch (kind)
			{
			case SOURCE:
				// An interface may only specialize another interface here, so moving it onto a
				// generalization whose general is not an interface is ignored.
				if (generalization.getGeneral() instanceof Interface)
				{
					generalization.setSpecific(classifier);
					result = generalization;
				}
				break;
			case TARGET:
				if (generalization.getSpecific() instanceof Interface)
				{
					generalization.setGeneral(classifier);
					result = generalization;
				}
				else
				{
					// A non-interface specific that now points at an interface becomes its
					// implementer; for example, Dog generalizing Animal, retargeted to interface
					// Pet, becomes Dog realizing Pet.
					InterfaceRealization realization = UMLFactory.eINSTANCE.createInterfaceRealization();
					realization.setImplementingClassifier((BehavioredClassifier) generalization.getSpecific());
					realization.setContract((Interface) classifier);
					generalization.destroy();
					result = realization;
				}
				break;
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * @return the result
	 */
	public DirectedRelationship getResult()
	{
		return result;
	}

	public static class Factory extends UmlCommandFactory<ReconnectGeneralizationCommand, Input>
	{

		@Override
		public ReconnectGeneralizationCommand create(Input input)
		{
			return new ReconnectGeneralizationCommand(input);
		}
		
	}

	public static class Input extends UmlCommand.UmlCommandArguments
	{
		public final Generalization generalization;
		private final Classifier classifier;
		private final ConnectionEnd kind;

		public Input(Generalization g, Classifier specific, ConnectionEnd end)
		{
			this.generalization = g;
			this.classifier = specific;
			this.kind = end;
		}
		
	}
}
