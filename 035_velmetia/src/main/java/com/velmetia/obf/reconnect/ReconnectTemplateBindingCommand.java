/*
 * Reconnects one end of a template binding. The constructor rejects null arguments and, for a
 * target reconnect, a template classifier that owns no signature. executeKindOne moves the
 * client's generalization toward the bound element over to the template classifier. executeKindTwo
 * resizes the binding's parameter substitutions to match the signature's parameters and then
 * points the binding at that signature.
 */
package com.velmetia.obf.reconnect;

import java.util.ArrayList;
import java.util.List;

import com.velmetia.commands.reconnect.ReconnectKindCommand;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.editorutil.Messages;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateParameterSubstitution;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.UMLFactory;

public class ReconnectTemplateBindingCommand extends ReconnectKindCommand {

	private final Classifier templateClassifier;
	private final TemplateBinding templateBinding;
	private final Classifier clientClassifier;

	public ReconnectTemplateBindingCommand(DiagramEditor editingDomain, ConnectionEnd connectionEnd,
			TemplateBinding templateBinding, Classifier templateClassifier, Classifier clientClassifier) {
		super(Messages.ReconnectTemplateBindingCommand_0, editingDomain, connectionEnd);
		if (templateBinding == null) {
			throw new IllegalArgumentException(Messages.ReconnectTemplateBindingCommand_1);
		}
		this.templateBinding = templateBinding;
		if (templateClassifier == null) {
			throw new IllegalArgumentException(Messages.ReconnectTemplateBindingCommand_1);
		}
		// executeKindTwo reads the template's owned signature. A target reconnect onto a
		// classifier without one is rejected here, not later.
		if (connectionEnd == ConnectionEnd.TARGET && templateClassifier.getOwnedTemplateSignature() == null) {
			throw new IllegalArgumentException(Messages.ReconnectTemplateBindingCommand_3);
		}
		this.templateClassifier = templateClassifier;
		if (clientClassifier == null) {
			throw new IllegalArgumentException(Messages.ReconnectTemplateBindingCommand_1);
		}
		this.clientClassifier = clientClassifier;
	}

	protected void executeKindOne() {
		// The bound element must be a Classifier, otherwise the cast throws ClassCastException.
		Classifier boundElement = (Classifier) templateBinding.getBoundElement();
		// Drops the client's generalization toward the bound element, then adds one from the
		// template classifier. It is added only when the template classifier does not already list
		// the bound element as a general, so repeating this adds no duplicate.
		Generalization generalization = clientClassifier.getGeneralization(boundElement);
		if (generalization != null) {
			generalization.destroy();
		}
		if (!templateClassifier.getGenerals().contains(boundElement)) {
			templateClassifier.createGeneralization(boundElement);
		}
		// Only the template classifier is refreshed here; executeKindTwo refreshes the client
		// classifier instead.
		getContext().updateElement(templateClassifier);
	}

	protected void executeKindTwo() {
		TemplateSignature s = templateClassifier.getOwnedTemplateSignature();
		List<TemplateParameter> parms = s.getParameters();
		List<TemplateParameterSubstitution> pSubs = templateBinding.getParameterSubstitutions();
		List<TemplateParameterSubstitution> toRemove = new ArrayList<TemplateParameterSubstitution>();
		// Surplus substitutions are collected first and removed in one call. With 3 parameters and
		// 5 substitutions, the ones at index 3 and 4 are removed.
		for (int i = parms.size(); i < pSubs.size(); i++) {
			toRemove.add(pSubs.get(i));
		}
		pSubs.removeAll(toRemove);
		List<TemplateParameterSubstitution> toAdd = new ArrayList<TemplateParameterSubstitution>();
		// Missing substitutions are appended with their formal already set. With 3 parameters and
		// 1 substitution, two are created, for parameters 1 and 2.
		for (int i = pSubs.size(); i < parms.size(); i++) {
			TemplateParameterSubstitution sub = UMLFactory.eINSTANCE.createTemplateParameterSubstitution();
			sub.setFormal(parms.get(i));
			toAdd.add(sub);
		}
		pSubs.addAll(toAdd);
		// The two counts must now match; if they do not, the command stops with
		// IllegalStateException before re-pointing anything or setting the signature.
		if (parms.size() != pSubs.size()) {
			throw new IllegalStateException(Messages.ReconnectTemplateBindingCommand_5);
		}
		// Every substitution is re-pointed at the parameter with the same index, so the ones kept
		// from before now refer to this signature's parameters.
		for (int i = 0; i < parms.size(); i++) {
			TemplateParameter parm = parms.get(i);
			TemplateParameterSubstitution pSub = pSubs.get(i);
			pSub.setFormal(parm);
		}
		templateBinding.setSignature(s);

		getContext().updateElement(clientClassifier);
	}

}
