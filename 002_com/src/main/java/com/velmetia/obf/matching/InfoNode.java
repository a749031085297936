package com.velmetia.obf.matching;

import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.codegen.util.MemberFragmentTupleWrapper;
import com.velmetia.features.ClassHandler;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.layout.LayoutNode;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.codegen.core.CodegenPlugin;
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
 * A node of information gathered for a part of a source template.
 * Nodes are arranged in a tree.
 * 
 */
public class InfoNode {
	
	/**
	 * Internal class which stores the data model element the
	 * node is (directly) associated with, and the (optional)
	 * text source of the source template.
	 *
	 */
	private static class NodeBinding {
		/**
		 * Null until bind() is called; remap() sets it back to null when its object has no
		 * mapping.
		 */
		private LayoutKey<?> reference;
		private final String label;
		private Element element;
		private final TextSource descriptor;
		
		private Map<String, Object> properties;
		
		public NodeBinding(Element element, String label, TextSource descriptor) {
			super();
			this.label = label;
			this.element = element;
			this.descriptor = descriptor;
		}

		/**
		 * Returns the reference to the source text of the node.
		 * @return the reference for extracting the node's source
		 */
		public LayoutKey<?> getReference() {
			return reference;
		}

		/**
		 * Sets the reference to a source text descriptor.
		 * @param reference the reference to set
		 */
		public void setReference(LayoutKey<?> reference) {
			this.reference = reference;
		}

		/**
		 * Returns the label of the bound context.
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Gets the element associated with this node. 
		 * @return the element reference
		 */
		public Element getElement() {
			return element;
		}

		/**
		 * Returns the text source of the bound context.
		 */
		public TextSource getDescriptor() {
			return descriptor;
		}
		
		/**
		 * Returns the internal property map.
		 * @return the properties
		 */
		public Map<String, Object> getProperties() {
			// Created on first access. Because the binding is shared, nodes created via
			// createChild see the same map.
			if(properties == null) {
				properties = new LinkedHashMap<String, Object>();
			}
			return properties;
		}
		
		/** Applies a mapping of model elements on the bound element
		 * and the reference, and clears the properties.
		 * 
		 * @param map the mapping of model elements
		 */
		public void remap(Map<EObject, EObject> map) {
			// Properties are discarded rather than remapped.
			if(properties != null) properties.clear();
			// An element missing from the map leaves the binding with a null element.
			element = (Element) map.get(element);
			if(reference != null) {
				EObject obj = map.get(reference.getElement());
				// The new key keeps the feature and file name and points at the copied object;
				// without a copy the reference becomes null.
				reference = (reference != null && obj != null)
					? new LayoutKey(reference.getLayoutNode(), obj, reference.getFileName())
					 : (LayoutKey<?>) null;
			}
		}
		
		/** 
		 * Returns the LayoutHandler instance of the bound element.
		 * @return the appropriate {@link LayoutHandler} instance
		 */
		public LayoutHandler<?> getBinder() {
			// Looks up by the current element, so after remap() this returns the entry of the
			// mapped element.
			return CodegenPlugin.getDefault().getGeneratorFor(element);
		}
	}
	
	/**
	 * The scoped context of this node
	 */
	private final NodeBinding context;
	/**
	 * A list of assignments which are present in the template section
	 * this node is associated with.
	 */
	private List<Assignment> annotations;
	/** 
	 * This map is a key-value map of data extracted from 
	 * model elements.
	 */
	private Map<String, Object> values;
	/**
	 * The assignment map of this node.
	 */
	private AssignmentMap store;
	/**
	 * Lazily built shallow copy of store. Only remapValues resets it, so later changes to store do
	 * not show in it.
	 */
	private AssignmentMap storeCopy;
	/**
	 * The map to remember all structures which can be obtained for an entry
	 */
	private Map<Loop, ModelMapper.LayoutInfo> bindings;
	/**
	 * The name of the node (i.e. for which source template element it was created)
	 */
	private String name;
	/**
	 * Created on first insertion. Null and empty both mean no children, and every accessor checks
	 * for null.
	 */
	private FLinkedList<InfoNode> children;
	private InfoNode parent;
	private Set<MatchKey> dependents;
	
