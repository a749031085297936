/*
 * Tracks analysis state for one template and shares parts of it with related templates. The public
 * constructor makes a root context with its own analysis state (issues, logger, monitor,
 * namespaces, outlets) and its own shared state. enterEntry makes a context that reuses the
 * analysis state but starts fresh shared state and has no parent. enterInner reuses both and links
 * back to its creator. Each context keeps its own scope stack, statement stack and clone map, so
 * findVariable sees only the scopes of its own context.
 */
package com.velmetia.obf.expand;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.binding.TypedClone;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.xtend.ast.Extension;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.expression.AnalysationIssue;
import org.eclipse.xtend.typesystem.Type;

/**
 * Context of a template during analysis: its scopes, variables and the
 * state it shares with other contexts.
 */
public class TemplateContext {
	
	/**
	 * Selects which state the private constructor creates and which it takes from the parent.
	 */
	private enum TemplateKind { ROOT_TEMPLATE, ENTRY_TEMPLATE, INNER_TEMPLATE }
	
	/**
	 * State that is shared between a template context and its inner template contexts.
	 */
	private class SharedState {
		/**
		 * Filled by enterEntry only; insertion-ordered, and each context appears once.
		 */
		private final Set<TemplateContext> childContexts = new LinkedHashSet<TemplateContext>();
		/**
		 * Searched from the bottom up by findPendingStatement.
		 */
		private final Stack<Loop> pendingStatements = new Stack<Loop>();
		private final Stack<Extension> extensions = new Stack<Extension>();
		private final OawSingleLineStatement rootBody;
		/**
		 * Running total fed by addToCounter; the root constructor seeds it with the template's
		 * size, and inner contexts add to the same total because they share this object.
		 */
		private int counter = 0;
		
		private SharedState(OawSingleLineStatement rootBody) {
			this.rootBody = rootBody;
		}
	}
	
	public class ExpressionBinding {
		private final Expression expression;
		private final Expressible definition;
		private final Type type;
		private final List<Type> callTypes;
		
		public ExpressionBinding(Expression expression, Expressible definition, Type type) {
			this.expression = expression;
			this.definition = definition;
			this.type = type;
			
			callTypes = new ArrayList<Type>();
		}
		
		public Expression getExpression() {
			return expression;
		}
		
		public Expressible getDefinition() {
			return definition;
		}
		
		public Type getType() {
			return type;
		}
		
		public void addCallType(Type type) {
			callTypes.add(type);
		}
		
		public List<Type> getCallTypes() {
			return callTypes;
		}
		
		/**
		 * Returns a node that defines the type of variable.
		 */
		public Expressible getNormalizedDefinition() {
			Expressible node = getDefinition();
			if (node == null) {
				return null;
			}
			return TemplateNodeBuilder.unwrapNode(node);
		}
	}
	
	public class Scope {
		/**
		 * A transparent scope lets findVariable go on to outer scopes; an opaque one ends the
		 * search.
		 */
		private final boolean transparent;
		private final Map<String, ExpressionBinding> bindings = new LinkedHashMap<String, ExpressionBinding>();

		public Scope(boolean transparent) {
			this.transparent = transparent;
		}
		
		public ExpressionBinding define(
				String name, Expression expression, Expressible definition, Type type) {
			ExpressionBinding binding = new ExpressionBinding(expression, definition, type);
			// Defining a name that is already in this scope replaces its binding, so the latest
			// define wins; shadowing across scopes is handled by findVariable.
			bindings.put(name, binding);
			return binding;
		}
		
		public boolean isTransparent() {
			return transparent;
		}
	}

	/** Scopes that are unique to this context */
	private final Stack<Scope> scopes;
	/**
	 * Set only for inner contexts; root and entry contexts have none, so getRootTemplate stops at
	 * them.
	 */
	private final TemplateContext parent;
	private final DefinitionInfo template;
	private final SharedState shared;
	private final AnalysisState analysis;
	private final OawSingleLineStatement body;
	private XpandExecutionContext executionContext;
	private TreeNode currentStatement;
	/**
	 * Belongs to one context and is never shared: each inner context starts with an empty map.
	 */
	private final Map<Literal, TypedClone> clones = new LinkedHashMap<Literal, TypedClone>();
	/**
	 * Starts as the template definition's file name and can be replaced through setFileName.
	 */
	private String fileName;
	private final Stack<TreeNode> statementStack = new Stack<TreeNode>();

