package com.velmetia.obf.delete;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.umllab.operation.UmlCommand;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Relationship;

/**
 * Deletes the given elements together with their contents and relationships.
 */
public class DeleteCommand extends UmlCommand<DeleteCommand.Parameters> {
	
	public static class Factory extends UmlCommand.UmlCommandFactory<DeleteCommand, Parameters> {
		
		@Override
		public DeleteCommand create(Parameters parameters) {
			return new DeleteCommand(parameters);
		}

	}
	
	public DeleteCommand(Parameters parameters) {
		super("Delete", parameters);
	}

	/**
	 * Deletion parameters.
	 */
	public static class Parameters extends UmlCommand.UmlCommandArguments {
		
		/** Elements to delete */
		public final EObject[] elements;

		/**
		 * Initialization constructor.
		 * @param elem  elements to delete
		 */
		public Parameters(EObject... elem) {
			this.elements = elem;
		}
		
		/**
		 * Initialization constructor.
		 * @param namedElemCollection the elements to delete
		 */
		public Parameters(Collection<? extends EObject> namedElemCollection) {
			this.elements = namedElemCollection.toArray(new EObject[namedElemCollection.size()]);
		}
	}
	
	/**
	 * Delete the requested elements.
	 */
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
		SubMonitor subMonitor = SubMonitor.convert(monitor);
		EObject[] elements = getData().elements;

		// Compute the list of cascade deleted elements
		Set<EObject> deletedElements = new LinkedHashSet<EObject>();
		subMonitor.beginTask("delete", 100);
		SubMonitor collectionMonitor = subMonitor.newChild(40);
		// Starting estimate of five ticks per requested element. collectElements raises or lowers
		// it as children and relationships turn up. For example, two roots start at 10.
		int totalCount = elements.length * 5;
		collectionMonitor.beginTask("Collection elements to delete", totalCount);

		// All roots and everything they cascade to share one LinkedHashSet, so an element reached
		// twice is collected once. The set keeps discovery order.
		for(EObject namedElem : elements) {
			totalCount = collectElements(namedElem, deletedElements, collectionMonitor, totalCount);
		}
		
		// Delete the elements
		SubMonitor deletionMonitor = subMonitor.newChild(60);
		deletionMonitor.beginTask("Delete collected elements", deletedElements.size());

		// Insertion order holds: each element comes before its contents, and an element's contents
		// come before its relationships.
		for(EObject objToDelete : deletedElements) {
			if(objToDelete instanceof Element) {
				((Element) objToDelete).destroy();
			} else if(objToDelete instanceof DiagramObject) {
				((DiagramObject) objToDelete).removeYou();
			} else {
				EcoreUtil.delete(objToDelete);
			}
			deletionMonitor.worked(1);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Recurse through the children and relationships of an element to discover all elements that will be cascade-deleted.
	 * @param root the root element from which to process recursion
	 * @param buffer a buffer collecting all elements to delete in a deterministic order
	 * @param monitor the progress monitor indicating progresses
	 * @param workRemaining the work remaining for computing all the elements to delete
	 * @return the reduced work requested after recursion from root
	 */
	private int collectElements(EObject root, Set<EObject> buffer, SubMonitor monitor, int workRemaining) {
		// An element that is already collected is not traversed again. This ends cycles through
		// relationships and handles duplicate roots.
		if(buffer.add(root)) {
			monitor.worked(1);
			workRemaining--;
			EList<EObject> children = root.eContents();
			EList<Relationship> relationships = null;
			// Relationships are gathered only for Elements, and Comments are left out of that
			// traversal.
			if(root instanceof Element && !(root instanceof Comment) ) {
				relationships = ((Element) root).getRelationships();
				// Every child and relationship reserves ten ticks. A visit uses 1 + 6 + 3 = 10,
				// and a repeat visit gives back 10, so the estimate stays balanced. For example,
				// two children and one relationship add 30.
				workRemaining += relationships.size() * 10;
			}
			workRemaining += children.size() * 10;
			monitor.setWorkRemaining(workRemaining);

			for(EObject child : children) {
				workRemaining = collectElements(child, buffer, monitor, workRemaining);
			}
			monitor.worked(6);
			workRemaining -= 6;
			
			if(relationships != null) {
				for(Relationship relationship : relationships) {
					workRemaining = collectElements(relationship, buffer, monitor, workRemaining);
				}
			}
			monitor.worked(3);
			workRemaining -= 3;
		} else {
			// double delete - ignore
			workRemaining -= 10;
			monitor.setWorkRemaining(workRemaining);
		}
		return workRemaining;
	}

}
