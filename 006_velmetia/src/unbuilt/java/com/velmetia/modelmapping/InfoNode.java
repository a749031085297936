package com.velmetia.modelmapping;

import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.codegen.util.ImportedContentCollector;
import com.velmetia.codegen.util.ImportedContentEntry;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.handlers.ElementHandler;
import com.velmetia.obf.handlers.SourceDescriptor;
import com.velmetia.obf.handlers.SourceReference;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.results.CodegenSource;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.results.ReplacementResult;
import com.velmetia.values.NullState;
import com.velmetia.obf.source.TextSource;

import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Tree node used during code generation. Its values map holds the element under the key
 * "${elementName}" together with computed variable values.
 */
public class InfoNode {
	/**
	 * Shared by a node and every child made through createChild(). Element, language, options,
	 * attributes and source reference are therefore common to all of them.
	 */
	private static class NodeContext {
		private SourceReference<?> sourceRef;
		private final String language;
		private Element element;
		private final TextSource options;
		private Map<String, Object> attributes;

		public NodeContext(Element element, String language, TextSource options) {
			this.language = language;
			this.element = element;
			this.options = options;
		}

		public SourceReference<?> getSourceRef() {
			return sourceRef;
		}

		public void setSourceRef(SourceReference<?> sourceRef) {
			this.sourceRef = sourceRef;
		}

		public String getLanguage() {
			return language;
		}

		public Element getElement2() {
			return element;
		}

		public TextSource getOptions() {
			return options;
		}

		public Map<String, Object> getAttributes() {
			if(attributes == null)
				attributes = new LinkedHashMap<>();
			return attributes;
		}

		public void reset(Map<EObject, EObject> map) {
			if(attributes != null)
				attributes.clear();

			// The element becomes its mapped counterpart, or null if the map lacks it.
			element = (Element) map.get(element);
			if(sourceRef != null) {
				// The reference is rebuilt on the mapped element, keeping the same descriptor and
				// file name. It is dropped when its element is not in the map.
				EObject newElem = map.get(sourceRef.getElement());
				sourceRef = sourceRef != null && newElem != null ? new SourceReference<>(sourceRef.getDescriptor(),
						newElem, sourceRef.getFileName()) : null;
			}
		}

		/**
		 * Looked up on each call, so the result follows a remap of the element.
		 */
		public ElementHandler<?> getHandlerGroup() {
			return ModelRegistry.getInstance().getHandler(element);
		}
	}

	private final NodeContext context;

	private List<OperationResult> actions;
	private Map<String, Object> values;
	private CodegenSource scope;
	private CodegenSource localScope;
	private String elementName;
	private Map<Scope, Layout.LayoutEntry> bindings;
	private FLinkedList<InfoNode> children;
	private InfoNode parent;
	private Set<Dependency> dependencies;

	public InfoNode(String elementName, Element element) {
		this(new CodegenSource(), elementName, element, null, null);
	}

	/**
	 * Constructor, sets the InfoNode with the CodegenSource.
	 * 
	 * @param scope
	 *            CodegenSource, the variable scope
	 * @param elementName
	 *            String, the identifier of the element
	 * @param element
	 *            Element, the EMF-model element to transform into code of elementName
	 * @param language
	 *            String, the name of the currently used language
	 * @param options
	 *            TextSource, the additional parameters
	 */
	public InfoNode(CodegenSource scope, String elementName, Element element, String language, TextSource options) {
		this(scope, elementName, new NodeContext(element, language, options));
		if(element != null) {
			Map<String, Object> values = this.values;
			// getElement() reads this entry through getElementKey(), so both must build the key
			// the same way. For example, elementName "cls" gives "${cls}".
			values.put("${" + elementName + "}", element);
		}
	}

	private InfoNode(CodegenSource scope, String elementName, NodeContext context) {
		values = new LinkedHashMap<>();
		this.scope = scope;
		this.elementName = elementName;
		this.context = context;
		// The scope must not be null, since the node registers itself with it.
		scope.register(this);
	}

	public InfoNode createChild(CodegenSource scope, String elementName) {
		// The child shares the context but gets its own empty values map. Its getElement() returns
		// null until the key is set on it.
		InfoNode child = new InfoNode(scope, elementName, context);
		child.setParent(this);
		return child;
	}

