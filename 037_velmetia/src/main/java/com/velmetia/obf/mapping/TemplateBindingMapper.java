/*
 * Maps the template bindings found on a classifier's generals. For each general's binding whose
 * template is mapped under the task's parent and visible, it creates a TemplateBinding2 under that
 * parent and links it to the template and to the task's classifier. A classifier that carries
 * template bindings of its own is requeued instead. removeTemplateBindings walks the same bindings
 * and removes each mapped one unless its signature maps to the classifier's owning package.
 */
package com.velmetia.obf.mapping;

import com.velmetia.obf.engine.MappingContext;
import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.obf.engine.MappingTask;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ParameterableElement;
import com.velmetia.uml.diagrams.classifier.TemplateBinding2;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.TemplateBinding;
import org.eclipse.uml2.uml.TemplateSignature;

public class TemplateBindingMapper extends MappingHandler {

	/**
	 * Maps the template bindings of the general classifiers whose template is mapped and visible.
	 */
	@Override
	public void map(MappingTask task) {
		MappingContext context = task.getContext();
		Classifier classifier = (Classifier) task.getElement();
		Classifier2 mappedClassifier = (Classifier2) task.getMappedElement();
		
		// A classifier that has template bindings of its own is handed back to the context.
		if (!classifier.getTemplateBindings().isEmpty()) {
			// The whole task goes back to the context, so none of the generals' bindings are
			// mapped on this pass.
			task.getContext().requeue(task);
		} else {
			EObject parent = task.getParentObject();

			for (Iterator gIt = classifier.getGenerals().iterator();gIt.hasNext();) {
				Classifier curGeneral = (Classifier) gIt.next();
				for (Iterator bIt = curGeneral.getTemplateBindings().iterator();bIt.hasNext();) {
					TemplateBinding curBinding = (TemplateBinding) bIt.next();
					TemplateSignature signature = curBinding.getSignature();
					// The template must already be mapped under this same parent and shown; an
					// unmapped or hidden template leaves the binding unmapped.
					Classifier2 mappedTemplate = (Classifier2) context.getMapped(signature.getTemplate(), parent, false);
					if (mappedTemplate != null && mappedTemplate.getStyle().isVisible()) {					
						// A general with two bindings to visible templates yields two
						// TemplateBinding2 objects, each with this classifier's mapping as owner
						// type.
						TemplateBinding2 mappedBinding = (TemplateBinding2) context.createMapping(curBinding, parent);
						mappedBinding.setFormalType(mappedTemplate);					
						mappedBinding.setOwnerType(mappedClassifier);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up bindings and signatures with a null parent and a false flag, and calls removeYou on
	 * every mapped binding whose signature mapping is not this classifier's owning package.
	 */
	private void removeTemplateBindings(MappingContext context, Classifier classifier, Classifier2 mappedClassifier) {
		for (Iterator gIt = classifier.getGenerals().iterator();gIt.hasNext();) {
			Classifier curGeneral = (Classifier) gIt.next();
			for (Iterator bIt = curGeneral.getTemplateBindings().iterator();bIt.hasNext();) {
				TemplateBinding curBinding = (TemplateBinding) bIt.next();
				TemplateBinding2 mappedBinding = (TemplateBinding2) context.getMapped(curBinding, null, false);
				if (mappedBinding == null) {
					// Was not mapped ==> OK
				} else {
					TemplateSignature signature = curBinding.getSignature();
					Object sampleMappedTemplate = context.getMapped(signature, null, false);
					
					ParameterableElement templatePackage = mappedClassifier.getOwningPackage();						
					
					if (sampleMappedTemplate == templatePackage) {
						// The signature is mapped to this classifier's owning package: keep the binding.
					} else {
						mappedBinding.removeYou();
					}						
				}
			}
		}		
	}
}