	private class AnalysisState {
		private final ErrorReporter logger;
		private final SubMonitor monitor;
		/**
		 * Sits in the analysis state, which entry and inner contexts reuse, so setCollecting on
		 * any context is seen by every context under the same root.
		 */
		private boolean collecting;

		/**
		 * Read from the plugin once, when a root creates its analysis state; every context under
		 * that root returns this same module.
		 */
		private final FeatureAccessModule featureAccess = Activator.getDefault().getFeatureAccessModule();
		private final Set<AnalysationIssue> issues;
		private final Set<String> namespaces = new LinkedHashSet<String>();
		private final List<Template> outlets = new ArrayList<Template>();
	    private final ExpansionContext options;

		public AnalysisState(ExpansionContext options, Set<AnalysationIssue> issues,
				ErrorReporter logger, SubMonitor monitor) {
			this.options = options;
			this.logger = logger;
			this.monitor = monitor;
			this.issues = issues;
		}
	}

	private TemplateContext(TemplateContext parent,
			XpandExecutionContext executionContext, OawSingleLineStatement body,
			DefinitionInfo template, TemplateKind kind, ExpansionContext options,
			Set<AnalysationIssue> analysisIssues,
			ErrorReporter logger, SubMonitor monitor) {
		this.executionContext = executionContext;
		this.body = body;
		this.template = template;
		// Read before the kind is checked, so every kind needs a template with a definition.
		this.fileName = template.getDefinition().getFileName();
		
		switch (kind) {
		case ROOT_TEMPLATE:
			// The asserts set each kind's rules: only a root receives options, issues, logger and
			// monitor, and the other kinds must pass null and take them from the parent. The
			// checks run only when assertions are enabled.
			assert analysisIssues != null;
			assert logger != null;
			assert monitor != null;
			assert options != null;
			assert parent == null;
			
			this.analysis = new AnalysisState(options, analysisIssues, logger, monitor);
			this.shared = new SharedState(body);
			this.parent = null;
			break;
			
		case ENTRY_TEMPLATE:
			assert analysisIssues == null;
			assert logger == null;
			assert monitor == null;
			assert options == null;
			assert parent != null;

			// An entry shares the analysis results with its creator but gets separate shared state
			// rooted at its own body, and keeps no parent link.
			this.analysis = parent.analysis;
			this.shared = new SharedState(body);
			this.parent = null;
			break;
			
		case INNER_TEMPLATE:
			assert analysisIssues == null;
			assert logger == null;
			assert monitor == null;
			assert options == null;
			assert parent != null;

			// An inner context shares the analysis state and the shared state with its creator, so
			// its counter, pending statements, extensions and root body are the creator's.
			this.analysis = parent.analysis;
			this.shared = parent.shared;
			this.parent = parent;
			break;
			
		default:
			throw new IllegalArgumentException();
		}

		this.scopes = new Stack<Scope>();
		// Every context starts with one transparent scope, so peekScope and findVariable work
		// before any push; pushes and pops must stay balanced to keep it.
		this.scopes.push(new Scope(true));
	}
	
	public TemplateContext(XpandExecutionContext executionContext,
			OawSingleLineStatement body,
			DefinitionInfo template, 
			ExpansionContext options,
			Set<AnalysationIssue> analysisIssues,
			ErrorReporter logger, SubMonitor monitor) {
		this(null, executionContext, body, template, TemplateKind.ROOT_TEMPLATE,
				options, analysisIssues, logger, monitor);
		
		// Only a root seeds the shared counter and records its body as the first outlet.
		addToCounter(template.getSize());
		analysis.outlets.add(body);
	}

	public TemplateContext enterEntry(XpandExecutionContext executionContext,
	        DefinitionInfo template) {
	    OawSingleLineStatement body = new OawSingleLineStatement();
	    // Entry bodies are also recorded as outlets, after the root's; inner bodies are not.
	    analysis.outlets.add(body);
	    // The target language comes from the root body of the creator's shared state, not from the
	    // creator's own body.
	    body.setTargetLanguage(this.getRootBody().getTargetLanguage());
	    TemplateContext context = new TemplateContext(this, executionContext, body,
	            template,
	            TemplateKind.ENTRY_TEMPLATE, null, null, null, null);
	    // Registered in the creator's shared child set; inner contexts are never added there.
	    getChildContexts().add(context);
	    return context;
	}

