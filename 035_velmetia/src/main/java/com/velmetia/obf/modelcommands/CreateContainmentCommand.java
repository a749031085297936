/*
 * Moves the source's model element into the target's model element along a drawn containment link.
 * doExecute first normalizes the ends so that a package drawn onto a classifier node is reversed,
 * then picks a case by target type: component, classifier or package. canExecute refuses a link
 * whose target is a descendant of the source, and a package already nested directly in the target.
 * getExistingDiagram finds and caches the containment figure that already joins the two ends.
 */
package com.velmetia.obf.modelcommands;

import com.velmetia.diagrams.ClassifierNode;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.commands.LinkCommand;
import com.velmetia.obf.umlutil.GeneralizationUtil;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Package;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Component;
import org.eclipse.uml2.uml.PackageableElement;
import org.eclipse.uml2.uml.Relationship;

public class CreateContainmentCommand extends LinkCommand<Relationship>
{
	/**
	 * Cached result of getExistingDiagram
	 */
	private Generalization2 cachedDiagram;

	public CreateContainmentCommand(final DiagramEditor ed)
	{
		super("Create Containment", ed, ElementTypeIcons.containmentIcon); //$NON-NLS-1$
	}

	/**
	 * Create the relationship between src + tgt
	 */
	public void doExecute()
	{
		// Normalization must run before the model elements are read, since it may swap source and
		// target.
		normalizeEnds();
		
		final EObject src = getSource().getModelElement();
		final EObject tgt = getTarget().getModelElement();
		
		// The component case comes first because a Component is also a Classifier and would
		// otherwise take the nesting branch. The source is cast to PackageableElement.
		if (tgt instanceof Component)
		{
			((Component)tgt).getPackagedElements().add((PackageableElement)src);
		}
		else if (src instanceof Classifier && tgt instanceof Classifier)
		{
			// With two classifiers, the source becomes a nested classifier of the target.
			GeneralizationUtil.getNestedClassifiers((Classifier)tgt).add((Classifier)src);
		}
		else if (tgt instanceof org.eclipse.uml2.uml.Package)
		{
			// A package target nests a package source or becomes the owning package of a
			// classifier source. Any other source is left as it is, without an error.
			final org.eclipse.uml2.uml.Package _tgt = (org.eclipse.uml2.uml.Package)tgt;
			
			if (src instanceof org.eclipse.uml2.uml.Package)
				_tgt.getNestedPackages().add((org.eclipse.uml2.uml.Package)src);
			else if (src instanceof Classifier)
				((Classifier)src).setPackage(_tgt);
		}
		else
		{
			// Every remaining combination throws IllegalArgumentException naming both ends.
			rejectContainment();
		}
	}

	/**
	 * Validate that it is permissible to create this containment relationship.
	 * 
	 * @return canExecute
	 */
	@Override
	public boolean canExecute()
	{
		boolean value = super.canExecute();
		
		// Without a target only the base check applies. Note that these checks read the ends
		// before any normalization.
		if (value && getTarget() != null)
		{
			final EObject modelTarget = getTarget().getModelElement();
			final EObject modelElem2 = getSource().getModelElement();
			
			// Walks every descendant of the source element without resolving proxies. If the
			// target is among them, the link would put an element inside its own descendant, so it
			// is refused.
			for (TreeIterator x = EcoreUtil.getAllProperContents(modelElem2, false); x.hasNext(); )
			{
				if (x.next() == modelTarget)
				{
					value = false;
					break;
				}
			}
			
			if (value)
			{
				if (modelTarget instanceof org.eclipse.uml2.uml.Package &&
						modelElem2 instanceof org.eclipse.uml2.uml.Package)
				{
					final org.eclipse.uml2.uml.Package p = (org.eclipse.uml2.uml.Package)modelTarget;
					// Refused because the source package already sits directly in the target
					// package.
					if (p.getNestedPackages().contains(modelElem2))
					{
						value = false;
					}
				}
			}
		}
		
		return value;
	}

	/**
	 * Swaps the ends so that the package becomes the container of the classifier.
	 */
	private void normalizeEnds()
	{
		final DiagramObject src = getSource();
		final DiagramObject tgt = getTarget();
		
		if (src instanceof Package)
		{
			// Component nodes are classifier nodes but excluded, so a package drawn onto a component
			// keeps its direction and goes into the component.
			if (tgt instanceof Classifier2 && !(tgt.getModelElement() instanceof Component))
			{
				setSource(tgt);
				setTarget(src);
			}
		}
	}

	private void rejectContainment()
	{
		throw new IllegalArgumentException("Unable to create a containment between '" +getSource()+"' and '" +getTarget()+"'");
	}
	
	public DiagramObject getExistingDiagram()
	{
		// A figure is cached only when the source is a ClassifierNode and its containment's
		// enclosing item is the current target. Once cached, it is returned on every later call,
		// even if the ends change.
		if (cachedDiagram == null && getSource() instanceof ClassifierNode)
		{
			final Generalization2 cc = ((ClassifierNode)getSource()).getContainment();
			
			if (cc != null)
			{
				if (cc.getEnclosingItem() == getTarget())
					cachedDiagram = cc;
			}
		}
		
		return cachedDiagram;
	}
}
