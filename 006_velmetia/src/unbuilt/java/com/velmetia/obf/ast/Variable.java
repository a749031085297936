package com.velmetia.obf.ast;

import com.velmetia.codegen.reverse.frontend.parser.conventions.ContentConvention;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.BindingScope;
import com.velmetia.obf.binding.ValueBinding;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.conventions.parsing.ConventionEntry;
import com.velmetia.obf.factory.NodeFactory;
import com.velmetia.obf.factory.VariableFactory;
import com.velmetia.obf.handler.ClassHandler;
import com.velmetia.obf.nodes.LiteralNode;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.symbol.HandlerKey;
import com.velmetia.obf.symbol.SymbolFactory;
import com.velmetia.values.Value;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;
import com.velmetia.obf.walker.MatchContext;
import com.velmetia.obf.walker.WalkContext;
import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * AST node for a ${name} reference. Directive, suffix, group, operators, spacing, lookups and
 * peers are linked on both sides; prefix, entry, class handler, convention, parent and dependents
 * are stored on this side only.
 */
public class Variable extends Node implements Expressible {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every Variable; getNodeFactory returns null until setNodeFactory has been called.
	 */
	private static VariableFactory nodeFactory;
	private FHashSet      children;
	private FHashSet      peers;
	private Scope         prefix;
	private HandlerKey    literal;
	private ConventionEntry entry;
	private ClassHandler  classHandler;
	private boolean       marked;
	private boolean       hidden;
	private String        name;
	private boolean       required;
	private boolean       constant;
	/**
	 * Transient; writeObject stores these as literal strings and readObject interns them again
	 * through SymbolFactory.
	 */
	private transient Set<HandlerKey> lookFor;
	private transient Set<HandlerKey> notLookFor;
	private SetDirective         setDirective;
	private ContentConvention       contentConvention;
	private Scope                suffix;
	private ConnectionGroup      group;
	private BinaryExpression     leftOperator;
	private BinaryExpression     rightOperator;
	private Spacing            spacing;
	private List<LiteralNode>         argList;
	private Expressible          parentNode;
	private boolean              unresolved;
	private boolean              optional;
	private boolean              pinned;
	private boolean              export;
	private boolean              forceImport;
	private int                  localIndex;

	@Override
	public NodeFactory<? extends Node> getNodeFactory() {
		return nodeFactory;
	}
	public static void setNodeFactory(VariableFactory f) {
		nodeFactory = f;
	}
	private FHashSet<Variable> dependents;
	
	public Variable() {
		// -1 marks a variable with no local index until setIndex assigns one.
		localIndex = -1;
	}
	
	@Override
	public <T extends Visitable> void accept (Visitor<T> v, T currentScope) {
		v.visit(this, currentScope);
	}

	/**
	 * Writes this variable and the literals of its transient literal sets
	 * to the given output stream.
	 * 
	 * @param out the stream to write to
	 * @throws IOException if writing to the stream fails
	 */
	private void writeObject (ObjectOutputStream out)
	throws IOException {
		out.defaultWriteObject ();
		// After the default fields come the first set's count and literals, then the second set's;
		// readObject must read back in exactly this order.
		out.writeInt(getFirstLiterals().size());
		Iterator<HandlerKey> syms = getFirstLiterals().iterator();
		while (syms.hasNext()) {
			HandlerKey sym = (HandlerKey) syms.next();
			out.writeUTF(sym.getLiteral());
		}
		out.writeInt(getSecondLiterals().size());
		syms = getSecondLiterals().iterator();
		while (syms.hasNext()) {
			HandlerKey sym = (HandlerKey) syms.next();
			out.writeUTF(sym.getLiteral());
		}
	}

