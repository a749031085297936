package com.velmetia.obf.modelcommands;

import org.eclipse.uml2.uml.BehavioredClassifier;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.UMLFactory;

import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

/**
 * When the user draws a connection between two nodes, I check to see what they
 * clicked on, source and target, and build a {@link Generalization} or an
 * {@link InterfaceRealization} based on what they clicked.
 */
public class CreateGeneralizationRealizationCommand extends LinkCommand<DirectedRelationship> {

	public CreateGeneralizationRealizationCommand(DiagramEditor domain) {
		super(Messages.CreateGeneralizationRealizationCommand_0, domain, ElementTypeIcons.generalizationIcon);
	}

	/**
	 * The realization test must come first. An Interface is also a Classifier, so a
	 * class-to-interface drag would otherwise become a Generalization. Interface-to-interface
	 * falls through to a Generalization. If neither branch matches, no result is set and
	 * the companion commands do not run.
	 */
	public void doExecute() {
		Object sourceModel = getContext().getElementFor(getSource());
		Object targetModel = getContext().getElementFor(getTarget());

		// Interface realization
		if (targetModel instanceof Interface && !(sourceModel instanceof Interface) && sourceModel instanceof BehavioredClassifier ) {
			InterfaceRealization realization = UMLFactory.eINSTANCE.createInterfaceRealization();
			realization.setContract((Interface) targetModel);
			realization.setImplementingClassifier((BehavioredClassifier) sourceModel);
			setResult(realization);
			// Add the relationship to the diagram
			insertIntoDiagram(realization);
			executeCompanionCommands();
		} else if (sourceModel instanceof Classifier && targetModel instanceof Classifier) {
			Generalization generalization = UMLFactory.eINSTANCE.createGeneralization();
			// The target is the general end and the source is the specific end.
			generalization.setGeneral((Classifier) targetModel);
			generalization.setSpecific((Classifier) sourceModel);
			setResult(generalization);
			// Add the relationship to the diagram
			insertIntoDiagram(generalization);
			executeCompanionCommands();
		}
	}
}