	/** 
	 * Creates information for the scope represented by the given name,
	 * and associates the node with the given model element.  
	 */
	public InfoNode(String name, Element element) {
		// No label or descriptor; bind() needs the descriptor, so calling it on such a node fails.
		this(new AssignmentMap(), name, element, null, null);
	}

	/** 
	 * Creates information for the scope represented by the given name,
	 * and associates the node with the given model element as well as with 
	 * a given text source.
	 */
	public InfoNode(AssignmentMap store, String name, Element element, String label, TextSource descriptor) {
		// The element is stored under the same key getValueKey() builds, so getValue() returns it.
		this(store, name, 
				new NodeBinding(element, label, descriptor));
		// register the model element which was used for instantiating the information node.
		if(element != null) 
			values.put("${" + name + "}", element);
	}
	
	/**
	 * Internal constructor.
	 * Provides defaults for all internal fields, and sits properly between all other constructors.
	 * @param store the assignment map of the node; its domain is set to the new node
	 * @param name the name of the node
	 * @param context the shared context of the node
	 */
	private InfoNode(AssignmentMap store, String name, NodeBinding context) {
		super();
		// Enables also allocating the entries storing the model element data
		this.values = new LinkedHashMap<String, Object>();
		this.store = store;
		this.name = name;
		this.context = context;
		// store must be non-null; it is bound to this node as its domain.
		this.store.setDomain(this);
	}
	
	/**
	 * Creates a child node for this node, which is associated with a new
	 * (individual) assignment map.
	 * @param store
	 * @param name
	 * @return the properly linked instance
	 */
	public InfoNode createChild(AssignmentMap store, String name) {
		// The child shares this node's binding, so properties, reference and descriptor are common
		// to parent and child.
		InfoNode child = new InfoNode(store, name, this.context);
		// setParent also adds the child to this node's children list.
		child.setParent(this);
		return child;
	}

	/**
	 * Returns the list of known annotations attached to the token.
	 * @return the annotations
	 */
	public List<Assignment> getAnnotations() {
		if(annotations == null) {
			annotations = new LinkedList<Assignment>();
		}
		return annotations;
	}

	/**
	 * Returns the value map of the node.
	 * @return the values
	 */
	public Map<String, Object> getValues() {
		return values;
	}
	
	/** Returns the key that represents the specified value.
	 * @param value value to return string to
	 * @return an entry storing the key
	 */
	public Map.Entry<String, Object> findKey(Object value) {
		// Compares by identity, not equals, and returns the first match in insertion order.
		for(Map.Entry<String, Object> entry : values.entrySet()) {
			if(entry.getValue() == value) 
				return entry;
		}
		return null;
	}
	
	/** Returns a map for property values assigned to the node and its context.
	 * @return a map of located properties
	 */
	public Map<String, Object> getProperties() {
		return  context.getProperties();
	}
	
	/**
	 * Yields the current assignment store.
	 * @return the assignment store associated with the leaf node
	 */
	public AssignmentMap getStore() {
		return store;
	}
	
	/**
	 * Yields a copy of the current assignment store.
	 * @return the assignment store associated with the leaf node
	 */
	public AssignmentMap getStoreCopy() {
		// If we don't have a local copy yet, then create it.
		if(storeCopy == null) {
			// Shallow: the copy holds the same Assignment objects as store.
			storeCopy = copyStore(store);
		}
		return storeCopy;
	}

	/** Yields the name of this part of the source code
	 * @return the name of the token represented by this node 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns a reference to the source which is represented by this node.
	 * @return the reference
	 */
	public LayoutKey<?> getReference() {
		return context.getReference();
	}

