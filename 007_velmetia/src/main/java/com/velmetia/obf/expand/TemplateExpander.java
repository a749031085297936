package com.velmetia.obf.expand;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.ExtendedExecutionContext;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.codegen.oaw.extensions.QualifiedNames;
import com.velmetia.codegen.reverse.frontend.parser.conventions.JavaGenericsStringConvention;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.errors.ExpansionException;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.expression.EmptyResult;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Reference;
import com.velmetia.obf.builtins.FunctionRegistry;
import com.velmetia.obf.inlining.AssignmentInliner;
import com.velmetia.obf.inlining.FlagResetVisitor;
import com.velmetia.obf.inlining.TemplateOptimizer;
import com.velmetia.obf.inlining.Trailer;
import com.velmetia.obf.engine.GlobalVarState;
import com.velmetia.ast.Expressible;
import com.velmetia.layouttree.TreeCache;
import com.velmetia.messages.MessageKeys;
import com.velmetia.messages.TemplateMessage;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.layout.LayoutNode;
import com.velmetia.layout.LayoutContext;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.obf.optimizer.AssignmentRemover;
import com.velmetia.obf.optimizer.AssignmentStrategy;
import com.velmetia.obf.optimizer.BasicOptimizer;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.templates.ReferenceIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.xpand2.XpandExecutionContextImpl;
import org.eclipse.xpand2.output.Output;
import org.eclipse.xtend.expression.AnalysationIssue;

/**
 * This engine does the work for inlining xpand templates.
 * 
 * The work is done by a pipeline of steps that is set up in
 * {@link #setUp()}; further steps can be inserted relative to existing ones.
 */
@SuppressWarnings("rawtypes")
public class TemplateExpander extends OptimizingGenerator implements GlobalVarState {
	// Parameter name prefixes for local and iterator variables of loops.
	public static final String LOCAL_FOR_PREFIX = "localFor_";
	public static final String ITER_PREFIX = "iter_";

	// Prefix for template unique parameter name.
	public static final String APPENDER_TEMPLATE_PREFIX = "AppenderTemplate_";

	/**
	 * The builder gets this engine so that it can call back into expandElement and the engine
	 * state while it emits nodes.
	 */
	private final TemplateNodeBuilder elementExpander = new TemplateNodeBuilder(this);

	private final XpandExpander scopeRegistry;

	private LayoutContext<ISyntaxElement> elementStore;
	private InlinePolicy config;

	/** The values added to each global variable, by template and variable name. */
	private final Map<com.velmetia.obf.ast.Template, Map<String, List<Expressible>>> globalVarValues = new java.util.HashMap<com.velmetia.obf.ast.Template, Map<String, List<Expressible>>>();

	public TemplateExpander() {
		// The policy is set before any other field, so getConfig() never returns null once
		// construction has finished.
		setConfig(new InlinePolicy());

		// Scope Space
		scopeRegistry = new XpandExpander();

		// Built-in functions are registered once per engine, alongside whatever libraries the base
		// engine already holds.
		getSources().addAll(
				new FunctionRegistry().getRules());
	}

	/**
	 * Initializes the engine with a standard set of generation phases.
	 */
	@Override
	protected void buildChain() {
		// The base steps must exist first, because the BlockStart and Finalizer searches below and
		// insertAfter work on them.
		super.buildChain();

		// create specific starting state
		setIndex(new ExpansionState());

		// Index 0 makes the optimizer run ahead of every base step.
		insertOptimizerAt(0, new TemplateOptimizer(this));

		addOptimizer(new FlagResetVisitor(this));

		// Only the first BlockStart is used. If there is none, start stays null and is passed on
		// to the AssignmentInliner as null.
		AssignmentRemover start = null;
		for (ListIterator i = optimizerIterator(); i.hasNext();) {
			AssignmentStrategy step = (AssignmentStrategy) i.next();
			if (step instanceof AssignmentRemover) {
				start = (AssignmentRemover) step;
				break;
			}
		}

		// Only the first Finalizer is extended, and the resulting order is Finalizer,
		// AssignmentInliner, Trailer. Without a Finalizer, neither step is inserted.
		for (Iterator i = optimizerIterator(); i.hasNext();) {
			AssignmentStrategy step = (AssignmentStrategy) i.next();
			if (step instanceof BasicOptimizer) {
				BasicOptimizer finalizer = (BasicOptimizer) step;

				// trigger phase to synthesize assignment code
				AssignmentInliner inliner = new AssignmentInliner(start,
						finalizer);
				insertAfter(step, inliner);

				// trigger phase to synthesize template return
				Trailer last = new Trailer();
				insertAfter(inliner, last);
				break;
			}
		}
	}