	public List<OperationResult> getActions() {
		if(actions == null)
			actions = new LinkedList<>();
		return actions;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	/**
	 * Matches by identity and returns the first match in insertion order, or null if there is
	 * none.
	 */
	public Map.Entry<String, Object> findKeyOf(Object value) {
		for(Map.Entry<String, Object> e : values.entrySet())
			if(e.getValue() == value)
				return e;
		return null;
	}

	public Map<String, Object> getAttributes() {
		return context.getAttributes();
	}

	public CodegenSource getScope() {
		return this.scope;
	}

	public CodegenSource getLocalScope() {
		if(localScope == null)
			localScope = copyScope(scope);
		return localScope;
	}

	public String getElementName() {
		return elementName;
	}

	public SourceReference<?> getSourceRef() {
		return context.getSourceRef();
	}

	public TextSource getOptions() {
		return context.getOptions();
	}

	public void attach(SourceDescriptor<?> descriptor, EObject element, String module) {
		SourceReference sourceRef = new SourceReference(descriptor, element, module);
		// Sets the reference on the shared context, so every node sharing it sees the change.
		// Needs non-null options for the configuration lookup.
		context.setSourceRef(sourceRef);
		ElementHandler eh = ModelRegistry.getInstance().getHandler(element);
		eh.addSourceRef(sourceRef);
		eh.registerSourceRef(sourceRef, context.getOptions().getConfiguration());
	}

	public Map<Scope, Layout.LayoutEntry> getBindings() {
		if(bindings == null)
			bindings = new LinkedHashMap<>();
		return bindings;
	}

	public Object getElement() {
		return values.get(getElementKey());
	}

	public String getElementKey() {
		return "${" + elementName + "}";
	}

	/**
	 * Evaluates the Variable within currentScope with the plugin's resource Factory.
	 * 
	 * @param caller
	 *            ClassHandler, the ClassHandler for which the evaluation gets initiated
	 * @param var
	 *            Variable or null, the Variable, whose value should be computed
	 * @param currentScope
	 *            CodegenSource, the current scope during the computation
	 * @return Object, the computed value of the Variable
	 */
	public Object evaluateDefault(ClassHandler caller, Variable var, CodegenSource currentScope) {
		Factory factory = ReversePlugin.getInstance().getResourceFactory();
		return evaluate(caller, var, currentScope, factory);
	}

	/**
	 * Evaluates the given Variable in currentScope with the given Factory.
	 * 
	 * @param caller
	 *            ClassHandler, the ClassHandler, who gets the values for dependencies
	 * @param var
	 *            Variable or null, the Variable, whose value should be computed
	 * @param currentScope
	 *            CodegenSource, the scope of the current layer
	 * @param factory
	 *            Factory, to get the evaluations of other caller or derived classes
	 * @return Object, the computed value of the Variable
	 */
	public Object evaluate(ClassHandler caller, Variable var, CodegenSource currentScope, Factory factory) {
		Object value = factory.compute(caller, var, this);
		// A null value from the factory leaves values and scope unchanged.
		if(value != null) {
			String key = var.getLiteral3().getLiteral();
			values.put(key, value);
			// Only variables with a parent node get a replacement result in currentScope.
			if(var.getParentNode() != null) {
				// An existing result that is not a NullState placeholder is kept as it is. The new
				// value then goes only into values.
				OperationResult or = currentScope.find(var.getLiteral3());
				// Remove any existing NullState tag
				if(or instanceof ReplacementResult && ((ReplacementResult) or).getValue() instanceof NullState) {
					currentScope.remove(or);
					or = null;
				}
				// If or is null, then we have to create a new replacement result
				if(or == null) {
					ReplacementResult fr = new ReplacementResult();
					fr.setVariable(var);
					ObjectValue obj = new ObjectValue(value);
					fr.setValue(obj);
					if(value instanceof ParameterizedBuilder)
						((ParameterizedBuilder) value).setHolder(obj);
					currentScope.addResult(fr);
				}
			}
			return value;
		}
		else
			return null;
	}

	public boolean addChild(InfoNode child) {
		// The hasChild() check ends the mutual recursion. setParent(this) calls addChild() again,
		// which then returns false instead of adding a duplicate.
		if(child == null || hasChild(child))
			return false;
		boolean result = false;
		if(children == null)
			children = new FLinkedList<>();
		result = children.add(child);
		if(result)
			child.setParent(this);
		return result;
	}

	/**
	 * Removes the given child node if it is a child of this one.
	 * 
	 * @param child
	 *            the node to remove
	 * @return True if the node was removed
	 */
	public boolean removeChild(InfoNode child) {
		boolean result = false;
		if(children != null && child != null) {
			result = children.remove(child);
			// The re-entrant removeChild() made by setParent(null) finds nothing to remove and
			// stops.
			if(result)
				child.setParent(null);
		}
		return result;
	}

	public void removeAllChildren() {
		for(Iterator<InfoNode> i = this.childIterator(); i.hasNext();) {
			InfoNode child = i.next();
			removeChild(child);
		}
	}

	/**
	 * Check if the given node is a child of this one.
	 * 
	 * @param child
	 *            the node to look for
	 * @return True, if the given node is a child of this one
	 */
	public boolean hasChild(InfoNode child) {
		boolean result = false;
		if(children != null && child != null)
			result = children.contains(child);
		return result;
	}

	/**
	 * Returns a ListIterator of all children.
	 */
	public ListIterator<InfoNode> childIterator() {
		return children == null ? FEmptyListIterator.get() : children.listIterator();
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public InfoNode getFirstChild() {
		InfoNode result = null;
		if(children != null && children.size() != 0) {
			result = children.getFirst();
		}
		return result;
	}

	public InfoNode getLastChild() {
		InfoNode result = null;
		if(children != null && children.size() != 0) {
			result = children.getLast();
		}
		return result;
	}

	/**
	 * An out-of-range index throws IllegalArgumentException, not IndexOutOfBoundsException.
	 */
	public InfoNode getChildAt(int index) {
		if(index >= 0 && index < getChildCount()) {
			return children.get(index);
		}
		else
			throw new IllegalArgumentException("getChildrenAt(" + index + ")");
	}

	public int indexOfChild(InfoNode node) {
		return children == null ? -1 : children.indexOf(node);
	}

	public int indexOfChildFrom(InfoNode node, int start) {
		return children == null ? -1 : children.indexOf(node, start);
	}

	public int lastIndexOfChild(InfoNode node) {
		return children == null ? -1 : children.lastIndexOf(node);
	}

	public int lastIndexOfChildFrom(InfoNode node, int end) {
		return children == null ? -1 : children.lastIndexOf(node, end);
	}

	public boolean isChildBefore(InfoNode previousNode, InfoNode nextNode) {
		return children == null ? false : children.isBefore(previousNode, nextNode);
	}

	public boolean isChildAfter(InfoNode previousNode, InfoNode nextNode) {
		return children == null ? false : children.isAfter(previousNode, nextNode);
	}

	public InfoNode getNextSibling(InfoNode node) {
		return children == null ? null : children.getNextOf(node);
	}

	public InfoNode getNextSiblingFrom(InfoNode node, int indexOfNode) {
		return children == null ? null : children.getNextOf(node, indexOfNode);
	}

	public InfoNode getPreviousSibling(InfoNode node) {
		return children == null ? null : children.getPreviousOf(node);
	}

	public InfoNode getPreviousSiblingFrom(InfoNode node, int indexOfNode) {
		return children == null ? null : children.getPreviousOf(node, indexOfNode);
	}

	public boolean addChildAfter(InfoNode anchor, InfoNode node) {
		boolean result = false;
		if(children != null) {
			// An anchor that is not a child gives index -1, so the node is inserted at the front.
			int anchorIndex = children.indexOf(anchor);
			result = insertChildAt(anchorIndex + 1, node);
		}
		return result;
	}

	public boolean addChildBefore(InfoNode anchor, InfoNode node) {
		boolean result = false;
		if(children != null) {
			// An anchor that is not a child gives index -1, which insertChildAt() turns into
			// false.
			int anchorIndex = children.indexOf(anchor);
			result = insertChildAt(anchorIndex, node);
		}
		return result;
	}

	public boolean insertChildAt(int index, InfoNode node) {
		if(node == null)
			return false;
		boolean result = false;
		if(children == null)
			children = new FLinkedList<>();
		// Find the old place of the node.
		int oldNodeIndex = indexOfChild(node);
		// An existing child is removed before it is re-added, so the index applies to the
		// shortened list. For example, [a,b,c] with insertChildAt(2, a) gives [b,c,a]. The parent
		// is set only for nodes that were not already children.
		if(oldNodeIndex != index) {
			if(index < 0 || index > children.size() - (oldNodeIndex > -1 ? 1 : 0))
				return false;
			try {
				// Remove the node from its old place, if it is already a child.
				if(oldNodeIndex > -1)
					children.remove(oldNodeIndex);
				children.add(index, node);
				// If the node was added.
				if(oldNodeIndex < 0)
					node.setParent(this);
				result = true;
			}
			catch(IndexOutOfBoundsException excp) {
				return false;
			}
		}
		return result;
	}

	public boolean setChildAt(int index, InfoNode node) {
		if(node == null)
			return false;
		boolean result = false;
		if(children == null)
			children = new FLinkedList<>();
		// Find the old place of the node.
		int oldNodeIndex = indexOfChild(node);
		// If the node is not already at the given index.
		if(oldNodeIndex != index) {
			try {
				// The node first replaces the one at index, and then its old position is removed,
				// which shifts the later entries. For example, [a,b,c] with setChildAt(0, c) gives
				// [c,b], and a loses its parent.
				InfoNode oldNode = children.set(index, node);
				// If the node was at an other place, we have to remove it.
				if(oldNodeIndex > -1)
					children.remove(oldNodeIndex);
				if(oldNode != node) {
					if(oldNode != null)
						oldNode.setParent(null);
					// If the node was not yet a child of this one.
					if(oldNodeIndex < 0)
						node.setParent(this);
					result = true;
				}
			}
			catch(IndexOutOfBoundsException excp) {
				return false;
			}
		}
		return result;
	}

	public boolean removeChildAt(int index) {
		boolean result = false;
		if(children != null && index >= 0 && index < children.size()) {
			InfoNode node = children.remove(index);
			if(node != null) {
				node.setParent(null);
				result = true;
			}
		}
		return result;
	}

	public boolean removeChildIfAt(int index, InfoNode node) {
		boolean result = false;
		if(children != null && node != null && index >= 0 && index < children.size()) {
			InfoNode targetNode = children.get(index);
			// Removes only when the node at index is this exact instance.
			if(targetNode == node)
				result = removeChildAt(index);
		}
		return result;
	}

	/**
	 * Returns a ListIterator of children, starting at the node after the given one. The
	 * default iterator is {@link #childIterator()}, which starts at the beginning.
	 */
	public ListIterator<InfoNode> childIteratorAfter(InfoNode node) {
		ListIterator<InfoNode> iter = FEmptyListIterator.get();
		if(children != null && node != null) {
			// A node that is not a child gives index -1, so iteration starts at the front, the
			// same as for a null node.
			int index = children.indexOf(node);
			iter = children.listIterator(index + 1);
		}
		else if(children != null && node == null) {
			iter = children.listIterator(0);
		}
		return iter;
	}

	/**
	 * Returns a ListIterator of children, starting at the given index. The index is
	 * clamped to the valid range.
	 */
	public ListIterator childIteratorAt(int index) {
		// For example, with 4 children, index -3 starts at 0 and index 10 starts at 4, which gives
		// an empty iteration.
		return children == null ? (ListIterator) FEmptyListIterator.get() //
				: (ListIterator) children.listIterator(//
						Math.max(0, Math.min(index, children.size())));
	}

	public boolean setParent(InfoNode node) {
		boolean result = false;
		// The old parent is cleared before removeChild(), and the new one is assigned before
		// addChild(). The re-entrant setParent() calls then see no change and stop. Returns false
		// when the parent is already node.
		if(parent != node) {
			InfoNode oldParent = parent;
			InfoNode thisNode = this;
			if(parent != null) {
				parent = null;
				oldParent.removeChild(thisNode);
			}
			parent = node;
			if(parent != null)
				parent.addChild(thisNode);
			result = true;
		}
		return result;
	}

	public InfoNode getParent() {
		return parent;
	}

	public void removeYou() {
		for(Iterator<InfoNode> i = this.childIterator(); i.hasNext();)
			i.next().removeYou();
		// Remove yourself after your children.
		setParent(null);
	}

	public Set<Dependency> getDependencies() {
		if(dependencies == null)
			dependencies = new LinkedHashSet<>();
		return dependencies;
	}

	public EObject getEObject() {
		Object e = getElement();
		// When the element is registered as imported content, the entry's element is returned
		// instead of the stored value. A non-EObject element gives null.
		if(e instanceof EObject) {
			ImportedContentCollector ecc = ModelRegistry.getInstance().getImportedContentCollector();
			ImportedContentEntry ede = ecc.getEntry(e);
			if(ede != null)
				return ede.getElement();
			else
				return (EObject) e;
		}
		return null;
	}

	/**
	 * Creates a CodegenSource with the OperationResults of the given scope.
	 * 
	 * @param parentScope
	 *            CodegenSource, the parent variablescope
	 * @return CodegenSource, a local variablescope that contains OperationResults
	 */
	private CodegenSource copyScope(CodegenSource parentScope) {
		// Only the results are copied into a new scope; the OperationResult objects themselves are
		// shared.
		CodegenSource result = new CodegenSource();

		for(Iterator<OperationResult> i = parentScope.resultIterator(); i.hasNext();)
			result.addResult(i.next());

		return result;
	}

	public boolean isStarted() {
		return localScope != null || scope == null;
	}

	private boolean completed = false;
	private Set<String> updatedKeys;

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	@Override
	public String toString() {
		Object o = getEObject();
		if(o == null)
			o = getElement();
		return "Information for \"" + elementName + "\" finished: " + completed + " created \"" + o + "\"";
	}

	public String getLanguage() {
		return context.getLanguage();
	}

	public ElementHandler<?> getHandlerGroup() {
		return context.getHandlerGroup();
	}

	public org.eclipse.uml2.uml.Package getPackage() {
		Element e = context.getElement2();
		if(!(e instanceof org.eclipse.uml2.uml.Package))
			return null;
		return (org.eclipse.uml2.uml.Package) e;
	}

	public void remap(Map<EObject, EObject> map) {
		// Only this node's context is remapped here. reset() recurses into the children but leaves
		// their contexts as they are.
		context.reset(map);
		reset(map);
	}

	private void reset(Map<EObject, EObject> map) {
		// Remove locality on the destination instance.
		localScope = null;
		completed = false;

		if(actions != null)
			actions.clear();

		ImportedContentCollector ecc = ModelRegistry.getInstance().getImportedContentCollector();
		Map<String, Object> newValues = new LinkedHashMap<>();
		for(Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue();
			String k = e.getKey();
			// EObject values become their mapped counterparts and are removed when unmapped. The
			// element key falls back to the imported content entry of the mapped element.
			if(v instanceof EObject) {
				EObject newValue = map.get(v);
				// Fix the current element by looking-up the current builder.
				if(newValue == null && k.equals(getElementKey())) {
					ImportedContentEntry ie = ecc.getEntry(v);
					if(ie != null) {
						EObject newElem = map.get(ie.getElement());
						if(newElem != null)
							newValue = ecc.lookup(newElem, ie.getKey()).getResult();
					}
				}
				newValues.put(k, newValue);
			}
			else if(v != null && !(v instanceof String) && !(v instanceof BigInteger)) {
				newValues.put(k, null);
			}
		}
		// Set the new values and record the updated keys.
		updatedKeys = new LinkedHashSet<>();
		for(Map.Entry<String, Object> e : newValues.entrySet()) {
			Object v = e.getValue();
			String k = e.getKey();
			if(v == null)
				values.remove(k);
			else {
				values.put(k, v);
				updatedKeys.add(k);
			}
		}

		// Children also lose their local scope, actions and completed flag.
		if(children != null)
			for(InfoNode child : children)
				child.reset(map);
	}

	public Set<String> getUpdatedKeys() {
		return updatedKeys;
	}
}