	/**
	 * Gets the original source descriptor.
	 * @return the descriptor
	 */
	public TextSource getDescriptor() {
		return context.getDescriptor();
	}
	
	/** 
	 * Binds the given token feature instance seen at the given token to
	 * the hierarchical context described by this node.
	 */
	public void bind(LayoutNode<?> x, EObject element, String fileName) {
		final LayoutKey<?> ref = new LayoutKey(x, element, fileName);
		// Replaces the reference in the shared binding, so every node sharing it now points at
		// this key.
		context.setReference(ref);
		
		LayoutHandler l = CodegenPlugin.getDefault().getGeneratorFor(element);
		l.initLayout(ref);
		l.loadLayout(ref);
	}
	
	/**
	 * Returns the map of layout information bound to scoping elements.
	 * @return the bindings
	 */
	public Map<Loop, ModelMapper.LayoutInfo> getBindings() {
		if(bindings == null) {
			bindings = new LinkedHashMap<Loop, ModelMapper.LayoutInfo>();
		}
		return bindings;
	}
	
	/** 
	 * Returns the value stored at the information entry.
	 * @return the direct value of the node
	 */
	public Object getValue() {
		return values.get(getValueKey());
	}
	
	/**
	 * For example, a node named x keys its own value as ${x}.
	 */
	public String getValueKey() {
		return "${" + name + "}";
	}
	
	/**
	 * Resolves a variable as a value for the node. 
	 * Yields <code>null</code> if resolution fails. 
	 * @param handler the feature tool that offers functionality for resolution
	 * @param var the variable to resolve
	 * @param assignments where to add a newly created assignment.
	 * @return the created value, or <code>null</code>
	 */
	public Object evaluate(ClassHandler handler, Variable var, AssignmentMap assignments) {
		AbstractTypeNameResolver resolver = ReversePlugin.getInstance().getCodeGenerator();
		return evaluateWith(handler, var, assignments, resolver);
	}

	/**
	 * Resolves a variable as a value for the node using an explicitly passed resolver.
	 * Yields <code>null</code> if resolution fails. 
	 * @param handler the feature tool that offers functionality for resolution
	 * @param var the variable to resolve
	 * @param assignments where to add a newly created assignment.
	 * @param resolver resolves the given variable within the given source context
	 * @return the created value, or <code>null</code>
	 */
	public Object evaluateWith(
			ClassHandler handler, Variable var, AssignmentMap assignments,
			AbstractTypeNameResolver resolver
			) {
		// A null result leaves values and assignments untouched.
		Object obj = resolver.resolve(handler, var, this);
		
		if(obj != null) {
			// If we have a non-null result, then add the result to the value map of the node.
			// The name will be the same as the name of the variable we evaluated.
			String vname = var.getCache().getLiteral();
			values.put(vname, obj);
			// If the variable has a parent, then look up its assignment
			// and create one holding the result if none exists.
			if(var.getReceiver() != null) {
				Assignment a = assignments.getAssignment(var.getCache());
				// if the first assigned value is a NullValue,
				// then remove the assignment.
				if(a instanceof SingleAssignment && ((SingleAssignment)a).firstAssignment() instanceof NullValue) {
					assignments.remove(a);
					a = null;
				}
				if(a == null) {
					SingleAssignment created = new SingleAssignment();
					created.setTarget(var);
					ObjectValue resultRecord = new ObjectValue(obj);
					created.addAssignment(resultRecord);
					// Lets the binding find the value record that holds it.
					if(obj instanceof ElementBinding) {
						((ElementBinding) obj).setHolder(resultRecord);
					}
					assignments.add(created);
				}
			}
		}
		return obj;
	}
	
	/*
	 * Tree operations 
	 */
	
