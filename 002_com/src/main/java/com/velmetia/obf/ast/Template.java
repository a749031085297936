package com.velmetia.obf.ast;

import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.MemberHandler;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.expressions.Literal;
import com.velmetia.features.ClassHandler;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.warning.Warning;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FHashMap;
import de.upb.tools.fca.FHashSet;
import de.upb.tools.fca.FLinkedList;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * One template definition: its name and parameters, the {@link Reference} that holds its body,
 * the target language it is written for, and the state the optimizers and the parser keep on it
 * (priority, depth, position, class handlers, conventions per node, delimiter slots, tags).
 */
public class Template implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private transient TargetLanguage targetLanguage;
	private Reference layout;
	private Template parent;

	private boolean dirty;
	private boolean empty;
	private boolean inline;
	private boolean finalTemplate;
	private boolean generated;
	private boolean locked;
	private boolean mutable;
	private boolean keepSeparators;
	private boolean fragments;
	private boolean nesting = true;
	private boolean inlining;
	private boolean lielAllowed;

	private int priority;
	private int depth;
	private int position = -1;
	private long timestamp;

	private Convention convention;
	private ClassHandler classHandler;
	private Class<?> handlerClass;

	private FLinkedList<Variable> parameters;
	private FHashSet<Variable> bindings;
	private FHashSet<MacroInvocation> entries;
	private FHashSet<ExpressionVariable> annotations;
	private FLinkedList<Warning> warnings;
	private FLinkedList<Variable> variables;
	private FHashSet<NamedItemSet> tags;
	private FHashSet<NamedItemSet> placeholders;
	private FHashMap<Integer, MemberHandler> slots;
	private Map<Object, Convention> attributes;

	private final Set<Literal> literals = new LinkedHashSet<Literal>();
	private final Set<ClassHandler> classHandlers = new LinkedHashSet<ClassHandler>();
	private final Set<Template> children = new LinkedHashSet<Template>();
	private final Map<String, Object> metadata = new LinkedHashMap<String, Object>();

	public Template()
	{
	}

	public Template(String name)
	{
		this.name = name;
	}

	// -- name and language

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The name without the parameter list, or the full name when it has none.
	 */
	public String getDisplayName()
	{
		if (name == null)
		{
			return "<unnamed template>";
		}
		int paren = name.indexOf('(');
		return paren > 0 ? name.substring(0, paren) : name;
	}

	/**
	 * A template for a configured language splits its text into fragments at whitespace (the
	 * text optimizer's patterns, which match any whitespace of the code); where the language has
	 * comment blocks, the patterns that the optimizer lets skip comments skip them (the comment matcher).
	 */
	public void setTargetLanguage(TargetLanguage targetLanguage)
	{
		this.targetLanguage = targetLanguage;
		this.fragments = targetLanguage != null && targetLanguage.isAvailable();
		this.inlining = fragments && targetLanguage.getCommentBlockSet() != null;
	}

	public TargetLanguage getTargetLanguage()
	{
		return targetLanguage;
	}

	// -- body

	/**
	 * Two-way link with the reference's target. The field is cleared before the old layout is
	 * detached, so the reciprocal call finds no change.
	 */
	public boolean setLayout(Reference layout)
	{
		boolean changed = false;
		if (this.layout != layout)
		{
			Reference old = this.layout;
			if (this.layout != null)
			{
				this.layout = null;
				old.setTarget((Template) null);
			}
			this.layout = layout;
			if (layout != null)
			{
				layout.setTarget(this);
			}
			changed = true;
		}
		return changed;
	}

	public Reference getLayout()
	{
		return layout;
	}

	public boolean hasChild(TreeNode node)
	{
		for (TreeNode n = node; n != null; n = n.getParent())
		{
			if (n == layout)
			{
				return true;
			}
			if (n.getParent() == n)
			{
				break;
			}
		}
		return false;
	}

	/**
	 * The first node in the body (depth first) whose index, key or text equals the given key.
	 */
	public TreeNode findDefinition(Object key)
	{
		if (layout == null || key == null)
		{
			return null;
		}
		return findDefinition(layout, key);
	}

	private static TreeNode findDefinition(TreeNode node, Object key)
	{
		if (node instanceof com.velmetia.ast.DelimiterInstruction
				&& key.equals(Integer.valueOf(((com.velmetia.ast.DelimiterInstruction) node).getIndex())))
		{
			return node;
		}
		for (Iterator<TreeNode> it = node.childIterator(); it.hasNext();)
		{
			TreeNode found = findDefinition(it.next(), key);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	// -- hierarchy

	public boolean setParent(Template parent)
	{
		boolean changed = false;
		if (this.parent != parent)
		{
			Template old = this.parent;
			if (old != null)
			{
				this.parent = null;
				old.children.remove(this);
			}
			this.parent = parent;
			if (parent != null)
			{
				parent.children.add(this);
			}
			changed = true;
		}
		return changed;
	}

	public Template getParent()
	{
		return parent;
	}

	public Set<Template> getChildren()
	{
		return children;
	}

	// -- flags

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setEmpty(boolean empty)
	{
		this.empty = empty;
	}

	public boolean isEmpty()
	{
		return empty;
	}

	public void setInline(boolean inline)
	{
		this.inline = inline;
	}

	public boolean isInline()
	{
		return inline;
	}

	public void setFinal(boolean finalTemplate)
	{
		this.finalTemplate = finalTemplate;
	}

	public boolean isFinal()
	{
		return finalTemplate;
	}

	public void setGenerated(boolean generated)
	{
		this.generated = generated;
	}

	public boolean isGenerated()
	{
		return generated;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setMutable(boolean mutable)
	{
		this.mutable = mutable;
	}

	public boolean isMutable()
	{
		return mutable;
	}

	public void setKeepsSeparators(boolean keep)
	{
		this.keepSeparators = keep;
	}

	public boolean keepsSeparators()
	{
		return keepSeparators;
	}

	public void setUsesFragments(boolean fragments)
	{
		this.fragments = fragments;
	}

	public boolean usesFragments()
	{
		return fragments;
	}

	public void setSupportsNesting(boolean nesting)
	{
		this.nesting = nesting;
	}

	public boolean supportsNesting()
	{
		return nesting;
	}

	public void setSupportsInlining(boolean inlining)
	{
		this.inlining = inlining;
	}

	public boolean supportsInlining()
	{
		return inlining;
	}

	public void setLielAllowed(boolean allowed)
	{
		this.lielAllowed = allowed;
	}

	public boolean isLielAllowed()
	{
		return lielAllowed;
	}

	// -- ordering

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	public int getPriority()
	{
		return priority;
	}

	public void setDepth(int depth)
	{
		this.depth = depth;
	}

	public int getDepth()
	{
		return depth;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getPosition()
	{
		return position;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	// -- handlers and conventions

	public boolean setConvention(Convention convention)
	{
		boolean changed = this.convention != convention;
		this.convention = convention;
		return changed;
	}

	public Convention getConvention()
	{
		return convention;
	}

	public void setClassHandler(ClassHandler classHandler)
	{
		this.classHandler = classHandler;
		if (classHandler != null)
		{
			classHandlers.add(classHandler);
		}
	}

	public ClassHandler getClassHandler()
	{
		return classHandler;
	}

	public Set<ClassHandler> getClassHandlers()
	{
		return classHandlers;
	}

	public boolean hasClassHandler(ClassHandler handler)
	{
		return handler != null && (handler == classHandler || classHandlers.contains(handler));
	}

	public void setHandlerClass(Class<?> handlerClass)
	{
		this.handlerClass = handlerClass;
	}

	public Class<?> getHandlerClass()
	{
		return handlerClass;
	}

	/**
	 * The convention chosen for one node of the body.
	 */
	public void putAttribute(Object node, Convention convention)
	{
		if (attributes == null)
		{
			attributes = new LinkedHashMap<Object, Convention>();
		}
		attributes.put(node, convention);
	}

	public Convention getAttribute(Object node)
	{
		return attributes == null ? null : attributes.get(node);
	}

	/**
	 * Removes the entry only while it still maps to the given convention.
	 */
	public boolean removeAttribute(Object node, Convention convention)
	{
		return attributes != null && attributes.remove(node, convention);
	}

	public Iterator<Convention> attributeValues()
	{
		return attributes == null ? FEmptyIterator.<Convention>get() : attributes.values().iterator();
	}

	public void clearAttributes()
	{
		if (attributes != null)
		{
			attributes.clear();
		}
	}

	public Set<Literal> getLiterals()
	{
		return literals;
	}

	public Map<String, Object> getMetadata()
	{
		return metadata;
	}

	// -- parameters

	public boolean addParameter(Variable parameter)
	{
		if (parameter == null)
		{
			return false;
		}
		if (parameters == null)
		{
			parameters = new FLinkedList<Variable>();
		}
		return parameters.add(parameter);
	}

	public ListIterator<Variable> parameterIterator()
	{
		return parameters == null ? FEmptyListIterator.<Variable>get() : parameters.listIterator();
	}

	public Variable getParameter(int index)
	{
		return parameters == null || index < 0 || index >= parameters.size() ? null : parameters.get(index);
	}

	public Variable getParameterAt(int index)
	{
		return getParameter(index);
	}

	public int getParameterCount()
	{
		return parameters == null ? 0 : parameters.size();
	}

	public void clearParameters()
	{
		if (parameters != null)
		{
			parameters.clear();
		}
	}

	// -- variables bound to this template (many to one, see Variable.setFieldSource)

	public boolean addBinding(Variable variable)
	{
		if (variable == null)
		{
			return false;
		}
		if (bindings == null)
		{
			bindings = new FHashSet<Variable>();
		}
		boolean added = bindings.add(variable);
		if (added)
		{
			variable.setFieldSource(this);
		}
		return added;
	}

	public boolean removeBinding(Variable variable)
	{
		boolean removed = bindings != null && variable != null && bindings.remove(variable);
		if (removed)
		{
			variable.setFieldSource(null);
		}
		return removed;
	}

	public Iterator<Variable> bindingIterator()
	{
		return bindings == null ? FEmptyIterator.<Variable>get() : bindings.iterator();
	}

	public void clearBindings()
	{
		if (bindings != null)
		{
			for (Variable variable : new java.util.ArrayList<Variable>(bindings))
			{
				removeBinding(variable);
			}
		}
	}

	// -- macro invocations expanding to this template (see MacroInvocation.setExpansion)

	public boolean addEntry(MacroInvocation entry)
	{
		if (entry == null)
		{
			return false;
		}
		if (entries == null)
		{
			entries = new FHashSet<MacroInvocation>();
		}
		boolean added = entries.add(entry);
		if (added)
		{
			entry.setExpansion(this);
		}
		return added;
	}

	public boolean removeEntry(MacroInvocation entry)
	{
		boolean removed = entries != null && entry != null && entries.remove(entry);
		if (removed)
		{
			entry.setExpansion(null);
		}
		return removed;
	}

	public Iterator<MacroInvocation> entryIterator()
	{
		return entries == null ? FEmptyIterator.<MacroInvocation>get() : entries.iterator();
	}

	public int getEntryCount()
	{
		return entries == null ? 0 : entries.size();
	}

	// -- nodes whose metadata this template holds (see ExpressionVariable.setAttachedHolder)

	public boolean addAnnotation(ExpressionVariable annotation)
	{
		if (annotation == null)
		{
			return false;
		}
		if (annotations == null)
		{
			annotations = new FHashSet<ExpressionVariable>();
		}
		return annotations.add(annotation);
	}

	public boolean removeAnnotation(ExpressionVariable annotation)
	{
		return annotations != null && annotation != null && annotations.remove(annotation);
	}

	public Collection<ExpressionVariable> getAnnotations()
	{
		return annotations == null ? Collections.<ExpressionVariable>emptySet() : Collections.unmodifiableSet(annotations);
	}

	public Iterator<ExpressionVariable> annotationIterator()
	{
		return annotations == null ? FEmptyIterator.<ExpressionVariable>get() : annotations.iterator();
	}

	// -- warnings

	public boolean addWarning(Warning warning)
	{
		if (warning == null)
		{
			return false;
		}
		if (warnings == null)
		{
			warnings = new FLinkedList<Warning>();
		}
		return warnings.add(warning);
	}

	public Iterator<Warning> warningIterator()
	{
		return warnings == null ? FEmptyIterator.<Warning>get() : warnings.iterator();
	}

	// -- local variables, each bound to this template (its field source), whose settings and
	// target language its matchers read

	public boolean addVariable(Variable variable)
	{
		if (variable == null)
		{
			return false;
		}
		if (variables == null)
		{
			variables = new FLinkedList<Variable>();
		}
		if (variables.contains(variable) || !variables.add(variable))
		{
			return false;
		}
		variable.setFieldSource(this);
		return true;
	}

	public Iterator<Variable> variables()
	{
		return variables == null ? FEmptyIterator.<Variable>get() : variables.iterator();
	}

	// -- delimiter slots

	public MemberHandler getSlot(int index)
	{
		return slots == null ? null : slots.get(Integer.valueOf(index));
	}

	public void putSlot(MemberHandler handler)
	{
		if (handler == null)
		{
			return;
		}
		if (slots == null)
		{
			slots = new FHashMap<Integer, MemberHandler>();
		}
		slots.put(Integer.valueOf(handler.getIndex()), handler);
	}

	public Iterator<MemberHandler> slotValues()
	{
		return slots == null ? FEmptyIterator.<MemberHandler>get() : slots.values().iterator();
	}

	public void clearSlots()
	{
		if (slots != null)
		{
			slots.clear();
		}
	}

	// -- tags and placeholders

	public boolean addTag(NamedItemSet tag)
	{
		if (tag == null)
		{
			return false;
		}
		if (tags == null)
		{
			tags = new FHashSet<NamedItemSet>();
		}
		return tags.add(tag);
	}

	public Iterator<NamedItemSet> tagIterator()
	{
		return tags == null ? FEmptyIterator.<NamedItemSet>get() : tags.iterator();
	}

	public void clearTags()
	{
		if (tags != null)
		{
			tags.clear();
		}
	}

	public boolean addPlaceholder(NamedItemSet placeholder)
	{
		if (placeholder == null)
		{
			return false;
		}
		if (placeholders == null)
		{
			placeholders = new FHashSet<NamedItemSet>();
		}
		return placeholders.add(placeholder);
	}

	public Iterator<NamedItemSet> placeholderIterator()
	{
		return placeholders == null ? FEmptyIterator.<NamedItemSet>get() : placeholders.iterator();
	}

	/**
	 * Tags and placeholders together.
	 */
	public Iterator<NamedItemSet> namedItemSets()
	{
		Set<NamedItemSet> all = new LinkedHashSet<NamedItemSet>();
		if (tags != null)
		{
			all.addAll(tags);
		}
		if (placeholders != null)
		{
			all.addAll(placeholders);
		}
		return all.iterator();
	}

	/**
	 * Drops the state the parser and the optimizers derived, keeping name, language and body.
	 */
	public void reset()
	{
		dirty = false;
		priority = 0;
		depth = 0;
		position = -1;
		clearAttributes();
		clearSlots();
		literals.clear();
		classHandlers.clear();
		classHandler = null;
		convention = null;
	}

	@Override
	public String toString()
	{
		return "Template[" + name + "]";
	}
}
