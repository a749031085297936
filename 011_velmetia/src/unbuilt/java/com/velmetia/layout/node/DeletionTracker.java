/*
 * Processes a syntax-element model tree with deletion switched on and keeps a queue of removals to
 * replay later. String resolving and recording act only on nodes whose element is a StringLiteral
 * or TextStatement. removeElements either hands the removal to a registered ContainerSetProvider
 * function, destroys the elements outright, or removes them from the feature's collection at once,
 * also queuing a PendingDeletion for non-composition references. deletePending replays the queue
 * against mapped objects and empties it.
 */
package com.velmetia.layout.node;

import com.velmetia.codegen.util.status.Status;
import com.velmetia.features.Adornment;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.obf.application.ApplicationContext;
import com.velmetia.obf.cleanup.Cleanable;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.evaluation.Evaluation;
import com.velmetia.feature.handler.AbstractFunction;
import com.velmetia.feature.handler.ContainerSetProvider;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.tree.AbstractTreeProcessor;
import com.velmetia.obf.tree.ElementNode;
import com.velmetia.obf.tree.Model;
import com.velmetia.obf.tree.NodeRef;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.uml2.uml.Element;

/**
 * Model tree element processor. Used for tracking deletions. Maintains list of
 * elements pending deletion.
 *
 */
public class DeletionTracker extends AbstractTreeProcessor<ISyntaxElement> implements Cleanable {

 
	/**
	 * Insertion order is kept, so removals replay in the order they were queued. PendingDeletion
	 * defines no equals, so every queued instance stays distinct.
	 */
	private Set<PendingDeletion> pendingDeletions = new LinkedHashSet<PendingDeletion>();


	@Override
	public boolean isDeletionEnabled() {
		return true;
	}

	@Override
	public String resolveString( List<List<Object>> collectedInlined,
			NodeRef<ISyntaxElement> parentNode, String source, Model<ISyntaxElement> model) {

		// Without a parent node nothing can be resolved, so null is returned, as it is for every
		// other element type.
		if (parentNode == null) {
			return null;
		}
		ISyntaxElement e = parentNode.getT();
		if (e instanceof StringLiteral || e instanceof TextStatement) {
			return resolveNodeString(collectedInlined, (ElementNode) parentNode, source, model);
		}
		return null;
	}

	@Override
	public void recordString( Stack<List<Object>> collectedInlined, NodeRef<ISyntaxElement> parentNode,
			String source,  Model<ISyntaxElement> model) {

		if (parentNode == null) {
			return;
		}

		ISyntaxElement e = parentNode.getT();
		if (e instanceof StringLiteral || e instanceof TextStatement) {
			recordNodeString(source, (ElementNode) parentNode, collectedInlined, model);
		}
	}

	@Override
	public ElementNode<ISyntaxElement> findChildNode( ISyntaxElement child,
			NodeRef<ISyntaxElement> parentNode) {
		// A null parent yields null instead of a lookup.
		return parentNode != null ? ((ElementNode) parentNode).getFromChildren(child)
				: null;
	}

	@Override
	public NodeRef<ISyntaxElement> getRootNode()
	{
		return getModel().getRootRef();
	}
	
	public void deletePending( Map<EObject, EObject> copyToOriginalMap) {
		for (PendingDeletion pd : pendingDeletions) {
			pd.delete(copyToOriginalMap);
		}
		// Clearing after the loop means each queued removal is applied once per call and is not
		// replayed by a later call.
		pendingDeletions.clear();
	}

	public void removeElements( EObject container, Set<Object> elements,
			List<Object> feature, ErrorReporter reporter) {

		// The feature list is expected to be an Evaluation.EvalState. Its handler is used both to
		// look up a function and to reach the collection.
		FeatureHandler handler = ((Evaluation.EvalState) feature).getFeatureHandler();
		AbstractFunction fun = ApplicationContext.getInstance()
				.getFunctionRegistry().getFunction(handler);
		if (fun instanceof ContainerSetProvider) {
			((ContainerSetProvider) fun).removeElements(container, elements);
			return;
		}

		if (!(handler instanceof CollectionFieldHandler)) {
			throw new IllegalStateException();
		}

		CollectionFieldHandler handler2 = (CollectionFieldHandler) handler;
		// && binds tighter than ||, so elements are destroyed when the handler is a read-only
		// composition, or whenever it is a collection entry. The collection itself is then left
		// untouched.
		if (handler2.isReadOnly()
				&& (((ReferenceHandler) handler2).getAdornment() == Adornment.COMPOSITION)
				|| Evaluation.isCollectionEntry(handler2)) { // read-only composition or collection entry: destroy the elements directly
			for (Object elem : elements) {
				if (elem instanceof Element) {
					((Element) elem).destroy(); 
				} else {
					throw new UnsupportedOperationException("not yet implemented");
				}
			}
			return;
		}

		if (((ReferenceHandler) handler2).getAdornment() != Adornment.COMPOSITION) {
			// The PendingDeletion keeps this same elements set. It is queued before the immediate
			// removal, so it stays queued even when that removal fails.
			pendingDeletions.add(new PendingDeletion(elements, container, handler2));
		}

		try {
			Collection coll = handler2.getCollection(container);

			coll.removeAll(elements);
		} catch (Throwable e) {
			reporter.report(ErrorCode.ERROR_DELETING, new Object[] { e.getMessage(), handler.getName(), e });
		}
	}

	@Override
	public Status getStatus(Model<ISyntaxElement> model) {
		return super.getStatus(model);
	}

	public NodeRef getChildNode(ISyntaxElement child, NodeRef parentNode)
	{
		return findChildNode(child, parentNode);
	}

	public List getChildList(Model model, EObject originalParent, NodeRef parentNodeRef)
	{
		return collectChildList(model, originalParent, parentNodeRef);
	}

}