	/**
	 * Appends a node as child at the end of the child sequence.
	 * Fails if the node was already present at all
	 * @param child the child to append a reference
	 * @return <code>true</code> if the child was added.
	 */
	public boolean addChild(InfoNode child) {
		boolean result = false;
		// addChild never inserts a node twice and refuses null.
		if(child == null || hasChild(child)) 
			return result;
		if(children == null) {
			children = new FLinkedList<InfoNode>();
		}
		// setParent re-enters addChild, which returns early because hasChild is now true.
		result = children.add(child);
		if(result)
			child.setParent(this);
		return result;
	}
	
	/**
	 * Removes a node from the list of children.
	 * Has no effect if the node was not present in before
	 * @param child the child to remove
	 * @return <code>true</code> if the child was removed
	 */
	public boolean removeChild(InfoNode child) {
		boolean result = false;
		if(children != null && child != null) {
			// setParent(null) re-enters removeChild, which finds nothing and stops.
			result = children.remove(child);
			if(result)
				child.setParent(null);
		}
		return result;
	}
	
	/**
	 * Removes all children of this node.
	 */
	public void removeAllChildren() {
		for(Iterator<InfoNode> it=childIterator(); it.hasNext(); ) {
			removeChild(it.next());
		}
	}
	
	/**
	 * Tests whether the node has a certain child registered.
	 * @param child the node to look for
	 * @return <code>true</code> if node found
	 */
	public boolean hasChild(InfoNode child) {
		if(children == null || child == null || !children.contains(child))
			return false;
		return true;
	}

	/** Provides a low level iterator for the children nodes.
	 *  @return an iterator over all children
	 */
	public ListIterator<InfoNode> childIterator() {
		return children == null 
			? FEmptyListIterator.get()
			: children.listIterator();
	}
	
	/**
	 * Returns the number of children of this node.
	 * @return the number of children, <code>0</code> if there are none
	 */
	public int getChildCount() {
		return children == null ? 0 : children.size();
	}
	
	/**
	 * Returns the child this node has at index position 0.
	 * @return the child node
	 */
	public InfoNode getFirstChild() {
		if(children == null) 
			return null;
		if(children.size() == 0)
			return null;
		return children.getFirst();
	}

	/**
	 * Returns the child this node has at index position <code>n-1</code>
	 * where <code>n</code> is the length of the children list.
	 * @return the child node
	 */
	public InfoNode getLastChild() {
		if(children == null) 
			return null;
		if(children.size() == 0)
			return null;
		return children.getLast();
	}

	/**
	 * Returns the child this node has at the given index.
	 * @return the child node
	 */
	public InfoNode getChildAt(int i) {
		if(i < 0 || i >= getChildCount()) {
			// Signals a bad index with IllegalArgumentException rather than
			// IndexOutOfBoundsException.
			throw new IllegalArgumentException("getChildrenAt(" + i + ")");
		}
		return children.get(i);
	}

	/**
	 * Gets the index position of the child referenced by the given argument,
	 * if this node has such a child. Otherwise the value <code>-1</code>.
	 * @param child the node to look for
	 * @return the rank, or <code>-1</code>
	 */
	public int indexOfChild(InfoNode child) {
		return children == null ? -1 : children.indexOf(child);
	}

	public int indexOfChildFrom(InfoNode child, int rank) {
		return children == null ? -1 : children.indexOf(child, rank);
	}
	
	/**
	 * Gets the last index position of the child referenced by the given argument,
	 * if this node has such a child. Otherwise the value <code>-1</code>.
	 * @param child the node to look for
	 * @return the rank, or <code>-1</code>
	 */
	public int lastIndexOfChild(InfoNode child) {
		return children == null ? -1 : children.lastIndexOf(child);
	}

	public int lastIndexOfChildFrom(InfoNode child, int rank) {
		return children == null ? -1 : children.lastIndexOf(child, rank);
	}
	
