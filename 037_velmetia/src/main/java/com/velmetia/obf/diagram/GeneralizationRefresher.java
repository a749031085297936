package com.velmetia.obf.diagram;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.Generalization2;
import com.velmetia.obf.classifieradapters.NestedClassifiers;
import com.velmetia.obf.mapping.MappingContext;
import com.velmetia.obf.mapping.MappingHandler;
import com.velmetia.obf.mapping.MappingTask;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ConnectorKind;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;

/**
 * A mapping handler that connects the node of an outer classifier to the
 * nodes of its nested classifiers.
 */
public class GeneralizationRefresher extends MappingHandler {


	public void refreshDiagram(MappingTask info) {

		Classifier element = (Classifier) info.getElement();
		Classifier2 outer = (Classifier2) info.getDiagramElement();
		// Stale edges are removed first, so the loop below only reuses edges whose source is this
		// element.
		removeStaleNodes(info.getMappingContext(), element, outer);

		List nestedClassifiers = NestedClassifiers.getNestedClassifiers2(element);
		List outerGeneralizations = outer.getAllParents();
		EObject resource = info.getLookupContainer();

		// loop through all nested classifiers
		for (Iterator iter = nestedClassifiers.iterator(); iter.hasNext();) {

			Classifier next = (Classifier) iter.next();
			// get the diagram node for the current nested classifier
			Classifier2 nestedNode = (Classifier2) info.getMappingContext().findDiagramElement(next, resource, false);
			if (nestedNode == null) {
				// no diagram node for this nested classifier
				continue;
			}

			// A nested node that is also among the outer node's parents is added to the diagram's
			// nodes when it has a namespace owner.
			if (outerGeneralizations.contains(nestedNode)) {

				if (nestedNode.getNamespaceOwner() != null) {
					outer.getDiagram().getNodes().add(nestedNode);
				}
			}

			// create the connection if it does not exist yet
			Generalization2 parentConnection = nestedNode.getContainment();
			// An existing parent edge is reused and redirected, so each nested node keeps at most
			// one parent edge.
			if (parentConnection == null) {

				parentConnection = DiagramsFactory.eINSTANCE.createGeneralization2();

				outer.getDiagram().getEdges().add(parentConnection);
			}

			// connect the outer node to the nested node
			parentConnection.setEnclosingItem(outer);
			parentConnection.setContainedItem(nestedNode);
		}

		// Set after the loop, and also when there are no nested classifiers.
		outer.setPresentationStyle(ConnectorKind.CONNECTION);
	}


	/**
	 * Remove stale connections from the container node.
	 *
	 * @param mappings The mappings
	 * @param element The UML2 element
	 * @param container The container diagram element
     */
	private void removeStaleNodes(MappingContext mappings, Classifier element, 
			Classifier2 container) {

		// without nested classifiers, all child connections of the container
		//	are removed; otherwise only connections that lead to another element
		List nestedClassifiers = NestedClassifiers.getNestedClassifiers2(element);
		// Child edges are copied first so that removing them does not change the list being
		// iterated.
		List <Generalization2> publicConnections = new ArrayList<Generalization2>();
		// All child edges are dropped only when the element has no nested classifiers.
		if (nestedClassifiers.isEmpty()) {
			for (Iterator<Generalization2> iter = container.getContainments().iterator(); iter.hasNext();) {
				Generalization2 connection = iter.next();
				publicConnections.add(connection);
			}
		}
		for (Iterator iter = publicConnections.iterator(); iter.hasNext();) {
			Generalization2 connection = (Generalization2) iter.next();
			connection.removeYou();
		}
		for (Iterator iter = nestedClassifiers.iterator(); iter.hasNext();) {
			Classifier nested = (Classifier) iter.next();
			// Unlike refreshDiagram, the lookup here is scoped to the container node.
			Classifier2 nestedNode = (Classifier2) mappings.findDiagramElement(nested, container, false);
			if (nestedNode == null) {
				continue;
			}
			Generalization2 connection = nestedNode.getContainment();
			// A parent edge whose source maps to another model element is removed. Edges from this
			// element are kept for reuse.
			if (connection != null
					&& mappings.findModelElement(connection.getEnclosingItem()) != element) {
				connection.removeYou();
			}
		}
	}
}