	/**
	 * Expands the template definition identified by the path of the call site
	 * and reports issues using rep, using subMonitor for progress
	 * information. Returns the named outlets of the expansion.
	 */
	public List<com.velmetia.obf.ast.Template> expand(final com.velmetia.obf.ast.Template callSite, final ErrorReporter rep, SubMonitor subMonitor) {
		String templateFile = callSite.getTargetLanguage().getName();

		XpandExecutionContextImpl ctxMM = OawPlugin.getInstance().getCore().createExecutionContext(templateFile, null, rep);

		// A LinkedHashSet keeps the outlet names in map order with no duplicates.
		Set namespaces = new LinkedHashSet();

		try {
			Output output = ctxMM.getOutput();
			// The outlets field is read through the feature access module. Any value that is not a
			// Map leaves namespaces empty.
			Object outlets = Activator 
					.getDefault() 
					.getFeatureAccessModule() 
					.getClassHandler(output)
					.getField("outlets")
					.read(output);

			if (outlets instanceof Map) {
				namespaces.addAll(((Map) outlets)
						.keySet());
			}
		} catch (ClassNotFoundException x) {
			// The checked lookup failures are rethrown unchecked, so callers see no declared
			// exception.
			throw new RuntimeException(x);
		} catch (NoSuchFieldException x) {
			throw new RuntimeException(x);
		}

		// Break name into path and name
		String pattern = callSite.getName();
		if (pattern == null) {
			throw new ExpansionException("Internal Error: Template name is null!");
		}

		// The path is split at the last slash, so "a/b/Tmpl/gen" gives path "a/b/Tmpl" and name
		// "gen". Without a slash, null is returned instead of an empty list.
		int idx = pattern.lastIndexOf('/');
		if (idx == -1) {
			Object[] args = { callSite.getTargetLanguage().getName() };
			rep.report(MessageKeys.RESOURCE_NAME_INVALID, args);
			return null;
		}

		String path = pattern.substring(0, idx);
		String name = pattern.substring(idx + 1);

		XpandResource resource = ctxMM.findTemplate(
				QualifiedNames.toDoubleColons(path));
		ExtendedExecutionContext extContext = (ExtendedExecutionContext) ctxMM
				.cloneWithResource(resource);

		// The resource has to be a template.
		if (!(resource instanceof Template)) {
			String m = new StringBuilder("Unsupported resource ").append(
					resource).append(".").toString();
			throw new ExpansionException(m);
		}

		AbstractDefinition def = null;

		// The name must equal the definition name followed directly by its parameter string. The
		// first match wins.
		for (AbstractDefinition d: ((Template) resource)
				.getAllDefinitions()) {
			String dname = d.getName();
			String fqn = d.getParamString(true);

			if (name.equals(new StringBuilder(String.valueOf(dname)).append(
					fqn).toString())) {
				def = d;
				break;
			}
		}

		if (def == null) {
			throw new ExpansionException("Define statement not found.");
		}

		// Every add, including those made through addAll, reports the issue as an error or a
		// warning. An issue is reported even when the set already holds it.
		Set issues = new LinkedHashSet() {
			public boolean recordIssue(Object o) {
				AnalysationIssue i = (AnalysationIssue) o;
				if (i.isError()) {
					rep.report(TemplateMessage.OAW_ANALYSATION_ERROR,
							new Object[] { i });
				} else {
					rep.report(TemplateMessage.OAW_ANALYSATION_WARNING,
							new Object[] { i });
				}

				return super.add(o);
			}

			@Override
			public boolean add(Object o) {
				return recordIssue(o);
			}
		};

		ExpansionContext expansionContext = new ExpansionContext(rep,
				extContext, issues);

		// Visiting with no arguments collects the DefinitionInfo tree that the inlining decisions
		// rely on later.
		scopeRegistry.visitDefinition(def, expansionContext,
				Collections.emptyList(), null);
		DefinitionInfo info = expansionContext.getCurrentInfo();

		// Expand element
		TemplateContext ctx = new TemplateContext(extContext,
				(OawSingleLineStatement) callSite, info,
				expansionContext, issues, rep, subMonitor);
		ctx.getNamespaces().addAll(namespaces);

		expandElement(def, ctx, false, rep);

		List outlets = ctx.getOutlets();
		List<com.velmetia.obf.ast.Template> res = new ArrayList<>(outlets.size());
		// Outlets without a name are left out of the result.
		for (Iterator i = outlets.iterator(); i.hasNext();) {
			com.velmetia.obf.ast.Template instance = (com.velmetia.obf.ast.Template) i.next();

			String _name = instance.getName();
			if (_name == null) {
				continue;
			}
			res.add(instance);
		}
		
		return res;
	}