	/**
	 * Checks if the first info node given precedes the second one 
	 * in the list of children this instance has.
	 * @param x
	 * @param y
	 * @return if both are children, and <code>x</code> occurs prior to 
	 * 	<code>y</code> in the child list
	 */
	public boolean isBefore(InfoNode x, InfoNode y) {
		if(children == null) return false;
		return children.isBefore(x, y);
	}
	
	/**
	 * Checks if the first info node given follows the second one 
	 * in the list of children this instance has.
	 * @param x
	 * @param y
	 * @return if both are children, and <code>x</code> occurs after 
	 * 	<code>y</code> in the child list
	 */
	public boolean isAfter(InfoNode x, InfoNode y) {
		if(children == null) return false;
		return children.isAfter(x, y);
	}
	
	/**
	 * Gets the child that follows the given node. Otherwise 
	 * <code>null</code>
	 * @param x the reference node
	 * @return the next child, or <b>null</b>
	 */
	public InfoNode getNextSibling(InfoNode x) {
		if(children == null) return null;
		return children.getNextOf(x);
	}
	
	/**
	 * Gets the next child that follows the given
	 * child node. Otherwise 
	 * <code>null</code>
	 * @param x the reference node from whose position we search
	 * @param i the position of the reference
	 * @return the next child, or <b>null</b>
	 */
	public InfoNode getNextSiblingFrom(InfoNode x, int i) {
		if(children == null) return null;
		return children.getNextOf(x, i);
	}
	
	
	/**
	 * Gets the child that precedes the given node. Otherwise 
	 * <code>null</code>
	 * @param x the reference node
	 * @return the previous child, or <b>null</b>
	 */
	public InfoNode getPreviousSibling(InfoNode x) {
		if(children == null) return null;
		return children.getPreviousOf(x);
	}
	
	/**
	 * Gets the child that precedes the given
	 * node. Otherwise 
	 * <code>null</code>
	 * @param x the reference node
	 * @param i the position of the reference
	 * @return the previous child, or <b>null</b>
	 */
	public InfoNode getPreviousSiblingFrom(InfoNode x, int i) {
		if(children == null) return null;
		return children.getPreviousOf(x, i);
	}
	
	/**
	 * Inserts a child after the one indicated by the first argument.
	 * @param relRef the reference of the instance after which the
	 *  	<code>child</code> node will reside.
	 * @param child a non-null reference to be inserted.
	 * @return <code>true</code> if the child was moved or added.
	 **/
	public boolean insertAfter(InfoNode relRef, InfoNode child) { 
		boolean res = false;
		if(children != null) {
			// A relRef that is not a child yields index 0, placing child first.
			res = moveChildTo(children.indexOf(relRef) + 1, child);
		}
		return res;
	}
	
	/**
	 * Inserts a child before the one indicated by the first argument.
	 * @param relRef the reference of the instance before which the
	 *  	<code>child</code> node will reside.
	 *  @param child a non-null reference to be inserted.
	 * @return <code>true</code> if the child was moved or added.
	 **/
	public boolean insertBefore(InfoNode relRef, InfoNode child) { 
		boolean res = false;
		if(children != null) {
			res = moveChildTo(children.indexOf(relRef), child);
		}
		return res;
	}
	
	/**
	 * Moves or adds a child to the given position of this node.
	 * @param i the rank the new child should have
	 * @param newchild the child to insert
	 * @return <code>false</code> if the child already has that position or
	 * 		if <code>i</code> is out of range.
	 */
	public boolean moveChildTo(int i, InfoNode newchild) {
			
		boolean done = false;
		if(newchild == null ) return done;
		if(children == null) {
			children = new FLinkedList<InfoNode>();
		}
		final int oldi = indexOfChild(newchild);
		// No need to execute a pointless operation.
		if(oldi == i) return done;
		try {
			if(oldi > -1) {
				// If the node was present, then
				// remove it from its old position.
				this.children.remove(oldi);
			}
			// The index applies to the list after the old entry was removed: moving A to 2 in [A,
			// B, C] gives [B, C, A].
			this.children.add(i, newchild);
			// Only a new child needs linking. setParent also calls addChild, which finds the child
			// present and adds nothing.
			if(oldi < 0) {
				// If we were a previous child, then 
				// setParent can be omitted
				newchild.setParent(this);
			}
			done = true;
		} catch (IndexOutOfBoundsException ex) {
			// Node shall not be inserted.
			if(oldi > -1) {
				this.children.add(oldi, newchild);
			}
			return false;
		}
		return done;
	}

