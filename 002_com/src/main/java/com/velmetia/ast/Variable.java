/*
 * Represents a template variable reference, which toText renders from its name and an optional
 * receiver, for example as ${a.b}. Many links are two-way and kept in step by paired setters on
 * both sides: the owning Assignment, the scope Loop, the field-source Template, binary-expression
 * operands, the extra CallNode, LoopNode references and dependents. A lazily cached Literal key
 * from ExpressionCache identifies the variable; invalidate drops it and getCache rebuilds it. The
 * direct and indirect reference literals are transient and have custom serialization. evaluate
 * looks the cached key up in a parse result to fetch a bound value.
 */
package com.velmetia.ast;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.WalkContext;

import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.ValueAccess;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.CallResolver;
import com.velmetia.obf.matcher.Matcher2;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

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

public class Variable extends TreeNode implements Expressible {
    private static final long serialVersionUID = 1L;
    
    /**
     * Shared by every Variable; getFactory returns null until setFactory runs.
     */
    private static CallResolver factory;
    
    public static void setFactory(CallResolver factory) {
        Variable.factory = factory;
    }
    
    @Override
    public AbstractRule<? extends TreeNode> getFactory() {
        return Variable.factory;
    }
    
    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor,T data) {
        visitor.visit(this,data);
    }
    
    /**
     * The reference sets are transient, so each is written as a count followed by its literals as
     * UTF strings, direct first and then indirect. readObject must read them back in the same
     * order. writeUTF throws UTFDataFormatException for a literal whose encoded form exceeds 65535
     * bytes.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeInt(getDirectReferences().size());
        for(Literal lit : getDirectReferences()) {
            oos.writeUTF(lit.getLiteral());
        }
        oos.writeInt(getIndirectReferences().size());
        for(Literal lit : getIndirectReferences()) {
            oos.writeUTF(lit.getLiteral());
        }
    }
    
    /**
     * Rebuilds both reference sets by resolving each string through ExpressionCache, so the
     * restored literals are the cache's own instances. key is also transient and stays null until
     * getCache recomputes it.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        int cnt = ois.readInt();
        for(int idx=0;idx<cnt;idx++) {
            Literal lit = ExpressionCache.getInstance().getExpression(ois.readUTF());
            addDirectReference(lit);
        }
        cnt = ois.readInt();
        for(int idx=0;idx<cnt;idx++) {
            Literal lit = ExpressionCache.getInstance().getExpression(ois.readUTF());
            addIndirectReference(lit);
        }
    }

    
    /**
     * Lazily creates the set and calls node.addNode(this) only for a newly added node, so the
     * LoopNode side learns of the link exactly once. Duplicates and null return false.
     */
    @Override
    public boolean addReference(LoopNode node) {
        boolean ret = false;
        if (null != node) {
            if (null == children2) {
                children2 = new FHashSet();
            }
            ret = children2.add(node);
            if (ret) {
                node.addNode(this);
            }
        }
        return ret;
    }

    /**
     * Undoes addReference, calling node.removeNode(this) only when node was present.
     */
    @Override
    public boolean removeReference(LoopNode node) {
        boolean ret = false;
        if ((null != children2) && (null != node)) {
            ret = children2.remove(node);
            if (ret) {
                node.removeNode(this);
            }
        }
        return ret;
    }
    
    
    /**
     * Goes through removeReference for each node, so every LoopNode receives its removeNode call.
     */
    @Override
    public void clearReferences() {
        Iterator iter = iterateReferences();
        while (iter.hasNext()) {
            removeReference((LoopNode)iter.next());
        }
    }

    
    @Override
    public boolean hasReference(LoopNode node) {
        if ((null != children2) && (null != node)) {
            if (children2.contains(node)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public Iterator iterateReferences() {
        return (null == children2) ? FEmptyIterator.get() :
		children2.iterator();
    }

    
    private FHashSet children2;
    
    
    @Override
    public int referenceCount() {
        return (null == children2) ? 0 : children2.size();
    }
    
    
    /**
     * Symmetric link: after dependent is added here, the call on dependent adds this variable
     * there. That side's call back finds this side already present, so its add returns false and
     * the recursion stops after one round. Example: a.addDependent(b) leaves a holding b and b
     * holding a. A variable passed to itself is added once and stops at the second add.
     */
    public boolean addDependent(Variable dependent) {
		boolean ret = false;
		if (null != dependent) {
			if (null == dependents) {
				dependents = new FHashSet();
			}
			ret = dependents.add(dependent);
			if (ret) {
				dependent.addDependent(this);
			}
		}
        return ret;
    }

    /**
     * Same round as addDependent in reverse: removing b from a also removes a from b, and the
     * final call back finds nothing to remove.
     */
    public boolean removeDependent(Variable dependent) {
		boolean ret = false;
		if ((null != dependents) && (null != dependent)) {
			ret = dependents.remove(dependent);
			if (ret) {
				dependent.removeDependent(this);					
			}
		}
		return ret;
    }
    
    /**
     * Routed through removeDependent, so each dependent also forgets this variable.
     */
    public void removeAllDependents() {
        Iterator iter = dependentIterator();
        while (iter.hasNext()) {
            removeDependent((Variable)iter.next());
        }
    }

    
    public boolean hasDependent(Variable dependent) {
        if ((null != dependents) && (null != dependent)) {
            if (dependents.contains(dependent)) {
                return true;
            }
        }
        return false;
    }


    public Iterator dependentIterator() {
        return (null == dependents) ? FEmptyIterator.get() :
		dependents.iterator();
    }

    public int dependentCount() {
        return (null == dependents) ? 0 : dependents.size();
    }


    private FHashSet dependents;
    
    
    /**
     * Creates the copy through the runtime class, so subclasses copy as their own type. That needs
     * a public no-argument constructor, and any failure is rethrown as a RuntimeException. Only
     * name, kind, key, domain, convention and a deep copy of receiver are carried over. Links,
     * flags, references and followers start empty or at their defaults.
     */
    public Variable copyVariable() {
        Variable child = null;
        try {
            child = (Variable) this.getClass().newInstance();
            child.name = this.name;
            child.kind = this.kind;
            // The cached literal is shared with the copy, so the copy reports the same cache until
            // invalidate is called on it.
            child.key = this.key;
            child.domain = this.domain;
            child.convention = this.convention;
            if (null != this.receiver) {
                // setReceiver sets no back-link, so the duplicated receiver's parent is assigned
                // to the copy directly afterwards.
                Expressible c = this.receiver.duplicateAsExpressible();
                child.setReceiver(c);
                ((TreeNode)c).setParent(child);
            }
        }
        catch (Exception any) {
            throw new RuntimeException(any);
        }
        return child;
    }

    /**
     * Computed from this variable by ExpressionCache on first use and kept until invalidate clears
     * it. After deserialization it is null and is rebuilt on the next call.
     */
    @Override
    public Literal getCache() {
        if (null == key) {
            key = ExpressionCache.getInstance().getExpression(this);
        }
        return key;
    }
    
    
    private transient Literal key;
    
    
    /**
     * One-way link to a Loop; returns true only when the reference changes.
     */
    @Override
    public boolean setAttribute(Loop loop) {
        boolean ret = false;
        if (this.loop != loop) {
            this.loop = loop;
            ret = true;
        }
        return ret;
    }

    @Override
    public Loop getAttribute() {
        return this.loop;
    }


    private Loop loop;
    

    public boolean setKind(FeatureBinding kind) {
        boolean ret = false;
        if (this.kind != kind) {
            this.kind = kind;
            ret = true;
        }
        return ret;
    }

    public FeatureBinding getKind() {
        return kind;
    }


    private FeatureBinding kind;
    
    
    /**
     * Clears the cached literal so the next getCache call asks ExpressionCache again; being final,
     * subclasses cannot change this behaviour.
     */
    @Override
    public final void invalidate() {
        key = null;
    }
    
    
    public boolean setDomain(Matcher2 domain) {
        boolean ret = false;
        if (this.domain != domain) {
            this.domain = domain;
            ret = true;
        }
        return ret;
    }

    public Matcher2 getDomain() {
        return this.domain;
    }


    private Matcher2 domain;
    
    
    @Override
    public void setFlagJ(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean isFlagJ() {
        return hidden;
    }


    private boolean hidden;
    

    public void setTemporary(boolean tmp) {
        temporary = tmp;
    }

    public boolean isTemporary() {
        return temporary;
    }


    private boolean temporary;
    
    
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }


    private String name;
    
    
    @Override
    public void setFlagK(boolean required) {
        this.required = required;
    }

    @Override
    public boolean isFlagK() {
        return this.required;
    }


    private boolean required;
    
    /**
     * isCyclic reads the field set here, while setCyclic writes a separate field that only
     * isFollowing reads.
     */
    public void setCyclicFlag(boolean cyclic) {
        this.cyclicFlag = cyclic;
    }

    public boolean isCyclic() {
        return this.cyclicFlag;
    }


    private boolean cyclicFlag;


    /**
     * Insertion-ordered and free of duplicates, so serialization writes the literals in the order
     * they were first added.
     */
    public void addDirectReference(Literal ref) {
        if (null == directReferences) {
            directReferences = new LinkedHashSet<>();
        }
        directReferences.add(ref);
    }

    /**
     * Returns a read-only view, or an empty set when nothing was added, so callers cannot change
     * the set through it.
     */
    public Set<Literal> getDirectReferences() {
        return (null == directReferences) ? Collections.emptySet() :
        Collections.unmodifiableSet(directReferences);
    }


    private transient Set<Literal> directReferences;
    

    public void addIndirectReference(Literal ref) {
        if (null == indirectReferences) {
            indirectReferences = new LinkedHashSet<>();
        }
        indirectReferences.add(ref);
    }

    public Set<Literal> getIndirectReferences() {
        return (null == indirectReferences) ? Collections.emptySet() :
        Collections.unmodifiableSet(indirectReferences);
    }


    private transient Set<Literal> indirectReferences;
    
    
    /**
     * Two-way partner of Assignment.setVariable. Clearing this.assignment before telling the old
     * assignment makes that assignment's back-call see no change. The new assignment's back-call
     * then finds the link already in place and returns false.
     */
    public boolean setAssignment(Assignment assignment) {
        boolean ret = false;
        if (this.assignment != assignment) {
            Assignment oldAssignment = this.assignment;
            if (null != this.assignment) {
                this.assignment = null;
                oldAssignment.setVariable(null);
            }
            this.assignment = assignment;
            if (null != assignment) {
                assignment.setVariable(this);
            }
            ret = true;
        }
        return ret;
    }

    public Assignment getAssignment() {
        return assignment;
    }


    private Assignment assignment;
    
    
    public boolean setConvention(Convention convention) {
        boolean ret = false;
        if (this.convention != convention) {
            this.convention = convention;
            ret = true;
        }
        return ret;
    }

    public Convention getConvention() {
        return this.convention;
    }


    private Convention convention;


    /**
     * Paired with Loop.setGraph; the cast to Expressible selects the Expressible overload when
     * clearing the old scope.
     */
    @Override
    public boolean setScope(Loop scope) {
        boolean ret = false;
        if (this.scope != scope) {
            Loop oldScope = this.scope;
            if (null != this.scope) {
                this.scope = null;
                oldScope.setGraph((Expressible)null);
            }
            this.scope = scope;
            if (null != scope) {
                scope.setGraph(this);
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public Loop getScope() {
        return this.scope;
    }


    private Loop scope;
   
    
    /**
     * Unlike the other pairs, the template side keeps a collection: the old template drops this
     * variable through removeBinding, and the new one gains it through addBinding.
     */
    public boolean setFieldSource(Template fieldSource) {
        boolean ret = false;
        if (this.fieldSource != fieldSource) {
            Template oldFieldSource = this.fieldSource;
            if (null != this.fieldSource) {
                this.fieldSource = null;
                oldFieldSource.removeBinding(this);
            }
            this.fieldSource = fieldSource;
            if (null != fieldSource) {
                fieldSource.addBinding(this);
            }
            ret = true;
        }
        return ret;
    }

    public Template getFieldSource() {
        return this.fieldSource;
    }


    private Template fieldSource;
    
    
    /**
     * Mirror of BinaryExpression.setLeftOperand. Either side may start the change, and the cleared field
     * stops the back-call from looping.
     */
    @Override
    public boolean setLeft(BinaryExpression left) {
        boolean ret = false;
        if (this.left != left) {
            BinaryExpression oldLeft = this.left;
            if (null != this.left) {
                this.left = null;
                oldLeft.setLeftOperand(null);
            }
            this.left = left;
            if (null != left) {
                left.setLeftOperand(this);
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public BinaryExpression getLeft() {
        return this.left;
    }


    private BinaryExpression left;


    /**
     * Mirror of BinaryExpression.setRightOperand, and it works the same way as setLeft.
     */
    @Override
    public boolean setRight(BinaryExpression right) {
        boolean ret = false;
        if (this.right != right) {
            BinaryExpression oldRight = this.right;
            if (null != this.right) {
                this.right = null;
                oldRight.setRightOperand(null);
            }
            this.right = right;
            if (null != right) {
                right.setRightOperand(this);
            }
            ret = true;
        }
        return ret;
    }

    @Override
    public BinaryExpression getRight() {
        return this.right;
    }


    private BinaryExpression right;
    
    /**
     * Two-way link to a CallNode whose owner becomes this variable; the old call's owner is reset
     * to null first.
     */
    @Override
    public boolean setExtra(CallNode condition) {
        boolean ret = false;
        if (this.condition != condition) {
            CallNode oldCall = this.condition;
            if (null != this.condition) {
                this.condition = null;
                oldCall.setOwner((Expressible) null);
            }
            this.condition = condition;
            if (null != condition) {
                condition.setOwner(this);
            }
            ret = true;
        }
        return ret;
    }
    
    @Override
    public CallNode getExtra() {
        return this.condition;
    }


    private CallNode condition;
    
    
    public void setFollowerList(List<LiteralRule> followerList) {
        this.followerList = followerList;
    }

    public List<LiteralRule> getFollowerList() {
        return this.followerList;
    }


    private List<LiteralRule> followerList;


    /**
     * One-way, with no back-call, so the receiver's parent is not changed here.
     */
    public boolean setReceiver(Expressible parent) {
        boolean ret = false;
        if (this.receiver != parent) {
            this.receiver = parent;
            ret = true;
        }
        return ret;
    }

    public Expressible getReceiver() {
        return receiver;
    }


    private Expressible receiver;


    /**
     * The variable whose subtree holds this one, as linked by the text join of its template.
     */
    public void setParentVariable(Variable parentVariable) {
        this.parentVariable = parentVariable;
    }

    public Variable getParentVariable() {
        return this.parentVariable;
    }


    private Variable parentVariable;


    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public boolean isFollowing() {
        return this.cyclic;
    }


    private boolean cyclic;
    
    
    /**
     * One-way: unlike dependents, the follower is not told, so a.addFollower(b) leaves b's own
     * followers unchanged. Null and duplicates return false.
     */
    public boolean addFollower(Variable follower) {
        boolean ret = false;
        if (null != follower) {
            if (null == followers) {
                followers = new FHashSet();
            }
            ret = followers.add(follower);
        }
        return ret;
    }
    
	public boolean removeFollower(Variable follower) {
	    boolean ret = false;
	    if ((null != followers) && (null != follower)) {
	        ret = followers.remove(follower);
	    }
	    return ret;
	}
    
	/**
	 * Clears the set in place without notifying anyone, since followers hold no back-link.
	 */
	public void removeAllFollowers() {    
	    if ((null != followers) && (followers.size() > 0)) {
	        followers.clear();
	    }
	}
    
	public boolean hasFollower(Variable follower) {
	    if ((null != followers) && (null != follower)) {
	        if (followers.contains(follower)) {
	            return true;
	        }
	    }
	    return false;
	}
    
	public Iterator<Variable> followerIterator() {
	    return (null == followers) ? FEmptyIterator.get() :
		followers.iterator();
	}
    
	public int followerCount() {
	    return (null == followers) ? 0 : followers.size();
	}
    
    
	private FHashSet<Variable> followers;
    
    
    @Override
    public void setMarked(boolean unique) { 
        this.unique = unique;
    }

    @Override
    public boolean isMarked() {
        return unique;
    }


    private boolean unique;
    

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public boolean isNested()
    {
        return nested;
    }


    private boolean nested;
    
    
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }


    private boolean readOnly;
    
    
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public boolean isFlagged()
    {
        return flagged;
    }


    private boolean flagged;
    
    
    /**
     * Releases links in a fixed order; each two-way setter also clears the partner's
     * back-reference, and the reference and dependent loops notify each counterpart. Name, flags,
     * index, parent variable and the reference literal sets are left as they are.
     */
    @Override
    public void dispose() {
        clearReferences();
        removeAllDependents();
        setAttribute(null);
        setKind(null);
        setDomain(null);
        setAssignment(null);
        setConvention(null);
        setScope(null);
        setFieldSource(null);
        setLeft(null);
        setRight(null);
        setExtra(null);
        setReceiver(null);
        removeAllFollowers();
        super.dispose();
    }

 
    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }


    /**
     * Stays -1 until setIndex is called.
     */
    private int index = -1;

    /**
     * Returns null unless RuleEngine2.isPassthrough accepts this variable and the binding found in
     * result for its cached key is a ValueAccess, in which case that access's value is returned.
     */
    public Value evaluate(ParseResultView result, LocalVariableAccess enclosing, WalkContext context, boolean hide) {
    
        if (RuleEngine2.isPassthrough(this, hide, result, context)) {
            com.velmetia.obf.expression.Expression expr = result.findBinding(getCache(), enclosing, context);
            if (expr instanceof ValueAccess) {
                ValueAccess process = (ValueAccess)expr;
                return process.getValue();
            }
        }
        return null;
    }
    
    /**
     * Exposes the TreeNode children through the Expressible iteration method.
     */
    @Override
    public Iterator iterateChildren() {
        return childIterator();
    }



    @Override
    public Expressible duplicateAsExpressible() {
        return copyVariable();
    }

    
    @Override
    public TreeNode copy() {
        return copyVariable();
    }


    /**
     * Builds the path form from the receiver's literal. With a Variable receiver whose literal is
     * "${a}" and name b, the trailing "}" is cut and ".b}" is appended, giving "${a.b}". Any other
     * receiver is wrapped as "${" + literal + "." + name + "}", and with no receiver the result is
     * "${" + name + "}".
     */
    @Override
    public String toText() {
        StringBuilder buf = new StringBuilder();
        if (null != receiver) {
            String key = receiver.getCache().getLiteral();
            if (receiver instanceof Variable) {
                // remove } and append .
                buf.append(key, 0, key.length()-1);
            }
            else {
                buf.append("${");
                buf.append(key);
            }
            buf.append(".");
        }
        else {
            buf.append("${");
        }
        buf.append(name);
        buf.append("}");
        return buf.toString();
    }
    
    
    /**
     * Combines the hash code in hex with the cached literal; calling it also fills key if key was
     * empty.
     */
    @Override
	public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("Variable#");
        buf.append(Integer.toHexString(hashCode()));
        buf.append(" ");
        buf.append(getCache());
        return buf.toString();
    }

}
