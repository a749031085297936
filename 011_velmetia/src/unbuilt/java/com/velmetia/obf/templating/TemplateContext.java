/*
 * Tracks one template expansion as a tree of contexts. A root context creates the shared state
 * that every entry and inner context derived from it reuses. Entry contexts get their own local
 * state (block stack, children, output buffer, extension stack, size), while inner contexts reuse
 * their parent's. Each context keeps its own scope stack, body stack and handler cache.
 */
package com.velmetia.obf.templating;

import com.velmetia.obf.expand.DefinitionInfo;
import com.velmetia.obf.expand.ExpansionContext;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.buffers.TemplateBuffer;
import com.velmetia.obf.evaluation.EvaluationContext;
import com.velmetia.obf.plugin.PluginRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.StatementGroup;
import com.velmetia.obf.typed.TypedNode;
import com.velmetia.template.util.NameMatcher;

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

public class TemplateContext {

	/**
	 * One level of variable names; defining a name again replaces the earlier variable, and the
	 * flag decides whether findVariable may continue below this level.
	 */
	public class Scope {
		private final boolean functionScope;
		private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();

		public Scope(boolean f) {
			this.functionScope = f;
		}

		public Variable defineVariable(String name, Expression initExpr,
				Expression3 usedExpression, Type type) {
			Variable result = new Variable(initExpr, usedExpression, type);
			variables.put(name, result);
			return result;
		}

		public boolean isFunctionScope() {
			return functionScope;
		}
	}

	/**
	 * Records a variable's initializer, name expression and declared type, plus further types
	 * collected by addType in call order.
	 */
	public class Variable {
		private final Expression expression;
		private final Expression3 variableName;
		private final Type variableType;
		private final List<Type> types;

		public Variable(Expression initExpr, Expression3 variable, Type type) {
			this.expression = initExpr;
			this.variableName = variable;
			this.variableType = type;
			this.types = new ArrayList<Type>();
		}

		public Expression getExpression() {
			return expression;
		}

		public Expression3 getVariableName() {
			return variableName;
		}

		public Type getVariableType() {
			return variableType;
		}

		public void addType(Type type) {
			types.add(type);
		}

		public List<Type> getTypes() {
			return types;
		}

		/**
		 * Returns null when no name expression was given; otherwise returns the NameSimplifier
		 * result for it.
		 */
		public Expression3 getSimplifiedName() {
			Expression3 vn = getVariableName();
			if (vn == null) {
				return null;
			}
			Expression3 result = NameSimplifier.simplify(vn);
			return result;
		}
	}

	/**
	 * Created only by the root constructor and passed by reference to every entry and inner
	 * context, so a change made through any one of them is seen by all.
	 */
	private class SharedState {
		private final FeatureAccessModule featureAccessModule = PluginRegistry
				.getInstance().getFeatureAccessModule();
		private final Set<String> declaredNames = new LinkedHashSet<String>();
		private final List<Template> definitions = new ArrayList<Template>();
		private final ErrorReporter logger;
		private final SubMonitor monitor;
		private final Set<AnalysationIssue> issues;
		private final ExpansionContext templateData;
		private boolean ignoreErrors;

		public SharedState(ExpansionContext context,
				Set<AnalysationIssue> issues, ErrorReporter log, SubMonitor mon) {
			this.templateData = context;
			this.logger = log;
			this.monitor = mon;
			this.issues = issues;
		}
	}

	/**
	 * Created for the root and for each entry context, and reused unchanged by inner contexts.
	 * Blocks, children or size added inside an inner context therefore land on its enclosing entry
	 * or root.
	 */
	private class LocalState {
		private final Stack<StatementGroup> blockStack;
		private final Set<TemplateContext> children;
		private final TemplateBuffer outputBuffer;
		private final Stack<Extension> extensionStack;
		private int size;

		private LocalState(TemplateBuffer outputBuffer) {
			this.blockStack = new Stack<StatementGroup>();
			this.children = new LinkedHashSet<TemplateContext>();
			this.extensionStack = new Stack<Extension>();
			this.outputBuffer = outputBuffer;
		}

	}

