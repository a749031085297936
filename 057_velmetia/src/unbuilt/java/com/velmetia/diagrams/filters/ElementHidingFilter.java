package com.velmetia.diagrams.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.commands.SetVisualVisibilityCommand;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.emf.util.UmlLabAnnotations;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;

/**
 * Abstract base class for view filters that hide elements in diagrams. On {@link #onActivate() activation}, the
 * filtered elements are hidden and recorded as references of the filter's annotation; on
 * {@link #onDeactivate() deactivation}, the recorded elements are made visible again unless another filter
 * annotation references them.
 */
public abstract class ElementHidingFilter extends DiagramFilter {
	
	/**
	 * A utility class which creates a chain of {@link SetVisualVisibilityCommand} instances hiding the filtered
	 * elements of a diagram tree.
	 */
	private class CommandBuilder {
		
		/** The chained visibility commands. */
		private Command command;
		
		/**
		 * Creates a new command builder.
		 */
		public CommandBuilder() {
		}
		
		/**
		 * Collects the visibility commands for the given element tree and returns the chained command.
		 *
		 * @param rootElement
		 *            the root of the element tree to process
		 * @return the chained command, or <code>null</code> if no element is to be hidden
		 */
		public Command buildCommand(DiagramObject rootElement) {
			// The chain is null when no element in the tree needs hiding.
			collectCommands(rootElement);
			return command;
		}
		
		/**
		 * Adds visibility commands for the given element and all of its children recursively.
		 *
		 * @param theRoot
		 *            the DiagramObject instance to process
		 */
		private void collectCommands(DiagramObject theRoot) {
			// Parents are handled before their children, so commands are chained in depth-first
			// pre-order.
			addCommandFor(theRoot);
			
			EList<EObject> children = theRoot.eContents();
			for (EObject child : children)
				if (child instanceof DiagramObject)
					collectCommands((DiagramObject)child);
		}
		
		/**
		 * Adds a command for the given element if applicable.
		 *
		 * @param element
		 *            the model element for which to create a visibility command
		 */
		private void addCommandFor(DiagramObject element) {
			// skip elements that are hidden and not referenced by another filter
			if (shouldSkip(element))
				return;
			
			// store visibility state and create visibility command if applicable
			if (filtersElement(element)) {
				// The element is recorded as a reference during building, before the hiding
				// command runs. The reference stays even if the command is never executed.
				EAnnotation filterAnnotation = UmlLabAnnotations.getAnnotation(getEditor().getResolvedDiagram(), getAnnotationSource(), true);
				filterAnnotation.getReferences().add(element);
				
				SetVisualVisibilityCommand visibilityCommand = new SetVisualVisibilityCommand(getEditor(), element, true);
				// Each element hidden by this filter adds one link to the chain.
				command = (command == null) ? visibilityCommand : command.chain(visibilityCommand);
			}
		}
		
	}
	
	/**
	 * Constructs a new instance for the given filter ID.
	 * 
	 * @param theId
	 *            the ID of this filter
	 */
	public ElementHidingFilter(String theId) {
		super(theId);
	}
	
	@Override
	protected void onActivate() {
		CommandBuilder builder = new ElementHidingFilter.CommandBuilder();
		// Walks the whole diagram from its resolved root.
		Command command = builder.buildCommand(getEditor().getResolvedDiagram());
		if (command != null) {
			CommandStack cs = (CommandStack)getEditor().getAdapter(CommandStack.class);
			if (cs != null) {
				// Without a command stack nothing is hidden, but the references recorded while
				// building remain.
				cs.execute(command);
			}
		}
	}
	
	@Override
	protected void onDeactivate() {
		CommandStack cs = (CommandStack)getEditor().getAdapter(CommandStack.class);
		// Without a command stack the recorded references are kept and nothing is restored.
		if (cs == null)
			return;
		
		EAnnotation annotation = UmlLabAnnotations.getAnnotation(getEditor().getResolvedDiagram(), getAnnotationSource(), false);
		if (annotation != null) {
			// restore the visibility of all elements that are referenced (i.e. which were marked for hiding)
			for (Iterator<EObject> iterator = annotation.getReferences().iterator(); iterator.hasNext();) {
				EObject element = iterator.next();
				// The cast holds because only DiagramObject instances are added to the references in
				// addCommandFor.
				DiagramObject node = (DiagramObject)element;
				// Elements that another filter's annotation still references stay hidden.
				if (isAnnotated(node))
					continue;
				
				SetVisualVisibilityCommand visibilityCommand = new SetVisualVisibilityCommand(getEditor(), node, false);
				// Each restore is executed as its own command stack entry.
				cs.execute(visibilityCommand);
			}
			// Cleared so that the next activation records its set afresh.
			annotation.getReferences().clear();
			return;
		}
	}
	
	/**
	 * Returns whether the given DiagramObject instance should be skipped.
	 * 
	 * @param element
	 *            the element to check
	 * @return <code>false</code> for visible elements and for elements referenced by another filter annotation,
	 *         <code>true</code> otherwise
	 */
	private boolean shouldSkip(DiagramObject element) {
		// Visible elements are always processed. Hidden ones are processed only when another
		// filter's annotation references them.
		if (DiagramUtils.isVisible(element, true))
			return false;
		return !isAnnotated(element);
	}
	
	/**
	 * Searches every annotation on the diagram except this filter's own, including nested ones.
	 */
	private boolean isAnnotated(DiagramObject element) {
		// check whether any annotation of the diagram references the element
		List<EAnnotation> annotations = getEditor().getResolvedDiagram().getEAnnotations();
		if (annotations == null || annotations.isEmpty())
			return false;
		for (Iterator<EAnnotation> iterator = annotations.iterator(); iterator.hasNext();)
			if (referencesElement(iterator.next(), element))
				return true;
		return false;
	}
	
	/**
	 * Annotations whose source is this filter's source, in full or relative to the root
	 * annotation's namespace, are ignored. Nested annotations in an annotation's contents are
	 * searched recursively.
	 */
	private boolean referencesElement(EAnnotation annotation, DiagramObject element) {
		// do not take this filter's own annotation into account
		if (getAnnotationSource().equals(annotation.getSource())
				|| getAnnotationSource().equals(UmlLabAnnotations.UMLLAB_NS_URI + "/" + annotation.getSource()))
			return false;
		// check references
		if (annotation.getReferences().contains(element))
			return true;
		// check contents (recursively)
		for (Iterator<EObject> iteratorContent = annotation.getContents().iterator(); iteratorContent.hasNext();) {
			EObject contentElement = iteratorContent.next();
			if (contentElement instanceof EAnnotation)
				if (referencesElement((EAnnotation)contentElement, element))
					return true;
		}
		return false;
	}
	
}