	/**
	 * Replaces the child present at index position <code>hi</code>.
	 * If <code>hi</code> is out of range then the 	
	 * method will not have an effect on the children list, but also
	 * return <code>false</code>.
	 * @param hi the rank the new child should have
	 * @param newchild the new child to add
	 * @return false if we did not really change the node sequence.
	 */
	public boolean replaceChildAt(int hi, InfoNode newchild) {
		boolean done = false;
		if(newchild == null ) return done;
		if(children == null) {
			children = new FLinkedList<InfoNode>();
		}
		final int oldi = indexOfChild(newchild);
		// No need to execute a pointless operation.
		if(oldi == hi) return done;
			
		try {
			// Get a reference for the old instance inserted at high,
			// if present. Otherwise a null-reference will result.
			InfoNode oldchild = children.set(hi, newchild);
			if(oldi > -1) {
				// If the node was present, then
				// remove it from its old position.
				this.children.remove(oldi);
			}
			if(oldchild != newchild) {
				if(oldchild != null)
					// If some child was previously present, then
					// invalidate it for this parent node.
					oldchild.setParent(null);
				if(oldi < 0) {
					// If we were a previous child, then 
					// setParent can be omitted
					newchild.setParent(this);
				}
				done = true;
			}
		} catch (IndexOutOfBoundsException ex) {
			// Node shall not be inserted.
			return false;
		}
		return done;
	}
	

	/**
	 * Removes the child located at the given position.
	 * @param oi the rank of the child to remove
	 * @return <code>false</code> if no child was removed because we have
	 * 		no children list, or <code>oi</code> is not in [0,count[ 
	 */
	public boolean removeChildAt(int oi) {
		boolean done = false;
		if(children != null && oi >= 0 && oi < children.size()) {
			InfoNode oldchild = this.children.remove(oi);
			if(oldchild != null) {
				// The child is already out of the list, so setParent(null) only clears the link.
				oldchild.setParent(null);
				done = true;
			}
		}
		return done;
	}
	
	/**
	 * Removes the child located at the given position
	 * if and only if the node present at that location is
	 * the given child.
	 * @param oi the rank of the child to remove
	 * @return <code>false</code> if no child was removed because we have
	 * 		no children list, or <code>oi</code> is not in [0,count[ 
	 */
	public boolean removeChildIfAt(int oi, InfoNode child) {
		boolean done = false;
		if(children != null && child != null && oi >= 0 && oi < children.size()
				) {
			InfoNode oldchild = children.get(oi);
			// Compared by identity, so an equal but distinct node at that rank is not removed.
			if(oldchild == child) {
				done = removeChildAt(oi);
			}
		}
		return done;
	}

	/**
	 * Returns a list iterator for a given child node in which 
	 * the first entries to be traversed are the child nodes
	 * that follow the given child by the sequence order.
	 * @param child the reference child
	 * @return an iterator to traverse. 
	 * 			<code>next()</code> will access the entry right after
	 * 			the given child. 
	 * @see #insertAfter(InfoNode, InfoNode)
	 */
	public ListIterator<InfoNode> listIteratorAfter(InfoNode child) {
			
		ListIterator<InfoNode> it = FEmptyListIterator.get();
		if(children != null && child != null) {
			// A child not in the list gives index 0, the same as passing null: iteration starts at
			// the beginning.
			int oi = children.indexOf(child) + 1;
			it = children.listIterator(oi);
		} else 	if(children != null && child == null) {
			it = children.listIterator(0);
		}
		return it;
	}
	