	/**
	 * Reads this variable from the given input stream and rebuilds
	 * its transient literal sets from the stored literals.
	 * 
	 * @param in the stream to read from
	 * @throws IOException if reading from the stream fails
	 * @throws ClassNotFoundException if a serialized class cannot be found
	 */
	private void readObject (ObjectInputStream in)
	throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int nsyms = in.readInt();
		HandlerKey sym;
		for (int i = 0; i < nsyms; i++) {
			String literal = in.readUTF();
			// Keys are interned from their literal rather than deserialized, so only the literal
			// text survives a round trip.
			sym = SymbolFactory.instance().intern(literal);
			addFirstLiteral(sym);
		}
		nsyms = in.readInt();
		for (int i = 0; i < nsyms; i++) {
			String literal = in.readUTF();
			sym = SymbolFactory.instance().intern(literal);
			addSecondLiteral(sym);
		}
		
	}

	@Override
	public boolean addAnnotation (Lookup child) {
		boolean tag = false;
		if (child != null){
			if (children == null) {
				children = new FHashSet();
			}
			// The lookup is attached only when newly added, so adding it twice attaches it once;
			// null is ignored and yields false.
			tag = children.add(child);
			if(tag){
				child.attachVariable(this);
			}
		}
		return (tag);
	}

	/**
	 * <p>Removes the given lookup from this variable.</p>
	 *
	 * @param child the lookup to remove
	 * @return <code>true</code> if the lookup was held by this variable, <code>false</code> otherwise
	 */
	@Override
	public boolean removeItem (Lookup child) {
		boolean ok = false;
		if (child != null) {
			if (children != null) {
				ok = children.remove(child);
				if(ok){
					child.detachVariable(this);
				}
			}
		}
		return (ok);
	}

	/**
	 * <p>Removes all lookups held by this variable.</p>
	 */
	@Override
	public void clearItems () {
		// Each removal also detaches the lookup from this variable.
		Iterator kids = itemIterator();
		Lookup child;
		while (kids.hasNext()) {
			child = (Lookup) kids.next();
			this.removeItem(child);
		}
	}

	/**
	 * <p>Checks if the given lookup is held by this variable.</p>
	 *
	 * @param child the lookup to check
	 * @return <code>true</code> if the given lookup is held by this variable, <code>false</code> otherwise
	 */
	@Override
	public boolean containsItem (Lookup child) {
		return (children != null
			&& child != null
			&& children.contains(child));
	}

	/**
	 * <p>Iterates the lookups held by this variable.</p>
	 *
	 * @return an <code>Iterator</code> over the held lookups
	 */
	@Override
	public Iterator itemIterator () {
		return (children == null
			? FEmptyIterator.get()
				: children.iterator());
	}

	@Override
	public int itemCount () {
		return (children == null
			? 0
				: children.size());
	}

	/**
	 * <p>Registers the given variable as a peer of this one; the relation is kept on both sides.</p>
	 *
	 * @param peer the variable to register
	 * @return <code>true</code> if the given <code>peer</code> was newly registered, <code>false</code> otherwise
	 */
	public boolean addPeer (Variable peer) {
		boolean ok = false;
		if (peer != null) {
			if (peers == null) {
				peers = new FHashSet();
			}
			ok = peers.add(peer);
			if (ok) {
				// The peer's back call finds this already registered, its add returns false, and
				// the recursion stops after one step.
				peer.addPeer(this);
			}
		}
		return (ok);
	}

	/**
	 * <p>Removes the given variable from the peer relationship with this one.</p>
	 *
	 * @param peer the variable to be removed
	 * @return <code>true</code> if the given <code>peer</code> was removed, <code>false</code> otherwise
	 */
	public boolean removePeer (Variable peer) {
		boolean ok = false;
		if (peer != null) {
			if (peers != null) {
				ok = peers.remove(peer);
				if (ok) {
					// As in addPeer, the peer's back call finds this already removed and stops.
					peer.removePeer(this);
				}
			}
		}
		return (ok);
	}

	/**
	 * <p>Removes all peers registered with this variable.</p>
	 */
	public void clearPeers () {
		Iterator pairs = this.peerIterator();
		Variable pair;
		while (pairs.hasNext()) {
			pair = (Variable) pairs.next();
			this.removePeer(pair);
		}
	}

	/**
	 * <p>Find out if the given variable is a registered peer of this one.</p>
	 *
	 * @param peer the variable to find out about.
	 * @return <code>true</code> if the given variable is a registered peer of this one, <code>false</code> otherwise
	 */
	public boolean hasPeer (Variable peer) {
		return (peers != null
			&& peer != null
			&& peers.contains(peer));
	}

	/**
	 * <p>Iterates the peers registered with this variable.</p>
	 *
	 * @return an <code>Iterator</code> over the peers
	 */
	public Iterator peerIterator () {
		return (peers == null
			? FEmptyIterator.get()
				: peers.iterator());
	}

	public int peerCount () {
		return (peers == null
			? 0
				: peers.size());
	}

	/**
	 * <p>Copies this variable without its lookups and peers. Name, entry,
	 * literal, class handler and convention are taken over; if there is a
	 * parent expression, it is copied as well and adopts the copy.</p>
	 *
	 * @return a copy of this object
	 */
	public Variable copy () {
		Variable applicant;
		try {
			// Needs an accessible no-arg constructor on the runtime class; any failure is rethrown
			// as RuntimeException. Lookups, peers, dependents, flags and the index are not copied,
			// so the copy starts with index -1.
			applicant = (Variable) this.getClass().newInstance();
			applicant.name = name;
			applicant.entry = entry;
			applicant.literal = literal;
			applicant.classHandler = classHandler;
			applicant.contentConvention = contentConvention;
			if (parentNode != null) {
				// The parent chain is copied recursively, so for a.b.c the copy of c gets fresh
				// copies of b and a.
				Expressible thatParent = parentNode.copyExpressible();
				applicant.parentNode = thatParent;
				((Node)thatParent).adoptChild(applicant);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return (applicant);
	}

	@Override
	public HandlerKey getKey() {
		// Computed once and cached; setName and setParentNode do not clear it, so invalidate()
		// must be called for getKey to reflect such changes.
		if (literal == null) {
			literal = SymbolFactory.instance().keyOf(this);
		}
		return literal;
	}

	@Override
	public boolean setScope (Scope value) {
		boolean ok = false;
		// Only a change of reference counts; setting the same scope again returns false. No back
		// link is made.
		if (prefix != value) {
			Scope oldValue = prefix;
			prefix = value;
			ok = true;
		}
		return (ok);
	}

	@Override
	public Scope getPrefix () {
		return (prefix);
	}

	public boolean setEntry (ConventionEntry value) {
		boolean ok = false;
		if (entry != value) {
			ConventionEntry oldValue = entry;
			entry = value;
			ok = true;
		}
		return (ok);
	}

	public ConventionEntry getEntry () {
		return (entry);
	}

	@Override
	public final void invalidate() {
		literal = null;
	}

	public boolean setClassHandler (ClassHandler value) {
		boolean ok = false;
		if (classHandler != value) {
			ClassHandler oldValue = classHandler;
			classHandler = value;
			ok = true;
		}
		return (ok);
	}

	public
	ClassHandler getClassHandler () {
		return (classHandler);
	}

	@Override
	public void setMarked (boolean value) {
		marked = value;
	}

	@Override
	public boolean isMarked () {
		return (marked);
	}

	public void setHidden (boolean value) {
		hidden = value;
	}

	public boolean isHidden () {
		return (hidden);
	}

	public void setName (String value) {
		name = value;
	}

	public String getName () {
		return (name);
	}

	@Override
	public void setRequired (boolean value) {
		required = value;
	}

	@Override
	public boolean isRequired () {
		return (required);
	}

	public void setConstant (boolean value) {
		constant = value;
	}

	public boolean isConstant () {
		return (constant);
	}

	public void addFirstLiteral (HandlerKey value) {
		if (lookFor == null) {
			lookFor = new LinkedHashSet<>();
		}
		lookFor.add(value);
	}

	public Set<HandlerKey> getFirstLiterals (){
		return (lookFor == null
			? Collections.emptySet()
				: Collections.unmodifiableSet(lookFor));
	}

	public void addSecondLiteral (HandlerKey value) {
		if (notLookFor == null) {
			notLookFor = new LinkedHashSet<>();
		}
		notLookFor.add(value);
	}

	public Set<HandlerKey> getSecondLiterals () {
		return (notLookFor == null
			? Collections.emptySet()
				: Collections.unmodifiableSet(notLookFor));
	}

	public boolean setDirective (SetDirective value) {
		boolean ok = false;
		if (setDirective != value) {
			SetDirective oldValue = setDirective;
			if (setDirective != null) {
				// The field is cleared before notifying the old directive, so its back call to
				// setDirective(null) sees no change and returns; likewise the new directive's back
				// call finds the field already set.
				setDirective = null;
				oldValue.setVariable(null);
			}
			setDirective = value;
			if (setDirective != null) {
				setDirective.setVariable(this);
			}
			ok = true;
		}
		return (ok);
	}

	public SetDirective getDirective () {
		return (setDirective);
	}

	public boolean setConvention (ContentConvention value) {
		boolean ok = false;
		if (contentConvention != value) {
			ContentConvention oldValue = contentConvention;
			contentConvention = value;
			ok = true;
		}
		return (ok);
	}

	public ContentConvention getConvention () {
		return (contentConvention);
	}

	@Override
	public boolean setSuffix (Scope value) {
		boolean ok = false;
		if (suffix != value) {
			Scope oldValue = suffix;
			if (suffix != null) {
				suffix = null;
				// The cast selects the Expressible overload of setMember for the null argument.
				oldValue.setMember((Expressible)null);
			}
			suffix = value;
			if (suffix != null) {
				suffix.setMember(this);
			}
			ok = true;
		}
		return (ok);
	}

	@Override
	public Scope getSuffix () {
		return (suffix);
	}

	public boolean setOperator (ConnectionGroup value) {
		boolean ok = false;
		if (group != value) {
			ConnectionGroup oldValue = group;
			if (group != null) {
				// Same clear-then-notify order as setDirective, here through the group's member
				// list.
				group = null;
				oldValue.removeMember(this);
			}
			group = value;
			if (group != null) {
				group.addMember(this);
			}
			ok = true;
		}
		return (ok);
	}

	public ConnectionGroup getOperator () {
		return (group);
	}

	@Override
	public boolean setLeftOperator (BinaryExpression value) {
		boolean ok = false;
		if (leftOperator != value) {
			BinaryExpression oldValue = leftOperator;
			if (leftOperator != null) {
				// leftOperator is the expression in which this variable is the left operand; the
				// clear-first order ends the mutual calls with BinaryExpression.setLeft.
				leftOperator = null;
				oldValue.setLeft(null);
			}
			leftOperator = value;
			if (leftOperator != null) {
				leftOperator.setLeft(this);
			}
			ok = true;
		}
		return (ok);
	}

	@Override
	public BinaryExpression getLeftOperator () {
		return (leftOperator);
	}

	@Override
	public boolean setRightOperator (BinaryExpression value) {
		boolean ok = false;
		if (rightOperator != value) {
			BinaryExpression oldValue = rightOperator;
			if (rightOperator != null) {
				// Mirrors setLeftOperator for the right operand.
				rightOperator = null;
				oldValue.setRight(null);
			}
			rightOperator = value;
			if (rightOperator != null) {
				rightOperator.setRight(this);
			}
			ok = true;
		}
		return (ok);
	}

	@Override
	public BinaryExpression getRightOperator () {
		return (rightOperator);
	}

	@Override
	public boolean setSpacing (Spacing value) {
		boolean ok = false;
		if (spacing != value) {
			Spacing oldValue = spacing;
			if (spacing != null) {
				spacing = null;
				oldValue.setHolder(null);
			}
			spacing = value;
			if (spacing != null) {
				spacing.setHolder(this);
			}
			ok = true;
		}
		return (ok);
	}

	@Override
	public Spacing getSpacing () {
		return (spacing);
	}

	public void setArgList (List<LiteralNode> value) {
		// The list is stored by reference, not copied.
		argList = value;
	}

	public
	List<LiteralNode> getArgList () {
		return (argList);
	}

	public boolean setParentNode(Expressible value) {
		boolean ok = false;
		if (parentNode != value) {
			Expressible oldValue = parentNode;
			parentNode = value;
			ok = true;
		}
		return (ok);
	}

	public Expressible getParentNode() {
		return (parentNode);
	}

	/**
	 * <p>Renders this variable as a <code>${...}</code> reference. If there is a
	 * parent expression, its path is put in front, separated by a dot.</p>
	 *
	 * @return the text snippet represented by this variable
	 * @see #getKey()
	 */
	@Override
	public String toText () {
		StringBuilder sb;
		sb = new StringBuilder();
		// Example: parent variable ${a} and name b give ${a.b}; a non-variable parent whose key
		// literal is x gives ${x.b}; no parent gives ${b}.
		if (parentNode != null) {
			String parentSym;
			parentSym = parentNode.getKey().getLiteral();
			if (parentNode instanceof Variable) {
				// a parent variable's literal ends with its closing brace, which is dropped here
				sb.append(parentSym, 0, parentSym.length()-1);
			} else {
				sb.append("${");
				sb.append(parentSym);
			}
			sb.append(".");
		} else {
			sb.append("${");
		}
		sb.append(name);
		sb.append("}");
		return (sb.toString());
	}

	/**
	 * <p>Converts this object to a <code>String</code>.</p>
	 *
	 * @return a string representation of this object
	 */
	@Override
	public String toString () {
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("Variable#").append(Integer.toHexString(hashCode()));
		sb.append(" ");
		// getKey may compute and cache the key here.
		sb.append(this.getKey());
		return (sb.toString());
	}

	public void setUnresolved (boolean value) {
		unresolved = value;
	}

	public boolean isUnresolved () {
		return (unresolved);
	}

	/**
	 * Kept on this side only; the dependent is not told, unlike addPeer.
	 */
	public boolean addDependent (Variable dependent) {
		boolean ok = false;
		if (dependent != null) {
			if (dependents == null) {
				dependents = new FHashSet<Variable>();
			}
			ok = dependents.add(dependent);
		}
		return (ok);
	}

	public boolean removeDependent (Variable dependent) {
		boolean ok = false;
		if (dependent != null && dependents != null) {
			ok = dependents.remove(dependent);
		}
		return (ok);
	}

	public void clearDependents () {
		if (dependents != null && dependents.size() > 0) {
			dependents.clear();
		}
	}

	public boolean hasDependent (Variable dependent) {
		boolean ok = false;
		if (dependents != null && dependent != null) {
			ok = dependents.contains(dependent);
		}
		return (ok);
	}

	public Iterator<Variable> dependentIterator () {
		return (dependents == null
			? FEmptyIterator.get()
				: dependents.iterator());
	}

	public int dependentCount () {
		return (dependents == null
			? 0
				: dependents.size());
	}

	@Override
	public void setOptional (boolean value) {
		optional = value;
	}

	@Override
	public boolean isOptional () {
		return (optional);
	}

	public void setPinned (boolean value) {
		pinned = value;
	}

	public boolean isPinned () {
		return (pinned);
	}

	public void setExportFlag (boolean value) {
		export = value;
	}

	public boolean getImportFlag () {
		return (forceImport);
	}

	public void setImportFlag (boolean value) {
		forceImport = value;
	}

	public boolean getExportFlag () {
		return (export);
	}

	@Override
	public void removeYou () {
		// Links are dropped before super.removeYou, each two-way setter also releasing the other
		// side. Name, literal sets, flags and the cached key are left as they are.
		clearItems();
		clearPeers();
		setScope((Scope) null);
		setEntry((ConventionEntry)null);
		setClassHandler((ClassHandler)null);
		setDirective((SetDirective)null);
		setConvention((ContentConvention)null);
		setSuffix((Scope)null);
		setOperator((ConnectionGroup)null);
		setLeftOperator((BinaryExpression)null);
		setRightOperator((BinaryExpression)null);
		setSpacing((Spacing)null);
		setParentNode(null);
		clearDependents();
		super.removeYou();
	}

	public void setIndex(int value) { localIndex = value; }
	public int  getIndex()          { return (localIndex); }
	public Value evaluate(MatchContext context, BindingScope binding, WalkContext walkContext, boolean evolving) {
		// Null when the evaluator rejects this variable or the binding found is not a
		// ValueBinding, including when no binding is found.
		if (EvaluatorStore.evaluate(this, evolving, context, walkContext)) {
			Binding b = context.lookup(this.getKey(), binding, walkContext);
			if (b instanceof ValueBinding) {
				return (((ValueBinding)b).getValue());
			}
		}
		return (null);
	}

	@Override
	public Iterator elements() {
		return (this.elementIterator());
	}
	@Override
	public Expressible copyExpressible () {
		return (this.copy());
	}
	@Override
	public Node copyBase () {
		return (this.copy());
	}
}