	/**
	 * Expands the provided element into the body statement of the context.
	 * Unless registerContext is set, an already expanded and unchanged
	 * statement of the element is reused.
	 */
	OawSingleLineStatement expandElement(ISyntaxElement element,
			TemplateContext ctx, boolean registerContext,
			ErrorReporter rep) {
		OawSingleLineStatement statement;
		statement = ctx.getBody();

		// Unless registerContext is set, an owned statement that needs no reload is returned as it
		// is, and the stored element is invalidated. Otherwise the element is bound to the current
		// body before expansion starts, so the binding holds even if expansion fails.
		if (!registerContext) {
		    OawSingleLineStatement old = getExpansionState().getElementOwners().get(element);
			if (old != null) {
				if (!shouldProcess(old, rep)) {
					((TreeCache<ISyntaxElement>) (Object) getElementStore()).removeElement(element);
					return old;
				}
			}

			getExpansionState().getElementOwners().put(element,
					statement);
		}

		String fileName = element.getFileName();
		// The timestamp goes on the root body, so a change to any file used within it marks the
		// whole expansion for reload.
		recordTimestamp(fileName, ctx.getRootBody(), rep);

		// A fresh sink replaces any earlier result of the statement.
		Reference scope = new Reference();
		statement.setLayout(scope);

		ctx.setCurrentStatement(scope);

		ctx.pushStatement(scope);
		try {
			if (element instanceof Definition) {
				elementExpander.emitDefinition((Definition) element, ctx,
						registerContext);
			} else {
				Object o = elementExpander.dispatch(element, ctx);
				// append object to target if compound object...
				if (o instanceof TreeNode) {
					TreeNode a = (TreeNode) o;

					TreeNode p = ctx.getCurrentStatement();
					if (p instanceof LoopNode) {
						p.appendChild(a);
					}
				}
			}
		} catch (ExpansionException ex) {
			// without a parent node in the tree the exception is passed on
			TreeNode current = ctx.peekStatement();
			// When a parent node exists, the error is reported and an EmptyResult stands in its
			// place, so expansion goes on. It is rethrown only when the statement stack is empty.
			if (current != null) {
				rep.report(MessageKeys.EXPANSION_ERROR, 
						new Object[] { ex.getMessage(), ex});

				// insert an empty tree node
				EmptyResult empty = new EmptyResult();
				current.addChild(empty);
			} else {			
				throw ex;
			}
		}
		ctx.popStatement();

		return statement;
	}

	/**
	 * Expands the cached result of the given element into the statement.
	 */
	public void expandDefinitionElement(LayoutNode<ISyntaxElement> key,
			OawSingleLineStatement statement, ErrorReporter rep) {
		TreeNode subTree = ((TreeCache<ISyntaxElement>) (Object) getElementStore())
				.getExpressionFor(key);

		// With no cached entry for the key, the statement is left unchanged.
		if (subTree != null) {
			Reference scope = new Reference();
			statement.setLayout(scope);

			// Create sub tree from cached master and add as child.
			TreeNode master = subTree.copy();
			scope.addChild(master);

			// The new statement is the only node expanded here.
			runOptimizers(statement, Collections.<com.velmetia.obf.ast.Template>singletonList(statement), rep,
					null);

			// Clear handler and string converter of a generics string
			// convention.
			if (master instanceof Variable) 
			{
				Variable expr = (Variable) master;
				if (expr.getConvention() 
					instanceof JavaGenericsStringConvention) 
				{
					// This clearing happens after expandNodes, so the expansion still sees the
					// handler and converter.
					expr.setKind((FeatureBinding) null);
					expr.setConvention(null);
				}
			}
		}
	}

	/**
	 * Register the files timestamp for change detection every time we expand
	 * this instance.
	 */
	public void recordTimestamp(String path, com.velmetia.obf.ast.Template callSite, 
			ErrorReporter rep) 
	{
		PluginResourceManager mgr = OawPlugin.getInstance().getCore()
				.getResourceManager();

		// Get timestamp for file.
		long stamp = mgr.getModificationStamp(path);
		// A stamp of -1 means the file was not located. It is reported and no timestamp is stored
		// for it.
		if (stamp == -1L) {
			rep.report(TemplateMessage.RESOURCE_NOT_FOUND, 
					new Object[] { path });
		} else {
			Long timestamp = stamp;
			callSite.getMetadata().put(path, timestamp);
		}
	}