	private static enum TemplateKind {
		ROOT_TEMPLATE, ENTRY_TEMPLATE, INNER_TEMPLATE;
	}

	private final SharedState sharedState;

	private final LocalState localState;

	private XpandExecutionContext executionContext;

	private final TemplateBuffer buffer;
	private String fileName;
	private final DefinitionInfo definition;
	private final Map<EvaluationContext, TypedNode> handlerCache = new LinkedHashMap<EvaluationContext, TypedNode>();

	private final TemplateContext parent;

	private final Stack<Scope> scopes;

	private final Stack<Expression2> bodyStack = new Stack<Expression2>();
	private Expression2 currentBody;

	/**
	 * The kind decides the wiring: root builds new shared and local state from the four shared
	 * arguments, while entry and inner need a parent and null shared arguments. The assertions
	 * check this only when assertions are enabled. d must be non-null because the file name is
	 * read from it. Every kind starts with one function scope.
	 */
	private TemplateContext(TemplateContext parent2, XpandExecutionContext c,
			TemplateBuffer b, DefinitionInfo d, TemplateKind kind, ExpansionContext context,
			Set<AnalysationIssue> issues, ErrorReporter log, SubMonitor mon) {
		this.executionContext = c;
		this.buffer = b;
		this.definition = d;
		this.fileName = d.getDefinition().getFileName();
		switch (kind) {
		case ROOT_TEMPLATE:
			assert issues != null;
			assert log != null;
			assert mon != null;
			assert context != null;
			assert parent2 == null;
			this.sharedState = new SharedState(context, issues, log, mon);
			this.localState = new LocalState(b);
			parent = null;
			break;
		case ENTRY_TEMPLATE:
			assert issues == null;
			assert log == null;
			assert mon == null;
			assert context == null;
			assert parent2 != null;
			this.sharedState = parent2.sharedState;
			this.localState = new LocalState(b);
			parent = null;
			break;
		case INNER_TEMPLATE:
			assert issues == null;
			assert log == null;
			assert mon == null;
			assert context == null;
			assert parent2 != null;
			this.sharedState = parent2.sharedState;
			this.localState = parent2.localState;
			parent = parent2;
			break;
		default:
			throw new IllegalArgumentException();
		}
		this.scopes = new Stack<TemplateContext.Scope>();
		this.scopes.push(new Scope(true));
	}

	/**
	 * Adds the definition's size to the new local state and registers b as the first collected
	 * definition.
	 */
	public TemplateContext(XpandExecutionContext c, TemplateBuffer b, DefinitionInfo d,
			ExpansionContext context, Set<AnalysationIssue> issues, ErrorReporter log,
			SubMonitor mon) {
		this(null, c, b, d, TemplateKind.ROOT_TEMPLATE, context, issues, log,
				mon);
		this.addSize(d.getSize());
		this.sharedState.definitions.add(b);
	}

	/**
	 * Registers the new buffer in the shared definitions, gives it this context's model-buffer
	 * container and records the child among this context's children. The child has no parent, so
	 * getRootDefinition stops at it.
	 */
	public TemplateContext createEntry(XpandExecutionContext c, DefinitionInfo d) {
		TemplateBuffer b2 = new TemplateBuffer();
		this.sharedState.definitions.add(b2);
		b2.setContainer(this.getModelBuffer().getContainer());
		TemplateContext child = new TemplateContext(this, c, b2, d,
				TemplateKind.ENTRY_TEMPLATE, null, null, null, null);
		this.getChildren().add(child);
		return child;
	}

	/**
	 * Unlike createEntry, the buffer is not added to the shared definitions and the result is not
	 * recorded as a child; it keeps this context as parent and shares its local state.
	 */
	public TemplateContext createInner(XpandExecutionContext c, DefinitionInfo d) {
		TemplateBuffer b2 = new TemplateBuffer();
		b2.setContainer(this.getModelBuffer().getContainer());
		TemplateContext result = new TemplateContext(this, c, b2, d,
				TemplateKind.INNER_TEMPLATE, null, null, null, null);
		return result;
	}

	@Deprecated
	public void setCurrentBody(Expression2 n) {
		this.currentBody = n;
	}