	public TemplateContext enterInner(XpandExecutionContext executionContext,
	        DefinitionInfo template) {
	    OawSingleLineStatement body = new OawSingleLineStatement();
	    body.setTargetLanguage(this.getRootBody().getTargetLanguage());
	    return new TemplateContext(this, executionContext, body,
	            template,
	            TemplateKind.INNER_TEMPLATE, null, null, null, null);
	}

	@Deprecated
	public void setCurrentStatement(TreeNode currentStatement) {
		this.currentStatement = currentStatement;
	}

	@Deprecated
	public TreeNode getCurrentStatement() {
		return this.currentStatement ;
	}

	public TemplateContext getParent() {
		return this.parent;
	}

	public void setExecutionContext(XpandExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public XpandExecutionContext getExecutionContext() {
		return this.executionContext;
	}

	public OawSingleLineStatement getBody() {
		return this.body;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String value) {
		this.fileName = value;
	}

	public DefinitionInfo getTemplate() {
		return this.template;
	}

	public DefinitionInfo getRootTemplate() {
		DefinitionInfo tpl;
		TemplateContext current = this;
		
		do {
			tpl = current.template;
			current = current.getParent();
		} while (current != null);
		
		return tpl;
	}
	
	public ExpansionContext getMetadata() {
		return this.analysis.options;
	}
	
	public List<Template> getOutlets() {
		return this.analysis.outlets;
	}

	public FeatureAccessModule getFeatureAccessModule() {
	    return this.analysis.featureAccess;
	}

	public Set<AnalysationIssue> getAnalysisIssues() {
	    return this.analysis.issues;
	}

	public Map<Literal, TypedClone> getClones() {
		return this.clones;
	}

	/**
	 * Returns the innermost scope.
	 */
	public Scope peekScope()
	{
		return scopes.peek();
	}
	
	public Scope pushTransparentScope() {
	    return pushScope(true);
	}

	public Scope pushScope(boolean transparent) {
        Scope newScope = new Scope(transparent);
        scopes.push(newScope);
        return newScope;
    }	

	public void popScope()
	{
		scopes.pop();
	}
	
	/**
	 * Searches from the innermost scope outwards and stops after the first opaque scope it checks.
	 * Example: with scopes [base(transparent), A(transparent), B(opaque)] and x defined in A, the
	 * lookup checks B, misses, and returns null without reaching A.
	 */
	public ExpressionBinding findVariable(String name)
	{
		// walk up the scope hierarchy
		for (int i = scopes.size() - 1; i >= 0; i--) {
			Scope scope = scopes.get(i);
			ExpressionBinding binding = scope.bindings.get(name);
			if (binding != null)
				return binding;
			
			if (!scope.isTransparent())
				return null;
		}
		return null;
	}
	
	public Set<String> getNamespaces() {
		return this.analysis.namespaces;
	}

	public OawSingleLineStatement getRootBody() {
		return this.shared.rootBody;
	}
	
	public Set<TemplateContext> getChildContexts() {
		return this.shared.childContexts;
	}
	
	public Stack<Loop> getPendingStatements() {
		return this.shared.pendingStatements;
	}
	
	/**
	 * Matches when the definition's cache equals the loop graph's cache. Stack iteration runs from
	 * the oldest element up, so the earliest pushed match is returned. The definition must be
	 * non-null.
	 */
	public Loop findPendingStatement(Expressible definition) {
		if (!shared.pendingStatements.empty()) {
			for (Loop statement : shared.pendingStatements) {
				if (definition.getCache().equals(statement.getGraph().getCache()))
					return statement;
			}
		}
		return null;
	}

	public Stack<Extension> getExtensions() {
		return this.shared.extensions;
	}

	public int getCounter() {
		return this.shared.counter;
	}

	public void addToCounter(int value) {
		this.shared.counter += value;
	}
	
	public void pushStatement(TreeNode statement) {
		// Each context has its own statement stack; inner contexts do not see their creator's
		// statements.
		this.statementStack.push(statement);
	}
	
	public void popStatement() {
		this.statementStack.pop();
	}
	
	/**
	 * Throws EmptyStackException when nothing has been pushed.
	 */
	public TreeNode peekStatement() {
		return this.statementStack.peek();
	}
	
	public ErrorReporter getLogger() {
		return this.analysis.logger;
	}
	
	public SubMonitor getMonitor() {
		return this.analysis.monitor;
	}
	
	public boolean isCollecting() {
		return this.analysis.collecting;
	}
	
	public void setCollecting(boolean value) {
		this.analysis.collecting = value;
	}
}