	/**
	 * Release all references and clear the resource cache.
	 */
	@Override
	public void dispose() {
		// The base engine is released before the resource cache is cleared.
		super.dispose();

		PluginResourceManager mgr = OawPlugin.getInstance().getCore()
				.getResourceManager();
		mgr.incrementReloadGeneration();
	}

	/**
	 * Find out if a instance needs to be reloaded.
	 */
	public boolean shouldProcess(com.velmetia.obf.ast.Template n, ErrorReporter rep) {
		return checkDependencies(n, new HashSet(), rep);
	}

	private boolean checkDependencies(com.velmetia.obf.ast.Template n, Set<com.velmetia.obf.ast.Template> visited, ErrorReporter rep) {
		// The visited set stops cycles in the edge graph. A call site already seen counts as up to
		// date.
		if (visited.contains(n)) {
			return false;
		}
		visited.add(n);

		// The search is depth-first and stops at the first outdated call site it reaches.
		if (isOutdated(n, rep)) {
			return true;
		}

		// iterate over edges
		for (Iterator i = n.tagIterator(); i.hasNext();)
		{
			NamedItemSet parent = (NamedItemSet) i.next();

			// iterate over target instances
			for (Iterator iter = parent.iterateItems(); iter.hasNext();)
			{
				com.velmetia.obf.ast.Template instance = (com.velmetia.obf.ast.Template) iter.next();

				if (checkDependencies(instance, visited, rep)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isOutdated(com.velmetia.obf.ast.Template instance, ErrorReporter rep) {
		// A call site without a resource (its expanded body) counts as outdated without checking
		// any file.
		if (instance.getLayout() == null) {
			return true;
		}

		return checkFilesChanged(instance, rep);
	}

	private boolean checkFilesChanged(com.velmetia.obf.ast.Template instance, ErrorReporter rep) {
		// No timestamps means no change. Only the first changed file is reported.
		for (Iterator iter = instance.getMetadata()
				.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry t = (Map.Entry) iter.next();
			String url = (String) t.getKey();
			long timestamp = (Long) t.getValue();

			PluginResourceManager mgr = OawPlugin.getInstance().getCore().getResourceManager();
			if (mgr.isOutdated(url, timestamp)) {
				rep.report(TemplateMessage.RELOAD_REQUIRED, 
						new Object[] { instance });
				return true;
			}
		}
		return false;
	}

	public LayoutContext<ISyntaxElement> getElementStore() {
		// The store is looked up lazily and cached for the engine's lifetime.
		if (elementStore == null) {
			elementStore = (LayoutContext<ISyntaxElement>) ReversePlugin.getInstance()
					.getTemplateEngine();
		}

		return elementStore;
	}

	public void setConfig(InlinePolicy config) {
		this.config = config;
	}

	public InlinePolicy getConfig() {
		return config;
	}

	public XpandExpander getScopeRegistry() {
		return scopeRegistry;
	}

	public void addGlobalVarValue(com.velmetia.obf.ast.Template pass, String name, Expressible value) {
		Map<String, List<Expressible>> values = globalVarValues.get(pass);
		if (values == null) {
			values = new java.util.LinkedHashMap<String, List<Expressible>>();
			globalVarValues.put(pass, values);
		}
		List<Expressible> added = values.get(name);
		if (added == null) {
			added = new ArrayList<Expressible>();
			values.put(name, added);
		}
		added.add(value);
	}

	public ExpansionState getExpansionState() {
		return (ExpansionState) super.getIndex();
	}

	/**
	 * Removes the element owned by the given call site from the element
	 * store and returns whether it was removed.
	 */
	public Object unregisterNode(com.velmetia.obf.ast.Template n) {
		ISyntaxElement element = null;
		boolean removed;

		removed = false;

		// Owners are compared with equals, and only the first matching element is removed. The
		// result is a boxed Boolean and is false when nothing is owned.
		for (Iterator i = getExpansionState().getElementOwners().entrySet()
				.iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();

			if (((OawSingleLineStatement) entry.getValue()).equals(n)) {
				element = (ISyntaxElement) entry.getKey();
				TreeCache<ISyntaxElement> store = (TreeCache<ISyntaxElement>) (Object) getElementStore();
				removed = store.containsElement(element);
				if (removed) {
					store.removeElement(element);
				}
				break;
			}
		}

		return removed;
	}

	/**
	 * Flushes the element store if the given flag is set.
	 */
	public void flushIfRequested(com.velmetia.obf.ast.Template n, Object request) {
		// The request must be a Boolean. A null value or another type throws.
		if (((Boolean) request).booleanValue()) {
			getElementStore().flush();
		}
	}

	@Override
	public ReferenceIndex getIndex() {
		return getExpansionState();
	}
}