	@Deprecated
	public Expression2 getCurrentBody() {
		return currentBody;
	}

	public TemplateContext getParent() {
		return parent;
	}

	public void setExecutionContext(XpandExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public XpandExecutionContext getExecutionContext() {
		return this.executionContext;
	}

	public TemplateBuffer getBuffer() {
		return this.buffer;
	}

	public String getFileName2() {
		return this.fileName;
	}

	public DefinitionInfo getDefinition() {
		return definition;
	}

	/**
	 * Follows parent links to the top and returns that context's definition. Entry contexts have
	 * no parent, so for an inner context made from an entry the result is the entry's definition,
	 * not the root's.
	 */
	public DefinitionInfo getRootDefinition() {
		TemplateContext t = this;
		DefinitionInfo d = null;
		do {
			d = t.definition;
			t = t.getParent();
		} while (t != null);
		return d;
	}

	public ExpansionContext getTemplateData() {
		return sharedState.templateData;
	}

	public List<Template> getDefinitions() {
		return this.sharedState.definitions;
	}

	public FeatureAccessModule getFeatureAccessModule() {
		return this.sharedState.featureAccessModule;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Set<AnalysationIssue> getIssues() {
		return this.sharedState.issues;
	}

	public Map<EvaluationContext, TypedNode> getHandlerCache() {
		return handlerCache;
	}

	public Scope peekScope() {
		return scopes.peek();
	}

	public Scope pushFunctionScope() {
		return pushScope(true);
	}

	public Scope pushScope(boolean functionScope) {
		Scope result = new Scope(functionScope);
		scopes.push(result);
		return result;
	}

	public void popScope() {
		scopes.pop();
	}

	/**
	 * Searches from the innermost scope outward and returns the first match. If a scope lacks the
	 * name and is not a function scope, the search ends there with null. Example: stack [function,
	 * block] with x only in the bottom scope returns null, because the block scope stops the walk.
	 */
	public Variable findVariable(String name) {
		Stack<Scope> s = this.scopes;
		for (int i = s.size() - 1; i >= 0; i--) {
			Scope scope = s.get(i);
			Variable result = scope.variables.get(name);
			if (result != null) {
				return result;
			}
			if (!scope.isFunctionScope()) {
				return null;
			}
		}
		return null;
	}

	public Set<String> getDeclaredNames() {
		return this.sharedState.declaredNames;
	}

	public TemplateBuffer getModelBuffer() {
		return this.localState.outputBuffer;
	}

	public Set<TemplateContext> getChildren() {
		return localState.children;
	}

	public Stack<StatementGroup> getBlockStack() {
		return this.localState.blockStack;
	}

	/**
	 * Stack iterates from bottom to top, so when several groups match, the one pushed first is
	 * returned.
	 */
	public StatementGroup findBlock(Expression3 s) {
		if (this.localState.blockStack.empty()) {
			return null;
		}
		for (StatementGroup group : this.localState.blockStack) {
			if (NameMatcher.matches(s, group.getNameExpression())) {
				return group;
			}
		}
		return null;
	}

	public Stack<Extension> getExtensionStack() {
		return this.localState.extensionStack;
	}

	public int getSize() {
		return this.localState.size;
	}

	/**
	 * The size lives in local state, which inner contexts share with their entry or root, so their
	 * additions show up in the enclosing total.
	 */
	public void addSize(int i) {
		this.localState.size += i;
	}

	/**
	 * The body stack belongs to this context alone; popBody and peekBody on an empty stack throw
	 * EmptyStackException.
	 */
	public void pushBody(Expression2 body) {
		bodyStack.push(body);
	}

	public void popBody() {
		bodyStack.pop();
	}

	public Expression2 peekBody() {
		return bodyStack.peek();
	}

	public ErrorReporter getLogger() {
		return sharedState.logger;
	}

	public SubMonitor getMonitor() {
		return sharedState.monitor;
	}

	public boolean isIgnoreErrors() {
		return sharedState.ignoreErrors;
	}

	public void setIgnoreErrors(boolean ignoreErrors) {
		this.sharedState.ignoreErrors = ignoreErrors;
	}

}