	/**
	 * Returns a list iterator for a given list index. 
	 * The first entry to be traversed is the one located at 
	 * index position.
	 * @param i
	 * @return an iterator to traverse. 
	 * 			<code>next()</code> will access the entry 
	 * 			located at the given position. 
	 * @see #insertAfter(InfoNode, InfoNode)
	 */
	public ListIterator listIteratorAt(int i) {
		return children == null 
				? FEmptyListIterator.get() 
				: children.listIterator(Math.max(0, Math.min(i, children.size())));
	}

	/**
	 * If the parent of this node is not set to the given 
	 * reference, then this node will notify the current parent
	 * that the parent is about to be replaced, and then notify the 
	 * updated, so both nodes can run the proper housekeeping.
	 * @param newParent the new parent of this node
	 * @return <code>true</code> if the parent of this node was 
	 * 		changed.
	 */ 
	public boolean setParent(InfoNode newParent) {
		boolean changed = false;
		if(parent != newParent) {
			InfoNode oldPar = this.parent;
			if(oldPar != null) {
				// Cleared before removeChild so the callback setParent(null) from removeChild sees
				// no change and stops.
				this.parent = null;
				oldPar.removeChild(this);
			}
			// Set before addChild so the callback setParent(this) from addChild is a no-op, which
			// ends the mutual recursion.
			this.parent = newParent;
			if(newParent != null) {
				newParent.addChild(this);
			}
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Gets the parent node of this child node.
	 * If the node is a root (i.e. without a parent), then return <code>null</code>
	 * @return the parent node
	 */ 
	public InfoNode getParent() {
		return parent;
	}

	/**
	 * Releases this object when it is not relevant anymore.
	 * Disposes all children, then detaches this node from its parent.
	 */
	public void dispose() {
		for(Iterator<InfoNode> i = childIterator(); i.hasNext(); ) {
			i.next().dispose();
		}
		this.setParent(null);
	}

	/**
	 * The internal set of remembered references to other info nodes,
	 * created lazily.
	 * @return the dependents
	 */
	public Set<MatchKey> getDependents() {
		if(dependents == null) {
			dependents = new LinkedHashSet<MatchKey>();
		}
		return dependents;
	}

	/** Yields the model element created during execution of this node, if any.
	 * @return the created object.
	 */
	public EObject getCreated() {
		Object obj = getValue();
		if(obj instanceof EObject) {
			MemberFragmentTupleWrapper proxy = CodegenPlugin.getDefault().getGenerationHelper().asTuple(obj);
			// A proxied object is reported through its target.
			return proxy != null ? proxy.getElement(): (EObject) obj;
		}
		return null;
	}
	
	/**
	 * Creates a list of existing assignments.
	 * This method does not modify the structural elements used to express
	 * the assignments.
	 */
	private AssignmentMap copyStore(AssignmentMap store) {
		AssignmentMap newmap = new AssignmentMap();
		for(Iterator<Assignment> it = store.assignmentIterator(); it.hasNext();) {
			newmap.add(it.next());
		}
		return newmap;
	}
	
	public boolean isStoreCopied() {
		// True when a copy exists or there is no store at all.
		return (storeCopy == null && store != null)
			? false
			: true;
	}
	
	/**
	 * Whether the node has been marked as finished.
	 */
	private boolean finished = false;
	/**
	 * Captures all changed keys during a remap. 
	 */
	private Set<String> changedKeys; 

	/**
	 * Yields true if the node was successfully finished. 
	 * @return the finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * Sets the finished property.
	 * @param finished the finished value to set
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	@Override
	public String toString() {
		Object target = getCreated();
		if(target == null) {
			target = getValue();
		}
		return "Information for \"" + name + "\" finished: " + finished + " created \"" + target +"\"";
	}

	/**
	 * Yields a human-readable label for the context of this node. 
	 * @return the label
	 */
	public String getLabel() {
		return context.getLabel();
	}

	/**
	 * Returns the {@link LayoutHandler} of the model element this node is bound to.
	 * @return the linked object
	 */
	public LayoutHandler<?> getBinder() {
		return context.getBinder();
	}

	
	/**
	 * Returns the package context this node is associated with.
	 * @return the package, or <code>null</code> if we are not a package context
	 */
	public org.eclipse.uml2.uml.Package getPackage() {
		Element element = context.getElement();
		if(!(element instanceof org.eclipse.uml2.uml.Package)) return null;
		return (org.eclipse.uml2.uml.Package) element;
	}

	/**
	 * Applies a remapping for an attached set of copied objects.
	 * @param map the mapping of model elements to their copies
	 */
	public void applyMap(Map<EObject, EObject> map) {
		// The binding is remapped only here, not in remapValues, so a shared binding is remapped
		// once per applyMap.
		context.remap(map);
		remapValues(map);
	}

	/** Applies a remapping for an attached set of copied objects.
	 * Rebinds all mappable model object references in the values map
	 * of this node and its children.
	 * @param map the transformation map
	 */
	private void remapValues(Map<EObject, EObject> map) {
		// Reset any cached copy of the store
		storeCopy = null;
		// Remapping discards progress: the node counts as unfinished and loses its annotations.
		finished = false;
		if(annotations != null) annotations.clear();
		//the object map. Stored objects will be found here
		final MemberFragmentTupleAccessor om = CodegenPlugin.getDefault().getGenerationHelper();
		//temporary map. Will store remapped objects.
		Map<String, Object> tempMap = new LinkedHashMap<String, Object>();
		Object val;
		EObject temp;
		//first lookup all objects and perform remap if necessary.
		for(Map.Entry<String, Object> entry : values.entrySet()) {
			val = entry.getValue();
			String k = entry.getKey();
			// Strings and BigIntegers are kept unchanged and left out of changedKeys; other values
			// that are not model objects are removed.
			if(val instanceof EObject) {
				temp = map.get(val);
				// The node's own value may be a proxy: remap its target and create it anew.
				if(temp == null && k.equals(getValueKey())) {
					MemberFragmentTupleWrapper proxy = om.asTuple(val);
					if(proxy != null) {
						EObject parent = map.get(proxy.getElement());
						if(parent != null) {
							temp = om.createTuple(parent, proxy.getPartId()).getTupleObject();
						}
					}
				}
				// A null here marks the key for removal in the second pass.
				tempMap.put(k, temp);
			}
			else if (val != null && !(val instanceof String) && !(val instanceof BigInteger)) {
				//other values cannot be remapped and are dropped
				tempMap.put(k, null);
			}
		}
		//collect changed keys in this set
		this.changedKeys = new LinkedHashSet<String>();
		//now add the remapped objects and remove the invalid ones.
		for(Map.Entry<String, Object> entry : tempMap.entrySet()) {
			// values is changed in a second pass because changing a LinkedHashMap while iterating
			// its entries is not allowed.
			val = entry.getValue();
			String k = entry.getKey();
			if(val == null) {
				values.remove(k);
			}
			else {
				values.put(k, val);
				// Only keys whose object was actually remapped are recorded.
				changedKeys.add(k);
			}
		}
		if(children != null) {
			//now recurse all children
			for(InfoNode child : children) {
				// Each child keeps its own changedKeys set.
				child.remapValues(map);
			}
		}
	}

	/** Returns a set of all keys that were remapped if
	 * {@link #applyMap(Map)} was used to transfer the data
	 * of this node to a different context.
	 * @return the keys, or <code>null</code> with no previous
	 * 		remapping.
	 */
	public Set<String> getChangedKeys() {
		// Null until applyMap has run on this node or an ancestor.
		return changedKeys;
	}
}
