/*
 * Translates a parsed Xpand template definition, and the Xtend expressions inside it, into a tree
 * of com.velmetia.ast nodes. Along the way it binds variables, feature calls and operation calls
 * to class, field and method handlers taken from the feature access module. The translation works
 * as a visitor: the visit entry points at the end forward to translate, visit or emit methods, and
 * those methods dispatch child elements recursively and return the node built for them. The
 * TemplateContext carries all shared state: the Xpand execution context used for static typing, a
 * statement stack, the current container statement, variable scopes, pending loops and the logger.
 * An EXPAND candidate or an extension is either inlined into the caller's tree or turned into a
 * separate entry body, which is registered as a call site on the caller and invoked through a
 * MacroInvocation.
 */
package com.velmetia.obf.expand;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.DeferStoreStatement;
import com.velmetia.codegen.oaw.extensions.QualifiedNames;
import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.visitor.TemplateVisitor;
import com.velmetia.codegen.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.binding.TypedClone;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.errors.ExpansionException;
import com.velmetia.ast.Composite;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Block2;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Plus;
import com.velmetia.obf.expression.CounterFunction;
import com.velmetia.ast.Loop;
import com.velmetia.ast.PathSeparator;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.PairNode;
import com.velmetia.obf.expression.EmptyResult;
import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.EnumLiteralValue;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.MoreEqualsOperator;
import com.velmetia.ast.MoreOperator;
import com.velmetia.ast.Binding;
import com.velmetia.ast.AbstractNode;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.LessEqualsCondition;
import com.velmetia.ast.LessCondition;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.Modulo;
import com.velmetia.ast.Multiply;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Not;
import com.velmetia.ast.Or;
import com.velmetia.ast.Reference;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.SeparatorNode;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.BooleanNode;
import com.velmetia.obf.ecore.EnumClassHandler;
import com.velmetia.messages.TemplateMessage;
import com.velmetia.layouttree.DefinitionNode;
import com.velmetia.layout.LayoutNode;
import com.velmetia.layout.LayoutContext;
import com.velmetia.adapters.ReverseProviderBase;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reporting.ErrorStatus;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.messages.StatusMessage;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.jw.TypeSystemPlugin;
import java.util.AbstractMap.SimpleEntry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Advice;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ErrorStatement;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.ExpressionStatement;
import org.eclipse.internal.xpand2.ast.FileStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xpand2.type.IteratorType;
import org.eclipse.internal.xtend.expression.ast.BooleanLiteral;
import org.eclipse.internal.xtend.expression.ast.BooleanOperation;
import org.eclipse.internal.xtend.expression.ast.Case;
import org.eclipse.internal.xtend.expression.ast.Cast;
import org.eclipse.internal.xtend.expression.ast.ChainExpression;
import org.eclipse.internal.xtend.expression.ast.CollectionExpression;
import org.eclipse.internal.xtend.expression.ast.ConstructorCallExpression;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.GlobalVarExpression;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.internal.xtend.expression.ast.IfExpression;
import org.eclipse.internal.xtend.expression.ast.IntegerLiteral;
import org.eclipse.internal.xtend.expression.ast.LetExpression;
import org.eclipse.internal.xtend.expression.ast.ListLiteral;
import org.eclipse.internal.xtend.expression.ast.NullLiteral;
import org.eclipse.internal.xtend.expression.ast.OperationCall;
import org.eclipse.internal.xtend.expression.ast.RealLiteral;
import org.eclipse.internal.xtend.expression.ast.StringLiteral;
import org.eclipse.internal.xtend.expression.ast.SwitchExpression;
import org.eclipse.internal.xtend.expression.ast.SyntaxElement;
import org.eclipse.internal.xtend.expression.ast.TypeSelectExpression;
import org.eclipse.internal.xtend.expression.parser.ExpressionFactory;
import org.eclipse.internal.xtend.type.baseimpl.types.StringTypeImpl;
import org.eclipse.internal.xtend.type.baseimpl.types.VoidType;
import org.eclipse.internal.xtend.xtend.ast.ExpressionExtensionStatement;
import org.eclipse.internal.xtend.xtend.ast.Extension;
import org.eclipse.internal.xtend.xtend.ast.ExtensionFile;
import org.eclipse.internal.xtend.xtend.ast.JavaExtensionStatement;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xpand2.output.OutputImpl;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.ExecutionContextImpl;
import org.eclipse.xtend.expression.Variable;
import org.eclipse.xtend.typesystem.Operation;
import org.eclipse.xtend.typesystem.ParameterizedType;
import org.eclipse.xtend.typesystem.Property;
import org.eclipse.xtend.typesystem.StaticProperty;
import org.eclipse.xtend.typesystem.Type;

/**
 * Each instance is tied to one TemplateExpander, which supplies the layout context, configuration,
 * expansion state and the expandElement callback. The feature access module, the Utility expand
 * handler and the alias method set are looked up lazily and then kept, so one instance serves many
 * dispatches.
 */
public class TemplateNodeBuilder extends TemplateVisitor<TemplateContext> {

	/**
	 * Xtend operator name that translateOperationCall maps to an EqualsOperator; "!=" is built
	 * from the same operator placed under a Not.
	 */
	public static final String OP_EQUALS = "==";
	public static final String ALTERNATIVE_STYLE_SUFFIX = "_AlternativeStylesForTemplate_";

	/**
	 * Plugin preferences. emitFile reads the IgnoreWhitespacesSurroundTemplate flag from them to
	 * decide whether a file body gets whitespace markers.
	 */
	private final ReversePreferences settings;

	private final TemplateExpander generator;

	/**
	 * Creates the Identifiers for the expressions the builder synthesizes itself: isInstance
	 * guards, casts, list get calls, and the implicit "this" or loop counter references.
	 */
	private final ExpressionFactory expressionFactory;

	/**
	 * Filled on first use by getFeatureAccess from the Activator; emitExtensionBody takes its
	 * module from the context instead.
	 */
	private FeatureAccessModule featureAccess;

	/**
	 * Handler of the Utility expand method with the parameters String, Object, List and
	 * WhitespacePreservingOutput, resolved once. translateOperationCall compares a call's bound
	 * handler with it by identity to detect a runtime expand that can be inlined.
	 */
	private MethodHandler expandMethodHandler;

	/**
	 * Name of the Xtend operation that chainCondition calls on a type literal to build each guard
	 * of an EXPAND dispatch.
	 */
	private static final String IS_INSTANCE_METHOD = "isInstance";

	/**
	 * Alias methods of all reverse providers, collected once by collectExpandMethods. A Java
	 * extension call bound to one of them gets an extra id argument.
	 */
	private Set<MethodHandler> expandMethodCache;

	private final boolean inlineEnabled = true;

	/**
	 * Used only for trimUntilNewline, which cuts each TEXT statement before it becomes a TextNode.
	 */
	private final OutputImpl trimmer = new OutputImpl();

	@SuppressWarnings("unused")
	private final boolean foldEnabled = true;

	/**
	 * The expander is kept for its element store, configuration, expansion state and body
	 * expansion. The preferences object is taken from the ReversePlugin singleton at construction.
	 */
	public TemplateNodeBuilder(final TemplateExpander _generator) {
		super();
		this.generator = _generator;
		this.settings = ReversePlugin.getInstance().getPreferences();
		this.expressionFactory = new ExpressionFactory();
	}

	/**
	 * The layout context belongs to the expander and is fetched from it on every call rather than
	 * cached here.
	 */
	private LayoutContext<ISyntaxElement> getOutputBuilder() {
		return generator.getElementStore();
	}

	/**
	 * The module comes from the Activator on the first call and is kept afterwards.
	 */
	private FeatureAccessModule getFeatureAccess() {
		if (featureAccess == null) {
			featureAccess = Activator.getDefault().getFeatureAccessModule();
		}
		return featureAccess;
	}

	/**
	 * Wraps every visit, nested ones included. The element is registered with the layout context
	 * as not dirty before its own method runs, and clearAll is called on the context once that
	 * method returns, before the result goes back to the caller.
	 */
	@Override
	public Object dispatch(final ISyntaxElement element, final TemplateContext p) {
		getOutputBuilder().setDirty(element, false);
		final Object result = super.dispatch(element, p);
		getOutputBuilder().clearAll();
		return result;
	}

	/**
	 * Advice cannot be translated; visiting one always ends with UnsupportedOperationException.
	 */
	public Object unsupportedAdvice(final Advice advice, final TemplateContext ctx) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A definition reached through normal dispatch is emitted with inlined false.
	 */
	public Object visitDefinitionNode(final Definition definition, final TemplateContext p) {
		return emitDefinition(definition, p, false);
	}

	/**
	 * Fills the context's root body from a definition: it names the body, declares its parameters,
	 * then translates the definition's statements into it. The Xpand execution context is replaced
	 * by one bound to the definition's resource that holds "this" and each parameter as typed
	 * variables; the caller's context is put back afterwards. The inlined flag is recorded on the
	 * layout's DefinitionNode and decides whether the definition is marked dirty.
	 */
	Object emitDefinition(final AbstractDefinition definition, final TemplateContext ctx, final boolean inlined) {
		// Only a definition that gets its own body is marked dirty; an inlined one is not.
		getOutputBuilder().setDirty(definition, !inlined);
		final LayoutNode<ISyntaxElement> key = getOutputBuilder().getRootNode();
		// The expander must have made a DefinitionNode the layout root before calling here; any
		// other root stops translation with IllegalStateException.
		if (!(key instanceof DefinitionNode)) {
			throw new IllegalStateException();
		}
		((DefinitionNode) key).setInlined(inlined);

		// The body name joins the qualified name, converted by QualifiedNames.toSlashes, with the
		// definition's parameter string.
		final String name = QualifiedNames.toSlashes(definition.getQualifiedName()) + definition.getParamString(true);

		final OawSingleLineStatement body = ctx.getBody();
		body.setName(name);
		final SubMonitor monitor = ctx.getMonitor();
		monitor.subTask(String.format("Loading template '%s'.", body.getDisplayName()));
		monitor.worked(1);

		// Saved so the caller's execution context can be restored once the body is translated; the
		// clones below only layer variables on top of it.
		final XpandExecutionContext oldCtx = ctx.getExecutionContext();

		ctx.setExecutionContext((XpandExecutionContext) oldCtx.cloneWithResource(definition.getOwner()));

		final com.velmetia.ast.Variable thisNode = new com.velmetia.ast.Variable();
		thisNode.setName("this");
		// An unknown type is reported and replaced by the Object type, so the variable added to
		// the execution context still carries a type.
		final Type thisType = resolveTypeIdentifier(thisNode, definition.getType(), null, ctx);
		final Variable thisVar = new Variable("this", thisType);
		ctx.setExecutionContext((XpandExecutionContext) ctx.getExecutionContext().cloneWithVariable(thisVar));
		// The body's parameter order is "this" first, then the declared parameters in order.
		// emitExpandBody and the inlined dispatch in visitExpand pass their actual parameters in
		// this same order.
		body.addParameter(thisNode);
		for (final DeclaredParameter param : definition.getParams()) {
			final com.velmetia.ast.Variable node = new com.velmetia.ast.Variable();
			final String pName = param.getName().toString();
			node.setName(pName);
			final Type pType = resolveTypeIdentifier(node, param.getType(), null, ctx);
			final Variable dVar = new Variable(pName, pType);
			ctx.setExecutionContext((XpandExecutionContext) ctx.getExecutionContext().cloneWithVariable(dVar));
			body.addParameter(node);
		}

		// The configuration sees the body after its name and parameters are set and before any
		// statement is translated into it.
		generator.getConfig().initializeNode(ctx.getTemplate(), body);
		dispatchAll(definition, definition.getBody(), ctx);
		ctx.setExecutionContext(oldCtx);
		getOutputBuilder().clearAll();
		return null;
	}

	private TreeNode createFeatureCall(final String opName, final String varName, final AbstractDefinition definition,
			final TemplateContext ctx) {
		final Identifier opId = expressionFactory.createIdentifier(opName);
		final FeatureCall opCall = new FeatureCall(opId, null);
		opId.setLine(definition.getLine());
		opCall.setLine(definition.getLine());
		return chainCondition(null, varName, opCall, definition.getLine(), ctx);
	}

	/**
	 * The identifier's text is the type name; the identifier itself is passed on only to supply
	 * the line number of an error.
	 */
	private Type resolveTypeIdentifier(final com.velmetia.ast.Variable node, final Identifier identifier,
			final ClassHandler classHandler, final TemplateContext ctx) {
		return resolveTypeName(node, identifier.toString(), classHandler, identifier, ctx);
	}

	/**
	 * Looks the type name up in the context's execution context. An unknown name is attached to
	 * the node as an error annotation, also reported to the logger, and answered with the Object
	 * type while the node stays unbound. A known type is bound to the node through
	 * bindClassHandler and returned.
	 */
	private Type resolveTypeName(final com.velmetia.ast.Variable node, final String typeName, final ClassHandler classHandler,
			final SyntaxElement target, final TemplateContext ctx) {
		final Type type = ctx.getExecutionContext().getTypeForName(typeName);
		if (type == null) {
			final ErrorStatus status = new ErrorStatus(TemplateMessage.TL_TYPE_NOT_FOUND, new Object[] {
					ctx.getFileName(), target.getLine(), typeName });
			node.addAnnotation(new StatusMessage(status));
			// also write to the logger to have clear error messages
			ctx.getLogger().report(status);
			return ctx.getExecutionContext().getObjectType();
		}
		bindClassHandler(node, type, classHandler, ctx);
		return type;
	}

	/**
	 * Gives the node a TypedClone binding that holds the type's class handler and the type, with
	 * classHandler as the extra handler, and stores that binding in the context's clone map under
	 * the node's cache. A null type, or a type without a class handler, only annotates the node
	 * and reports the error; the node keeps whatever binding it had.
	 */
	private void bindClassHandler(final com.velmetia.ast.Variable node, final Type type, final ClassHandler classHandler,
			final TemplateContext ctx) {
		try {
			// A null type takes the same reporting path as a type whose class handler cannot be
			// found.
			if (type == null) {
				throw new ClassNotFoundException();
			}
			final ClassHandler typeHandler = getFeatureAccess().getClassHandlerForType(type);
			final TypedClone binding = new TypedClone(node, typeHandler, type);
			binding.setExtraClassHandler(classHandler);
			node.setKind(binding);
			// A receiver that is an already bound Variable supplies the extra handler in place of
			// classHandler.
			if (node.getReceiver() instanceof com.velmetia.ast.Variable) {
				final com.velmetia.ast.Variable target = (com.velmetia.ast.Variable) node.getReceiver();
				final FeatureBinding targetBinding = target.getKind();
				if (targetBinding != null) {
					binding.setExtraClassHandler(targetBinding.getClassHandler());
				}
			}
			// resolveFeatureAccess later looks this map up by a variable reference's cache and
			// gives the reference a copy of the binding. A name bound once here therefore types
			// later references that have the same cache.
			ctx.getClones().put(node.getCache(), binding);
		} catch (final ClassNotFoundException e) {
			// No syntax element is at hand here, so the message gets "??" where other messages put
			// a line number.
			final ErrorStatus status = new ErrorStatus(TemplateMessage.TL_CLASSHANDLER_NOT_FOUND, new Object[] {
					ctx.getFileName(), "??", type });
			node.addAnnotation(new StatusMessage(status));
			// also write to the logger to have clear error messages
			ctx.getLogger().report(status);
		}
	}

	/**
	 * Every translated child must be a TreeNode; anything else fails with ClassCastException.
	 * When the current statement is a container, the children are also appended to it.
	 */
	@Override
	protected List<? extends Object> dispatchAll(final ISyntaxElement parentStatement,
			final ISyntaxElement[] statements, final TemplateContext ctx) {
		final List<? extends Object> nodes = super.dispatchAll(parentStatement, statements, ctx);
		final List<TreeNode> bnodes = new ArrayList<TreeNode>();
		for (final Object obj : nodes) {
			if (!(obj instanceof TreeNode)) {
				throw new ClassCastException("TreeNode required but got a " + obj);
			}
			bnodes.add((TreeNode) obj);
		}

		// The returned list is the same in both cases. Callers that make a block the current
		// statement before dispatching, such as buildConditional and buildElseChain, ignore the
		// list and rely on this append to attach the children.
		final TreeNode cs = ctx.getCurrentStatement();
		if (cs instanceof LoopNode) {
			final LoopNode sn = (LoopNode) cs;

			for (final TreeNode node : bnodes) {
				sn.appendChild(node);
			}
			return bnodes;
		}
		return bnodes;
	}

	/**
	 * Translates an EXPAND statement into a call of each candidate definition. The candidates were
	 * resolved beforehand and stored in the template's reference map under this statement; a
	 * statement missing from that map is an error. Each candidate becomes an OutletBinding, and
	 * recursive references are filtered first. emitExpandBody then builds each candidate's call,
	 * and the candidate count decides the shape of the result.
	 */
	public TreeNode visitExpand(final ExpandStatement stmt, final TemplateContext ctx) {
		final DefinitionInfo.CallReference reference = ctx.getTemplate()
				.getReferenceMap().get(stmt);
		if (reference == null) {
			throw new ExpansionException(String.format("Error in template '%s:%s': Unknown expand statement '%s'.", ctx
					.getFileName(), Integer.valueOf(stmt.getLine()), stmt));
		}

		// Gathers the non-null class handler of every candidate, in insertion order, through
		// createEdge. emitExpandBody copies these handlers onto each separate body, and a later
		// recursive visit reads them back from the root body's class handlers.
		final Set<ClassHandler> set = new LinkedHashSet<ClassHandler>();
		final List<DefinitionInfo> definitions = reference.getReferences();
		final List<OutletBinding> edges = new ArrayList<OutletBinding>(definitions.size());

		if (reference.isRecursive()) {
			final OawSingleLineStatement currentBodyStatement = ctx.getRootBody();
			final ClassHandler currentBodyHandler = currentBodyStatement.getClassHandler();
			final Set<ClassHandler> currentBodyHandlers = currentBodyStatement.getClassHandlers();

			// Add only "matching" templates
			boolean restrictBackCall = false;
			// A candidate is dropped when a handler recorded on the current body covers it but
			// does not cover the body's own handler. Example: body handler Circle, recorded
			// handlers Shape and Square. Candidate Square is dropped, because Square covers Square
			// but not Circle. Circle and Shape are kept, because every recorded handler that
			// covers them also covers Circle. A candidate with no handler is always kept.
			for (final DefinitionInfo info : definitions) {
				final ClassHandler currentHandler = info.getHandler();
				if (currentBodyHandler != null && currentBodyHandler.equals(currentHandler)) {
					// direct call back to the current body handler
					restrictBackCall = true;
				}
				boolean addStatement = true;
				for (final ClassHandler ref : currentBodyHandlers) {
					if ((currentHandler != null) && ref.isAssignableFrom(currentHandler)
							&& ((currentBodyHandler == null) || (!ref
									.isAssignableFrom(currentBodyHandler)))) {
						addStatement = false;
						break;
					}
				}
				if (addStatement) {
					edges.add(createEdge(info, reference, set));
				}
			}
			// When some candidate matches the body's own handler, the other candidates whose
			// handler is a strict supertype of it are removed, so the call goes back to the exact
			// handler. Example: candidates Circle, Shape and Square under body handler Circle keep
			// Circle and Square. Nothing is removed when only one edge is left.
			if (restrictBackCall && (edges.size() > 1)) {
				final Set<OutletBinding> toRemove = new HashSet<OutletBinding>();
				for (final OutletBinding edge : edges) {
					final ClassHandler currentHandler = edge.getTemplate().getHandler();
					// remove the references that point back to the current
					// class handler
					if (((currentHandler == null) || !currentHandler.equals(currentBodyHandler))
							&& (currentHandler != null) && currentHandler.isAssignableFrom(currentBodyHandler)) {
						toRemove.add(edge);
					}
				}
				edges.removeAll(toRemove);
			}
		} else {
			for (final DefinitionInfo info : definitions) {
				edges.add(createEdge(info, reference, set));
			}
		}

		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		final Set issues = ctx.getAnalysisIssues();
		Type typeConstraint = null;
		final Expression targetExpression = stmt.getTarget();
		// For FOREACH the constraint is the element type. A collection-typed target gives its
		// inner type when parameterized and Object otherwise, so List[Circle] gives Circle. A
		// non-collection target keeps its own type.
		if (stmt.isForeach()) {
			typeConstraint = targetExpression.analyze(eCtx, issues);
			if (eCtx.getCollectionType(eCtx.getObjectType()).isAssignableFrom(typeConstraint)) {
				if (typeConstraint instanceof ParameterizedType) {
					typeConstraint = ((ParameterizedType) typeConstraint).getInnerType();
				} else {
					typeConstraint = eCtx.getObjectType();
				}
			}
		} else if (targetExpression != null) {
			typeConstraint = targetExpression.analyze(eCtx, issues);
		} else {
			// Variables in the execution context hold their static Type as their value
			// (emitDefinition adds "this" this way), so this reads the type of the implicit
			// target.
			typeConstraint = (Type) eCtx.getVariable("this").getValue();
		}

		TreeNode argument;
		if (targetExpression != null) {
			// The explicit target is translated with a null entry pushed on the statement stack,
			// as most nested expressions in this class are.
			ctx.pushStatement(null);
			argument = (TreeNode) dispatch(targetExpression, ctx);
			ctx.popStatement();
		} else {
			// Without a target the receiver is "this". Inside an inlined body the scope binds
			// "this" to the caller's node, which is reused. Otherwise a new "this" Variable is
			// typed from the containing definition's target type; with no containing definition it
			// stays unbound after a warning.
			final TemplateContext.ExpressionBinding thisBinding = ctx.findVariable("this");
			if (thisBinding == null) {
				final com.velmetia.ast.Variable thisNode = new com.velmetia.ast.Variable();
				thisNode.setName("this");
				final AbstractDefinition template = stmt.getContainingDefinition();
				if (template == null) {
					final String className = ctx.getBody().getDisplayName();
					ctx.getLogger().warn(TemplateMessage.CONTAINING_DEFINITION_IS_NULL, new Object[] { stmt, className });
				} else {
					resolveTypeName(thisNode, template.getTargetType(), null, stmt, ctx);
				}
				argument = thisNode;
			} else {
				// The normalized definition of the scope binding is the node the caller supplied
				// for "this".
				argument = (TreeNode) thisBinding.getNormalizedDefinition();
			}
		}

		// Dispatch on the number of candidate definitions. None yields an EmptyResult. One is
		// emitted directly, with no type test. More than one is wrapped in an if/else-if chain of
		// isInstance guards (a FOREACH's, not inlined, in loops: see below).
		switch (edges.size()) {
			// With no candidate, nothing is emitted.
			case 0: {
				return new EmptyResult();
			}
			case 1: {
				final OutletBinding edge = edges.get(0);
				emitExpandBody(stmt, argument, typeConstraint, edge, set, false, ctx);
				// The EXPAND's layout node leads to its one candidate's loop (several candidates: to
				// the dispatch of their loops, below).
				if (stmt.isForeach()) {
					final TreeNode node = edge.getStatement();
					getOutputBuilder().setSourceNode(node instanceof Binding ? ((Binding) node).getSecond() : node);
				}
				// The execution context captured before the candidate was emitted is put back
				// before returning.
				ctx.setExecutionContext(eCtx);
				return edge.getStatement();
			}
			default: {
				// The configuration decides whether the candidates share one dispatch body
				// (inlined) or are dispatched in place, inside the caller.
				final boolean inlined = generator.getConfig().shouldExpandGroup(reference, edges, ctx);
				TreeNode statement = null;

				TemplateContext templateContext;
				TreeNode signobject;
				// An inlined dispatch gets its own entry body, named from "<candidate
				// count>_AlternativeStylesForTemplate_" plus the template name; 3 candidates give
				// "3_AlternativeStylesForTemplate_". The caller reaches it through a MacroInvocation,
				// and the guard chain lives inside it. Its parameters are "this" followed by the
				// first candidate's declared parameters, so all candidates are taken to share that
				// list.
				if (inlined) {
					// The dispatch body is a new entry context on the same template. It is flagged
					// recursive and receives both the candidates' calls and the guard chain.
					templateContext = ctx.enterEntry(ctx.getExecutionContext(), ctx.getTemplate());
					final OawSingleLineStatement altContext = templateContext.getRootBody();
					altContext.setRecursive(true);

					final String templateName = stmt.getDefinition().toString();
					final String methodName = edges.size() + ALTERNATIVE_STYLE_SUFFIX;
					// The registry names the local from the candidate-count prefix and the
					// template name. That name is given to the body and reused below for its call
					// site.
					final com.velmetia.ast.Variable ref = getRegistry().createNamedLocal(methodName, templateName);
					altContext.setName(ref.getName());

					final com.velmetia.ast.Variable thisNode = new com.velmetia.ast.Variable();
					thisNode.setName("this");
					// "this" is bound to the dispatch's type constraint, which for FOREACH is the
					// element type.
					bindClassHandler(thisNode, typeConstraint, null, templateContext);
					altContext.addParameter(thisNode);
					for (final DeclaredParameter param : edges.get(0).getTemplate().getDefinition().getParams()) {
						final com.velmetia.ast.Variable node = new com.velmetia.ast.Variable();
						final String pName = param.getName().toString();
						node.setName(pName);
						final Type pType = resolveTypeIdentifier(node, param.getType(), null, templateContext);
						final Variable dVar = new Variable(pName, pType);
						templateContext.setExecutionContext((XpandExecutionContext) templateContext
								.getExecutionContext().cloneWithVariable(dVar));
						altContext.addParameter(node);
					}

					// The call site names the dispatch body. It is registered on the caller's body
					// only after the guard chain is in place, near the end of this case.
					final NamedItemSet callSite = new NamedItemSet();
					callSite.setName(ref.getName());
					callSite.addItem(altContext);

					final MacroInvocation applyNode = new MacroInvocation();
					applyNode.setExpansion(altContext);
					applyNode.setCallee(callSite);
					applyNode.setDeclaration(ref);

					// The MacroInvocation becomes the current statement of the dispatch body's
					// context.
					templateContext.setCurrentStatement(applyNode);

					// TreeNode order must match the body's parameter order: the target first, then
					// the statement's parameter values. Duplicates keep each node under a single
					// parent.
					applyNode.addActualParameter((Expressible) argument);
					applyNode.addChild(argument);
					for (final SimpleEntry<TreeNode, Type> element : collectParameterValues(stmt, ctx)) {
						final TreeNode arg = element.getKey().copy();
						applyNode.addActualParameter((Expressible) arg);
						applyNode.addChild(arg);
					}
					// Inside the dispatch body the candidates receive the body's own "this"
					// parameter, not the caller's argument node.
					signobject = thisNode;

					statement = applyNode;
				} else {
					templateContext = ctx;
					signobject = argument;
				}

				// unwrapNode hands each candidate its own copy of the receiver, with a copied
				// binding, so one candidate's rebinding does not reach the others.
				for (final OutletBinding edge : edges) {
					emitExpandBody(stmt, unwrapNode(signobject), typeConstraint, edge, set, inlined, templateContext);
				}

				// Sorting must follow emitExpandBody, which sets the outlet whose priority is read
				// here. An inlined dispatch sorts ascending and an in-place dispatch descending,
				// so priorities 1, 3 and 2 give 1, 2, 3 or 3, 2, 1. This order becomes the order
				// of the guards, so the first edge is tested first.
				Collections.sort(edges, new Comparator() {

					public int compareEdges(final OutletBinding e1, final OutletBinding e2) {
						final int p1 = e1.getOutlet().getPriority();
						final int p2 = e2.getOutlet().getPriority();
						if (inlined) {
							return p1 - p2;
						}
						return p2 - p1;
					}

					@Override
					public int compare(final Object e1, final Object e2) {
						return compareEdges((OutletBinding) e1, (OutletBinding) e2);
					}
				});

				// A FOREACH dispatch tests each element, not the list: each candidate's loop holds
				// the candidate's guard on its counter, and the loops follow one another in the
				// order of precedence. A candidate that writes nothing (its loop's body holds only
				// the closing node) is left out.
				if (!inlined && stmt.isForeach()) {
					final Block2 loops = new Block2();
					for (final OutletBinding edge : edges) {
						final TreeNode node = edge.getStatement();
						// A candidate's statement is its Loop, or a Binding whose second part is
						// that loop when the candidate was inlined.
						final Loop loop = (Loop) (node instanceof Binding ? ((Binding) node).getSecond() : node);
						final List<TreeNode> body = new ArrayList<TreeNode>();
						// Snapshot of the loop body's children, taken before they are moved into
						// the guarded branch.
						for (final Iterator i = loop.getInfo().childIterator(); i.hasNext();)
							body.add((TreeNode) i.next());
						if (body.size() < 2)
							continue;
						final String element = loop.getHead().getName();
						// The counter is visible only while the guard is built. A transparent
						// scope maps it to the loop head, and the execution context gets it typed
						// with the element type and switched to the candidate's file, so the
						// guard's type names resolve there. The scope is popped right after; the
						// context stays until all loops are done.
						ctx.pushTransparentScope().define(element, null, loop.getHead(), typeConstraint);
						ctx.setExecutionContext((XpandExecutionContext) eCtx.cloneWithVariable(new Variable(element, typeConstraint))
								.cloneWithResource(edge.getTemplate().getDefinition().getOwner()));
						// fromXtend is false and element is the counter name, so the target check
						// tests each element rather than the list.
						final TreeNode condition = createArgumentCall(stmt, edge.getTemplate(), edge.getTemplate().getDefinition(),
								false, element, ctx);
						ctx.popScope();
						final TermWrapper paramNode = new TermWrapper();
						paramNode.setOperand((Expressible) condition);
						paramNode.addChild(condition);
						final Block2 branch = new Block2();
						for (final TreeNode child : body)
							if (!(child instanceof DefaultNode)) {
								// Children move into the new branch, and their link to a previous
								// sibling in the old body is cleared. The old closing DefaultNode
								// is skipped because a new one is appended after the if.
								child.setPreviousSibling(null);
								branch.appendChild(child);
							}
						final com.velmetia.ast.IfStatement test = new com.velmetia.ast.IfStatement();
						test.appendChild(paramNode);
						test.setTerm(paramNode);
						test.appendChild(branch);
						test.setCondition(branch);
						// The old body block is replaced by one that holds the guarded if and a
						// fresh closing node. bindToLoop then marks the guard's counter
						// expressions as belonging to this loop.
						loop.removeChild(loop.getInfo());
						final Block2 block = new Block2();
						loop.addChild(block);
						loop.setInfo(block);
						block.appendChild(test);
						block.appendChild(new DefaultNode());
						bindToLoop(loop, loop);
						// The candidate's statement is appended, so an inlined candidate keeps its
						// Binding around the loop.
						loops.appendChild(node);
					}
					// The context switched for the guards is put back, and the block of loops
					// becomes both the layout source and the result.
					ctx.setExecutionContext(eCtx);
					getOutputBuilder().setSourceNode(loops);
					return loops;
				}

				// For a non-FOREACH dispatch, or an inlined one, the candidates form one
				// if/else-if chain. Without inlining the chain itself is the result. With inlining
				// the result is the MacroInvocation, and the chain becomes the dispatch body's
				// layout.
				final com.velmetia.ast.IfStatement outerCond = new com.velmetia.ast.IfStatement();
				outerCond.setElseIfAllowed(true);
				if (statement == null) {
					statement = outerCond;
				}

				// Each guard is built with the execution context switched to its candidate's file
				// and restored afterwards, so each candidate's type names resolve where it was
				// declared.
				for (final OutletBinding edge : edges) {
					final XpandExecutionContext savedExecutionContext = templateContext.getExecutionContext();
					final XpandResource file = edge.getTemplate().getDefinition().getOwner();
					templateContext.setExecutionContext((XpandExecutionContext) templateContext.getExecutionContext()
							.cloneWithResource(file));
					final AbstractDefinition definition2;
					// An inlined guard tests the dispatch body's parameters, which were declared
					// from the first candidate, so that definition supplies the parameter names
					// for every candidate's guard.
					if (inlined) {
						definition2 = edges.get(0).getTemplate().getDefinition();
					} else {
						definition2 = edge.getTemplate().getDefinition();
					}
					// The candidate's statement, built by emitExpandBody, becomes the branch body.
					final TreeNode node = edge.getStatement();
					final TreeNode condition = createArgumentCall(stmt, edge.getTemplate(), definition2, inlined, null,
							templateContext);
					templateContext.setExecutionContext(savedExecutionContext);
					final TermWrapper paramNode = new TermWrapper();

					paramNode.setOperand((Expressible) condition);
					paramNode.addChild(condition);
					final Block2 statementNode = new Block2();
					statementNode.addChild(node);
					// The first edge gives the if's condition and body. Each later edge is added
					// as a PairNode else-if, with its guard as second part and its block as first.
					if (outerCond.getCondition() == null) {
						outerCond.setTerm(paramNode);
						outerCond.addChild(paramNode);
						outerCond.setCondition(statementNode);
						outerCond.addChild(statementNode);
						continue;
					}
					final PairNode newCond = new PairNode();
					newCond.setSecond(paramNode);
					newCond.addChild(paramNode);
					newCond.setFirst(statementNode);
					newCond.addChild(statementNode);
					outerCond.addElseIfStatement(newCond);
					outerCond.addChild(newCond);
				}

				// createArgumentCall yields null only for a candidate without parameters when the
				// statement has no target; a chain that starts with such a guard is rejected.
				if (outerCond.getTerm().getOperand() == null) {
					throw new ExpansionException(
							"IfStatement without expression (trying to call '"
									+ stmt.getDefinition().toString() + "').");
				}

				ctx.setExecutionContext(eCtx);

				// The chain is hung under a Reference that becomes the dispatch body's layout, and
				// the body's call site is registered on the caller's body.
				if (inlined) {
					final OawSingleLineStatement altContext = templateContext.getRootBody();
					final Reference sink = new Reference();
					sink.addChild(outerCond);
					altContext.setLayout(sink);

					// The MacroInvocation built above carries the call site.
					final NamedItemSet callSite = ((MacroInvocation) statement).getCallee();
					ctx.getBody().addTag(callSite);
				}
				// A FOREACH dispatch that reaches this point is an inlined one, and its
				// MacroInvocation becomes the layout source.
				if (stmt.isForeach())
					getOutputBuilder().setSourceNode(statement);
				return statement;
			}
		}
	}

	/**
	 * Each edge starts without outlet or statement; emitExpandBody fills in both. The shared set
	 * records the handler so that every separate body learns the handlers of all candidates.
	 */
	private OutletBinding createEdge(final DefinitionInfo definition, final DefinitionInfo.CallReference reference,
			final Set<ClassHandler> inlineContextHandlers) {
		final ClassHandler handler = definition.getHandler();
		final OutletBinding edge = new OutletBinding(definition, reference);
		if (handler != null) {
			inlineContextHandlers.add(handler);
		}
		return edge;
	}

	/**
	 * Builds the guard that selects one candidate definition. It makes one
	 * "Type.isInstance(value)" check per parameter of info's definition, then one for the target,
	 * all joined with &&. With fromXtend the values are the parameter names of template plus
	 * "this", so the checks test the alternative-styles body's own parameters. Otherwise they are
	 * the expand statement's arguments and target, the target given as element where that is not
	 * null (a FOREACH's loop counter). Both sources must supply at least as many
	 * parameters as info's definition, or the indexing fails. Returns null only when there are no
	 * parameters and no target.
	 */
	private TreeNode createArgumentCall(final ExpandStatement stmt, final DefinitionInfo info,
			final AbstractDefinition template, final boolean fromXtend, final String element, final TemplateContext ctx) {
		int count = 0;
		TreeNode argument = null;
		final DeclaredParameter[] oParameters = template.getParams();
		final AbstractDefinition target = info.getDefinition();
		for (final DeclaredParameter targetParam : target.getParams()) {
			final Identifier paramType = targetParam.getType();
			Expression expression;
			if (fromXtend) {
				// Under fromXtend the i-th check names the i-th parameter of template, so with
				// template parameters p and q the second check tests q.
				expression = new FeatureCall(oParameters[count].getName(), null);
				expression.setLine(target.getLine());
			} else {
				expression = stmt.getParameters()[count];
			}
			// Example: a candidate foo(String s) FOR Circle called as EXPAND foo(x) FOR y gives
			// String.isInstance(x) && Circle.isInstance(y).
			argument = chainCondition(argument, paramType.toString(), expression, stmt.getLine(), ctx);
			count++;
		}
		Expression targetExpression;
		// An explicit counter or "this" stands for the target as a bare FeatureCall stamped with
		// the statement's line.
		if (fromXtend || element != null) {
			final Identifier identifier = expressionFactory.createIdentifier(fromXtend ? "this" : element);
			targetExpression = new FeatureCall(identifier, null);
			identifier.setLine(stmt.getLine());
			targetExpression.setLine(stmt.getLine());
		} else {
			targetExpression = stmt.getTarget();
		}
		if (targetExpression != null) {
			// The target check uses the candidate's own target type, under fromXtend as well.
			argument = chainCondition(argument, target.getTargetType(), targetExpression, stmt.getLine(), ctx);
		}
		return argument;
	}

	/**
	 * Builds "type.isInstance(expression)" as an Xtend OperationCall with every part stamped with
	 * line. It translates that call like any other operation call and appends the result to node's
	 * conjunction.
	 */
	private TreeNode chainCondition(final TreeNode node, final String type, final Expression expression,
			final int line, final TemplateContext ctx) {
		final Identifier op = expressionFactory.createIdentifier(IS_INSTANCE_METHOD);
		final Identifier typeId = expressionFactory.createIdentifier(type);
		final FeatureCall targetExpr = new FeatureCall(typeId, null);
		final OperationCall instanceOf = new OperationCall(op, targetExpr, new Expression[] { expression });
		op.setLine(line);
		typeId.setLine(line);
		targetExpr.setLine(line);
		instanceOf.setLine(line);
		ctx.pushStatement(null);
		// The check is translated under a null statement entry, so it stands alone until it is
		// combined.
		final TreeNode checkNode = (TreeNode) dispatch(instanceOf, ctx);
		ctx.popStatement();
		return combineConditions(node, checkNode);
	}

	/**
	 * Appends node as the last conjunct and keeps the chain right-leaning. Joining a and n gives a
	 * && n; joining (a && b) and n gives a && (b && n); so three checks a, b, c end as a && (b &&
	 * c). The old right operand is detached before the recursion so it is not left under two
	 * parents.
	 */
	private TreeNode combineConditions(final TreeNode argument, final TreeNode node) {
		if (argument == null) {
			return node;
		}
		if (argument instanceof Conjunction) {
			final Conjunction and = (Conjunction) argument;
			final TreeNode right = (TreeNode) and.getRightOperand();
			and.removeChild(right);
			final TreeNode combined = combineConditions(right, node);
			and.setRightOperand((Expressible) combined);
			and.addChild(combined);
			return argument;
		}
		final Conjunction result = new Conjunction();
		result.setLeftOperand((Expressible) argument);
		result.addChild(argument);
		result.setRightOperand((Expressible) node);
		result.addChild(node);
		return result;
	}

	/**
	 * Builds one candidate's call for an EXPAND and stores it in edge. checkRecursion decides
	 * whether the candidate is inlined into the caller's tree under a Binding or gets a separate
	 * entry body invoked through a MacroInvocation. The candidate sees an execution context
	 * without the caller's variables, bound to its own file. For FOREACH a Loop over object is
	 * built; generator.expandElement translates the definition, and the returned body becomes the
	 * edge's outlet.
	 */
	private void emitExpandBody(final ExpandStatement stmt, final TreeNode object, final Type signatureType,
			final OutletBinding edge, final Set<ClassHandler> inlineContextHandlers, final boolean inlined,
			final TemplateContext ctx) {
		final ErrorReporter logger = ctx.getLogger();
		final DefinitionInfo info = edge.getTemplate();
		final boolean effectivelyInlined = checkRecursion(info, edge.getTemplateRef(), inlined, ctx);

		final AbstractDefinition template = info.getDefinition();
		// Dropping the variables keeps the caller's names out of the candidate; the resource
		// switch makes its type names resolve in its own file.
		final XpandExecutionContext eCtx = (XpandExecutionContext) ctx.getExecutionContext().cloneWithoutVariables()
				.cloneWithResource(template.getOwner());

		TemplateContext executionContext;
		TreeNode outerNode;
		if (effectivelyInlined) {
			executionContext = ctx.enterInner(eCtx, info);
			// The inlined form is a Binding. Its first part holds the EXPAND statement's text as a
			// TextNode, and its second part receives the candidate's translation once that exists.
			final Binding applyStatement = new Binding();
			applyStatement.setNegated(true);
			final StringValueNode truncatedWrapper = new StringValueNode();
			final TextNode s = new TextNode();
			s.setLiteral(stmt.toString());
			truncatedWrapper.addChild(s);
			applyStatement.addChild(truncatedWrapper);
			applyStatement.setFirst(truncatedWrapper);
			outerNode = applyStatement;
		} else {
			executionContext = ctx.enterEntry(eCtx, info);
			final OawSingleLineStatement altContext = executionContext.getRootBody();
			// The separate body learns the handlers of all candidates of this EXPAND plus its own
			// candidate's handler; visitExpand filters recursive calls by these.
			altContext.getClassHandlers().addAll(inlineContextHandlers);
			altContext.setClassHandler(edge.getTemplate().getHandler());

			final TreeNode applyNode = new MacroInvocation();
			executionContext.setCurrentStatement(applyNode);
			outerNode = applyNode;
		}

		List<SimpleEntry<TreeNode, Type>> listOfValues;
		// In an inlined dispatch the arguments are Variables named after this candidate's
		// parameters, standing for the dispatch body's parameters. Otherwise they are the caller's
		// translated argument expressions.
		if (inlined) {
			listOfValues = createArgumentsFromDefinition(stmt, template, executionContext);
		} else {
			listOfValues = collectParameterValues(stmt, ctx);
		}

		// push all definitions into a scope for later access and variable
		// normalization
		final TemplateContext.Scope currentScope = executionContext.peekScope();
		// Only an inlined candidate resolves names through the scope. "this" maps to object, and
		// each parameter maps, by position, to its value node, which also becomes a child of the
		// Binding. The value list must not be longer than the definition's parameter list.
		if (effectivelyInlined) {
			currentScope.define("this", null, (Expressible) object, signatureType);
			int c = 0;
			for (final SimpleEntry<TreeNode, Type> value : listOfValues) {
				final DeclaredParameter param = template.getParams()[c++];
				final TreeNode clone = value.getKey();
				outerNode.addChild(clone);
				final Type type = value.getValue();
				currentScope.define(param.getName().toString(), null, (Expressible) clone, type);
			}
		}

		Loop loop;
		if (stmt.isForeach()) {
			final String expName = template.getName();
			// The counter is a fresh local named from the template name. In an inlined loop "this"
			// is rebound to it, so the body's implicit target is each element rather than the
			// collection.
			final com.velmetia.ast.Variable counter = getRegistry().createLocal(expName);
			if (effectivelyInlined) {
				currentScope.define("this", null, counter, signatureType);
			}
			// The counter is bound in the caller's context, where its clone is recorded.
			bindClassHandler(counter, signatureType, null, ctx);

			loop = new Loop();
			loop.addChild(counter);
			loop.addChild(object);
			loop.setHead(counter);
			loop.setGraph((Expressible) object);

			if (stmt.getSeparator() != null) {
				// The separator is translated with the loop on the statement stack, then flattened
				// by toListNode.
				ctx.pushStatement(loop);
				final TreeNode sep = (TreeNode) dispatch(stmt.getSeparator(), ctx);
				ctx.popStatement();
				final StringValueNode separatorNode = toListNode(sep, ctx);
				loop.addChild(separatorNode);
				loop.setTail(separatorNode);
			}
			// The loop leads to the EXPAND's layout node, as each candidate's does; visitExpand leads
			// the node to the EXPAND's translation.
			getOutputBuilder().setTargetNode(loop);
			// Keeps the loop on the pending stack while the candidate's body is expanded, so
			// visitForEach inside that body can find it through findPendingStatement.
			ctx.getPendingStatements().push(loop);
		} else {
			loop = null;
		}

		executionContext.addToCounter(info.getSize());
		final OawSingleLineStatement altContext = generator.expandElement(template, executionContext,
				effectivelyInlined, logger);
		// visitExpand later sorts the edges by this outlet's priority.
		edge.setOutlet(altContext);

		// The loop leaves the pending stack once the body is expanded, before the call is
		// assembled.
		if (stmt.isForeach()) {
			ctx.getPendingStatements().pop();
		}

		// An inlined loop takes the candidate body's layout children, plus a closing DefaultNode,
		// as its body and then marks its counter expressions. Without a loop, the layout and
		// object are added to the Binding directly. Call sites registered inside the candidate's
		// body are moved to the caller's body.
		if (effectivelyInlined) {
			// close the inlined statement by hand
			final Binding applyStatement = (Binding) outerNode;
			if (loop != null) {
				applyStatement.addChild(loop);
				applyStatement.setSecond(loop);
				final Block2 block = new Block2();
				loop.addChild(block);
				loop.setInfo(block);
				final Iterator iterator = altContext.getLayout().childIterator();
				while (iterator.hasNext()) {
					block.appendChild((TreeNode) iterator.next());
				}
				block.appendChild(new DefaultNode());
				bindToLoop(loop, loop);
			} else {
				applyStatement.addChild(altContext.getLayout());
				applyStatement.setSecond(altContext.getLayout());
				applyStatement.addChild(object);
			}

			// moving the nested call sites to the overall body
			final OawSingleLineStatement body = ctx.getBody();
			final Iterator callSites = altContext.tagIterator();
			while (callSites.hasNext()) {
				body.addTag((NamedItemSet) callSites.next());
			}
			edge.setStatement(applyStatement);
			return;
		}

		// A separate body is registered as a call site on the caller and invoked through an
		// MacroInvocation. Its arguments follow emitDefinition's parameter order, with "this" first. In
		// a loop, the node of the loop's source is passed instead of object.
		final NamedItemSet callSite = new NamedItemSet();
		// The call site is named by the EXPAND statement's text, and that name also names the
		// invocation's declared local.
		callSite.setName(stmt.toString());
		callSite.addItem(altContext);
		ctx.getBody().addTag(callSite);

		final MacroInvocation applyNode = (MacroInvocation) outerNode;
		applyNode.setExpansion(altContext);
		applyNode.setCallee(callSite);
		applyNode.setDeclaration(getRegistry().createLocal(callSite.getName()));
		if (loop == null) {
			applyNode.addActualParameter((Expressible) object);
			applyNode.addChild(object);
		} else {
			final Expressible source = loop.getGraph();
			applyNode.addActualParameter(source);
			applyNode.addChild((TreeNode) source);
		}
		for (final SimpleEntry<TreeNode, Type> element : listOfValues) {
			final TreeNode arg = element.getKey().copy();
			applyNode.addActualParameter((Expressible) arg);
			applyNode.addChild(arg);
		}
		// In a loop the invocation runs once per element: the loop body is the MacroInvocation
		// followed by a closing DefaultNode, and the loop becomes the edge's statement.
		if (loop != null) {
			final Block2 block = new Block2();
			loop.addChild(block);
			loop.setInfo(block);
			block.appendChild(applyNode);
			block.appendChild(new DefaultNode());
			edge.setStatement(loop);
		} else {
			edge.setStatement(outerNode);
		}
	}

	/**
	 * Translates the EXPAND's parameters in the caller's context and pairs each node with its
	 * analysed type; an untyped parameter is reported and paired with the Object type. The order
	 * follows the statement, which is the order emitDefinition declares after "this".
	 */
	private List<SimpleEntry<TreeNode, Type>> collectParameterValues(final ExpandStatement stmt, final TemplateContext ctx) {
		final List<SimpleEntry<TreeNode, Type>> nodes = new ArrayList<SimpleEntry<TreeNode, Type>>();

		ctx.pushStatement(null);
		for (final Expression expr : stmt.getParametersAsList()) {
			final TreeNode node = (TreeNode) dispatch(expr, ctx);
			Type type = null;
			type = expr.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues());
			if (type == null) {
				ctx.getLogger().report(
						new ErrorStatus(TemplateMessage.TL_TYPE_OF_VARIABLE_NOT_FOUND, new Object[] {
								ctx.getFileName(), stmt.getLine(), expr }));
				type = ctx.getExecutionContext().getObjectType();
			}
			nodes.add(new SimpleEntry<TreeNode, Type>(node, type));
		}
		ctx.popStatement();
		return nodes;
	}

	/**
	 * Stands in for the parameters of an inlined dispatch body. It makes one unbound Variable per
	 * declared parameter of oTemplate, named like it and typed by name in ctx's execution context.
	 * Unknown types are reported and replaced by Object.
	 */
	private List<SimpleEntry<TreeNode, Type>> createArgumentsFromDefinition(final ExpandStatement statement,
			final XpandDefinition oTemplate, final TemplateContext ctx) {
		final List<SimpleEntry<TreeNode, Type>> nodes = new ArrayList<SimpleEntry<TreeNode, Type>>();
		final DeclaredParameter[] oParams = oTemplate.getParams();
		for (final DeclaredParameter param : oParams) {
			final com.velmetia.ast.Variable node = new com.velmetia.ast.Variable();
			node.setName(param.getName().toString());

			Type type = null;
			final String typeName = param.getType().toString();
			if (typeName != null) {
				type = ctx.getExecutionContext().getTypeForName(typeName);
			}
			if (null == type) {
				ctx.getLogger().report(
						new ErrorStatus(TemplateMessage.TL_TYPE_NOT_FOUND, new Object[] { ctx.getFileName(),
								statement.getLine(), typeName }));
				type = ctx.getExecutionContext().getObjectType();
			}

			nodes.add(new SimpleEntry<TreeNode, Type>(node, type));
		}
		return nodes;
	}

	/**
	 * The configuration proposes inlining first. A template already being expanded in this context
	 * or any parent is then refused inlining and gets a separate body, which keeps inline
	 * expansion from recursing without end: A expanding B expanding A gives the second A its own
	 * body. The check compares DefinitionInfo objects by identity.
	 */
	private boolean checkRecursion(final DefinitionInfo info, final DefinitionInfo.CallReference reference,
			final boolean inlined, final TemplateContext ctx) {
		boolean effectivelyInlined = generator.getConfig().resolveInlining(info, reference, inlined, ctx);
		if (effectivelyInlined) {
			TemplateContext currentContext = ctx;
			// Do not allow inline recursion into a template that is already
			// being expanded
			do {
				if (info == currentContext.getTemplate()) {
					effectivelyInlined = false;
					break;
				}
				currentContext = currentContext.getParent();
			} while (currentContext != null);
		}
		return effectivelyInlined;
	}

	/**
	 * Builds a Loop loop whose counter is named from "iter_" and the loop variable. While the
	 * body is visited, three things hold: the loop is on the pending stack, the context carries
	 * the variable typed as the element type, and a new scope maps the variable to the counter.
	 * All three are undone afterwards.
	 */
	public Loop visitForEach(final ForEachStatement feStmt, final TemplateContext ctx) {
		final Loop loop = new Loop();
		final String expr = feStmt.getVariable().toString();
		// For example, FOREACH items AS item yields a counter named from "iter_" and "item".
		final com.velmetia.ast.Variable counter = getRegistry().createNamedLocal("iter_", expr);
		loop.addChild(counter);
		loop.setHead(counter);
		final Expression targetExpression = feStmt.getTarget();

		ctx.pushStatement(loop);
		// The collection expression is translated with the loop on the statement stack.
		final TreeNode object = (TreeNode) dispatch(targetExpression, ctx);
		ctx.popStatement();
		loop.addChild(object);
		loop.setGraph((Expressible) object);
		// When a still-pending enclosing loop matches the collection node, the node is scoped to
		// that loop.
		final Loop previous = ctx.findPendingStatement((Expressible) object);
		if (previous != null) {
			((Expressible) object).setScope(previous);
		}
		// a separator might modify the counter so make sure the the counter is
		// stated before any separator is visited
		final Expression separator = feStmt.getSeparator();
		if (separator != null) {
			ctx.pushStatement(loop);
			final TreeNode sep = (TreeNode) dispatch(separator, ctx);
			ctx.popStatement();
			final StringValueNode separatorNode = toListNode(sep, ctx);
			loop.addChild(separatorNode);
			loop.setTail(separatorNode);
		}

		// An ITERATOR name becomes an unbound Variable stored as the loop's back reference.
		final Identifier iteratorName = feStmt.getIteratorName();
		if (iteratorName != null) {
			final com.velmetia.ast.Variable iter = new com.velmetia.ast.Variable();
			iter.setName(iteratorName.toString());
			loop.setBack(iter);
		}

		// The flag comes from a variable named omitSeperatorOnEmptyIteration in scope. A boolean
		// literal gives its value, any other node gives null, and no such variable gives false.
		Boolean omitSeparator = Boolean.FALSE;
		final TemplateContext.ExpressionBinding omitSeparatorElement = ctx.findVariable("omitSeperatorOnEmptyIteration");
		if (omitSeparatorElement != null) {
			final TreeNode omit = (TreeNode) omitSeparatorElement.getDefinition();
			if (omit instanceof com.velmetia.ast.BooleanLiteral) {
				omitSeparator = ((com.velmetia.ast.BooleanLiteral) omit).isValue();
			} else {
				omitSeparator = null;
			}
		}
		loop.setFlagValue(omitSeparator);
		ctx.getPendingStatements().push(loop);

		final Block2 statement = new Block2();
		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		// Same element-type rule as in visitExpand; an expression with no analysable type also
		// gives Object.
		Type varType = targetExpression.analyze(eCtx, ctx.getAnalysisIssues());
		if (varType != null) {
			if (eCtx.getCollectionType(eCtx.getObjectType()).isAssignableFrom(varType)) {
				if (varType instanceof ParameterizedType) {
					varType = ((ParameterizedType) varType).getInnerType();
				} else {
					varType = eCtx.getObjectType();
				}
			}
		} else {
			varType = eCtx.getObjectType();
		}
		// The body's execution context adds the loop variable, typed with the element type, and
		// the iterator, typed xpand2::Iterator, when one is named.
		XpandExecutionContext deadCodeExecutionContext = (XpandExecutionContext) eCtx.cloneWithVariable(new Variable(
				expr, varType));
		// The counter is bound to the element type before the body refers to it.
		bindClassHandler(counter, varType, null, ctx);
		if (feStmt.getIteratorName() != null) {
			final Type vo = eCtx.getTypeForName("xpand2::Iterator");
			deadCodeExecutionContext = (XpandExecutionContext) deadCodeExecutionContext.cloneWithVariable(new Variable(
					feStmt.getIteratorName().toString(), vo));
		}

		ctx.setExecutionContext(deadCodeExecutionContext);
		// The body block is the current statement while the body is translated; the previous
		// current statement is put back afterwards.
		final TreeNode previousStatement = ctx.getCurrentStatement();
		ctx.setCurrentStatement(statement);
		ctx.pushTransparentScope().define(expr, null, counter, varType);

		ctx.pushStatement(statement);
		dispatchAll(feStmt, feStmt.getBody(), ctx);
		ctx.popStatement();
		loop.appendChild(statement);
		loop.setInfo(statement);
		// Marking runs after the body is attached, so inner loops, already marked during their own
		// visit, keep their marks.
		bindToLoop(loop, loop);
		ctx.getPendingStatements().pop();
		ctx.setCurrentStatement(previousStatement);
		ctx.popScope();
		// the body ends in the loop's end node, whose rule goes on both past the loop and into a
		// further iteration (through the separator, which the body follows)
		statement.appendChild(new com.velmetia.ast.VariableTerm());

		// The loop is both the source and the target of the layout node.
		getOutputBuilder().setSourceNode(loop);
		getOutputBuilder().setTargetNode(loop);
		return loop;
	}

	/**
	 * Marks the expressions of a loop that depend on its counter, the counter among them, as the
	 * loop's (their attribute), which the parser reads to bind each match to its iteration; an
	 * expression already marked belongs to an inner loop.
	 */
	private static void bindToLoop(final Loop loop, final TreeNode node) {
		final Iterator children = node.childIterator();
		while (children.hasNext()) {
			final TreeNode child = (TreeNode) children.next();
			// The loop's own collection is skipped even when it mentions the counter, and an
			// expression already carrying a loop is left alone. The recursion still descends into
			// every child.
			if (child instanceof Expressible && ((Expressible) child).getAttribute() == null && child != loop.getGraph()
					&& com.velmetia.obf.constraints.TreeUtils.contains((Expressible) child, loop.getHead())) {
				((Expressible) child).setAttribute(loop);
			}
			bindToLoop(loop, child);
		}
	}

	/**
	 * Flattens a string-valued argument into a StringValueNode. Plus operands are flattened left
	 * first, then right. Single expressions and chains become one-element lists. An existing
	 * StringValueNode is returned as is. Null and NullLiteral (the null literal) give null. Other node
	 * types give an empty list plus a warning.
	 */
	private StringValueNode toListNode(final TreeNode object, final TemplateContext ctx) {
		final StringValueNode result = new StringValueNode();
		// Example: Plus(Plus([a], x), y), where [a] is a text list, gives [a, x, y].
		if (object instanceof Plus) {
			final Plus c = (Plus) object;
			final StringValueNode leftNodes = toListNode((TreeNode) c.getLeftOperand(), ctx);
			final StringValueNode rightNodes = toListNode((TreeNode) c.getRightOperand(), ctx);
			final Iterator left = leftNodes.childIterator();
			while (left.hasNext()) {
				result.addChild((TreeNode) left.next());
			}
			final Iterator right = rightNodes.childIterator();
			while (right.hasNext()) {
				result.addChild((TreeNode) right.next());
			}
			return result;
		}
		if (object instanceof com.velmetia.ast.Variable) {
			result.addChild((com.velmetia.ast.Variable) object);
		} else if (object instanceof StringValueNode) {
			return (StringValueNode) object;
		} else if (object instanceof com.velmetia.ast.ChainExpression) {
			result.addChild((com.velmetia.ast.ChainExpression) object);
		} else if (object instanceof com.velmetia.ast.NullLiteral) {
			return null;
		} else if (object == null) {
			return null;
		} else {
			ctx.getLogger().warn(TemplateMessage.TL_INTERNAL_UNSUPPORTED_EXPRESSIBLE_TYPE,
					new Object[] { ctx.getFileName(), object });
		}
		return result;
	}

	/**
	 * Translates LET into a temporary Assignment of the value to a new Variable. While the body is
	 * translated, the name is in the execution context with the value's type, and the scope maps
	 * it to the value node, so references in the body resolve to that node. The body's block is
	 * attached only when the body produced nodes.
	 */
	public Assignment translateLetStatement(final LetStatement letStmt, final TemplateContext ctx) {

		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		final Set issues = ctx.getAnalysisIssues();

		final Assignment statement = new Assignment();
		statement.setTemporary(true);

		final com.velmetia.ast.Variable var = new com.velmetia.ast.Variable();
		final String expr = letStmt.getVarName().toString();
		var.setName(expr);

		statement.addChild(var);
		statement.setVariable(var);
		final TermWrapper expressionCall = new TermWrapper();
		statement.addChild(expressionCall);
		statement.setValue(expressionCall);
		ctx.pushStatement(statement);
		final TreeNode argument = (TreeNode) dispatch(letStmt.getVarValue(), ctx);
		ctx.popStatement();
		expressionCall.addChild(argument);
		expressionCall.setOperand((Expressible) argument);

		final Block2 block = new Block2();
		final Object result;
		List<? extends Object> resultElements = null;
		// An empty body skips the type analysis and the scope, leaving only the assignment.
		if (letStmt.getBody().length > 0) {
			Type varType = letStmt.getVarValue().analyze(eCtx, issues);
			if (varType == null) {
				ctx.getLogger().report(
						new ErrorStatus(TemplateMessage.TL_TYPE_OF_VARIABLE_NOT_FOUND, new Object[] {
								ctx.getFileName(), letStmt.getLine(), letStmt.getVarValue() }));
				varType = eCtx.getObjectType();
			}
			ctx.setExecutionContext((XpandExecutionContext) eCtx.cloneWithVariable(new Variable(var.getName(), varType)));
			ctx.pushTransparentScope().define(var.getName(), null, (Expressible) argument, varType);

			// The block is the current statement and is on the stack while the body is translated;
			// both are undone afterwards, together with the execution context and the scope.
			final TreeNode previousStatement = ctx.getCurrentStatement();
			ctx.setCurrentStatement(block);
			ctx.pushStatement(block);
			resultElements = dispatchAll(letStmt, letStmt.getBody(), ctx);
			ctx.popStatement();
			ctx.setCurrentStatement(previousStatement);
			ctx.setExecutionContext(eCtx);
			ctx.popScope();
		}
		if ((resultElements == null) || (resultElements.size() <= 0)) {
			result = statement;
		} else {
			statement.addChild(block);
			statement.setBlock(block);
			result = statement;
		}
		return (Assignment) result;
	}

	/**
	 * How a FILE body is emitted. REAL_NEW_FILE builds a file-writing node in place, APPEND adds a
	 * separate body to a per-name appender, STRINGBUFFER collects into a per-name FileTarget, and
	 * DEFER translates the body with no enclosing statement.
	 */
	private static enum FileMode {
		REAL_NEW_FILE, APPEND, STRINGBUFFER, DEFER
	}

	/**
	 * A deferred store wraps a FILE statement and is translated as a string buffer, unless its
	 * outlet is "ignore" or a namespace outlet, which decides the mode itself.
	 */
	public Object visitDeferStore(final DeferStoreStatement stmt, final TemplateContext ctx) {
		return emitFile(stmt.getStatement(), ctx, FileMode.STRINGBUFFER);
	}

	public Object visitFile(final FileStatement targetFile, final TemplateContext ctx) {
		return emitFile(targetFile, ctx, FileMode.REAL_NEW_FILE);
	}

	/**
	 * Translates a FILE statement according to the mode, which a namespace outlet overrides. Every
	 * branch that reaches the end pushes exactly one statement, which is popped after the switch
	 * together with restoring the current statement. The early returns happen before any push.
	 */
	private Object emitFile(final FileStatement fileStatement, final TemplateContext ctx, FileMode fileMode) {
		final String outlet = fileStatement.getOutletName();
		// The "ignore" outlet drops the statement and its body.
		if ("ignore".equals(outlet)) {
			return null;
		}

		final TreeNode previousStatement = ctx.getCurrentStatement();
		// Stays empty when the outlet is not a namespace outlet.
		String targetFileName = "";
		if ((outlet != null) && ctx.getNamespaces().contains(outlet)) {
			// file is relative to a namespace
			final Expression target = fileStatement.getTargetFileName();
			// A literal file name is used as its value, and any other expression as its source
			// text.
			if (target instanceof StringLiteral) {
				targetFileName = ((StringLiteral) target).getValue();
			} else {
				targetFileName = target.toString();
			}
			// The outlet's append flag takes precedence over its name; otherwise only "buffer" and
			// "defer" are accepted.
			final boolean isAppendOutlet = ctx.getExecutionContext().getOutput().getOutlet(outlet).isAppend();
			if (isAppendOutlet) {
				fileMode = FileMode.APPEND;
			} else if ("buffer".equals(outlet)) {
				fileMode = FileMode.STRINGBUFFER;
			} else if ("defer".equals(outlet)) {
				fileMode = FileMode.DEFER;
			} else {
				throw new IllegalStateException(String
						.format("Unknown and unsupported target outlet '%s'", outlet));
			}
		}
		// Appenders and buffers are registered by target file name in the expansion state, which
		// outlives this call, so statements translated later with the same name find them.
		final ExpansionState expansionState = generator.getExpansionState();
		final Object result;
		switch (fileMode) {
			// The file name expression goes into the metadata Reference, behind a call of
			// Utility's $internalPathPrefix$ that is inserted as the first child. The body fills a
			// block closed by a ConstantTerm and is translated with collecting switched on, the
			// previous flag being restored afterwards.
			case REAL_NEW_FILE: {
				final ExpressionVariable statement = new ExpressionVariable();
				final OawSingleLineStatement currentBody = ctx.getRootBody();
				statement.getChildrenHolder().setName("filename of '" + currentBody.getName() + "'");
				statement.getChildrenHolder().setTargetLanguage(currentBody.getTargetLanguage());

				result = statement;
				final Reference innerStatement = statement.getMetaData();

				getOutputBuilder().setSourceNode(innerStatement);
				getOutputBuilder().setTargetNode(innerStatement);

				// Layout source and target are set to the metadata before the file name is
				// translated.
				innerStatement.addChild((TreeNode) dispatch(fileStatement.getTargetFileName(), ctx));

				// Add prefix call
				final String typeName = Utility.class.getName();
				final com.velmetia.ast.Method statementNode = new com.velmetia.ast.Method();
				final String methodName = "$internalPathPrefix$";
				statementNode.setName(methodName);
				statementNode.setParent(innerStatement);
				final com.velmetia.ast.Variable node = new com.velmetia.ast.Variable();
				node.setName(typeName);
				statementNode.setReceiver(node);
				// Index 0 puts the prefix call before the translated file name.
				innerStatement.insertChildAt(0, statementNode);
				// A missing Utility class or method is rethrown unchecked.
				try {
					final ClassHandler stHandler = getFeatureAccess().getClassHandler(typeName);
					final MethodHandler mHandler = stHandler.getMethod(methodName, new String[0]);
					statementNode.setKind(new FeatureBinding(statementNode, mHandler, stHandler));
					node.setKind(new FeatureBinding(node, stHandler));
				} catch (final ClassNotFoundException e) {
					throw new RuntimeException(e);
				} catch (final NoSuchMethodException e) {
					throw new RuntimeException(e);
				}

				final Block2 block = new Block2();
				statement.addChild(block);
				statement.setTargetClass(block);
				// The caller's collecting flag is saved so it can be restored after the file body.
				final boolean collection = ctx.isCollecting();
				ctx.setCollecting(true);

				// With the preference on, a BooleanNode(true) marker is placed on each side of the
				// body.
				final boolean trim = settings.getBoolean(
						"com.velmetia.codegen.reverse.IgnoreWhitespacesSurroundTemplate", false);
				if (trim) {
					block.appendChild(new BooleanNode(true));
				}
				ctx.setCurrentStatement(block);
				ctx.pushStatement(block);
				dispatchAll(fileStatement, fileStatement.getBody(), ctx);
				if (trim) {
					block.appendChild(new BooleanNode(true));
				}
				// A ConstantTerm closes the file body, after the optional trailing marker.
				block.appendChild(new ConstantTerm());
				ctx.setCollecting(collection);
				break;
			}

			// Each appending FILE gets its own entry body on a cloned execution context, marked as
			// appending into the caller's body. The body's name is made unique from
			// "AppenderTemplate_" and the target name. The body is added to the appender under the
			// template's file name, together with that file's modification stamp.
			case APPEND: {
				final TemplateContext newCtx = ctx.enterEntry(
						(XpandExecutionContext) ((ExecutionContextImpl) ctx.getExecutionContext()).cloneContext(), ctx
								.getTemplate());
				final OawSingleLineStatement altContext = newCtx.getRootBody();
				altContext.setAppend(true);
				altContext.setOutputBody(ctx.getBody());
				// The first statement for a target name creates and registers the appender; a
				// later one reuses it with a warning.
				OutletTarget<?> info = expansionState.findDefinition(targetFileName);
				if (info == null) {
					info = new OutletAppender(targetFileName, ctx.getRootBody(), getRegistry());
					expansionState.registerDefinition(targetFileName, info);
				} else {
					ctx.getLogger().warn(TemplateMessage.USING_MULTIPLE_FILE_APPENDER_WITH_SAME_NAME,
							new Object[] { ctx.getFileName(), Integer.valueOf(fileStatement.getLine()), targetFileName });
				}
				// A buffer already registered under the name blocks appending: a warning is logged
				// and no node is produced.
				if (!(info instanceof OutletAppender)) {
					final String definitionName = ctx.getBody().getDisplayName();
					ctx.getLogger().warn(TemplateMessage.USING_FILE_APPENDER_AND_FILE_BUFFER_WITH_SAME_NAME,
							new Object[] { definitionName, targetFileName });
					return null;
				}
				final OutletAppender appender = (OutletAppender) info;
				altContext.setName(getRegistry().uniqueName("AppenderTemplate_", targetFileName));
				final String fileName = fileStatement.getFileName();
				appender.addEntry(fileName, altContext, OawPlugin.getInstance().getCore()
						.getResourceManager().getModificationStamp(fileName));
				// The appended body's layout is a Reference into which emitFileBody writes the
				// body, wrapped in the caller's conditions.
				final Reference sink = new Reference();
				altContext.setLayout(sink);
				emitFileBody(fileStatement, sink, previousStatement, ctx, fileMode);
				result = null;
				break;
			}

			case STRINGBUFFER: {
				// The first buffer statement for a name registers a FileTarget holding the layout
				// root. It then translates the body into a marked block, after
				// FileTarget.copyChildrenTo has filled that block.
				final OutletTarget<?> info = expansionState.findDefinition(targetFileName);
				if (info == null) {
					final LayoutNode<ISyntaxElement> nodeOfDefinition = getOutputBuilder().getRootNode();
					final FileTarget fileBuffer = new FileTarget(fileStatement, ctx.getRootBody(), nodeOfDefinition);
					expansionState.registerDefinition(targetFileName, fileBuffer);
					final Block2 block = new Block2();
					block.setMarked2(true);
					fileBuffer.copyChildrenTo(block);
					emitFileBody(fileStatement, block, previousStatement, ctx, fileMode);
					result = null;
					break;
				}
				// The same statement seen again only adds the current layout root as a further
				// output and translates nothing; a different statement with the same name is
				// warned about and skipped.
				if (info instanceof FileTarget) {
					final FileTarget fileBuffer = (FileTarget) info;
					if (fileBuffer.getStatement() != fileStatement) {
						ctx.getLogger().warn(TemplateMessage.USING_MULTIPLE_FILE_BUFFER_WITH_SAME_NAME,
								new Object[] { ctx.getFileName(), Integer.valueOf(fileStatement.getLine()),
										targetFileName });
						return null;
					}
					fileBuffer.addOutput(getOutputBuilder().getRootNode());
					return null;
				}
				// The name belongs to an appender: a warning is logged and no node is produced.
				ctx.getLogger().warn(TemplateMessage.USING_FILE_APPENDER_AND_FILE_BUFFER_WITH_SAME_NAME,
						new Object[] { ctx.getFileName(), Integer.valueOf(fileStatement.getLine()), targetFileName });
				return null;
			}

			// Deferred output is translated with no current statement and a null statement pushed;
			// the list of body nodes is the result.
			case DEFER: {
				ctx.setCurrentStatement(null);
				ctx.pushStatement(null);
				result = dispatchAll(fileStatement, fileStatement.getBody(), ctx);
				break;
			}

			default: {
				throw new IllegalStateException();
			}
		}

		// Matches the one push made by each branch that did not return early.
		ctx.popStatement();
		ctx.setCurrentStatement(previousStatement);
		return result;
	}

	/**
	 * Collects the conditions of the enclosing branches, innermost first. For a PairNode its
	 * owning IfStatement is skipped, so the if's own condition is not collected. For APPEND,
	 * the conditions are rebuilt as nested ifs from duplicated conditions, outermost first, so
	 * appended text is written only under the same conditions. For example, a statement inside "if
	 * A" inside "if B" gives if (B) { if (A) { body } }.
	 */
	private void emitFileBody(final FileStatement targetFile, final LoopNode fileStatement,
			final TreeNode previousStatement, final TemplateContext ctx, final FileMode fileMode) {
		// collect the conditions of all enclosing branches
		final List conditions = new ArrayList();
		// Walks up from the statement that was current before the FILE, through its parents.
		for (TreeNode node = previousStatement; node != null; node = node.getParent()) {
			if (node instanceof com.velmetia.ast.IfStatement) {
				conditions.add(((com.velmetia.ast.IfStatement) node).getTerm());
			}
			if (node instanceof PairNode) {
				conditions.add(((PairNode) node).getSecond());
				node = node.getParent();
			}
		}

		// Non-APPEND modes write the body straight into fileStatement.
		TreeNode insertionPoint = fileStatement;
		if (fileMode == FileMode.APPEND) {
			for (int i = conditions.size() - 1; i >= 0; i--) {
				final TermWrapper paramNode = (TermWrapper) conditions.get(i);
				final com.velmetia.ast.IfStatement appendBlock = new com.velmetia.ast.IfStatement();
				final TermWrapper conditionOld = new TermWrapper();
				appendBlock.setTerm(conditionOld);
				appendBlock.addChild(conditionOld);

				// Conditions are duplicated rather than moved, so the original branches keep
				// theirs.
				final TreeNode clone = (TreeNode) paramNode.getOperand().duplicateAsExpressible();
				conditionOld.setOperand((Expressible) clone);
				conditionOld.addChild(clone);

				final Block2 statementNode = new Block2();
				appendBlock.setCondition(statementNode);
				appendBlock.addChild(statementNode);
				insertionPoint.addChild(appendBlock);
				insertionPoint = statementNode;
			}
		}

		// The insertion point pushed here is popped by emitFile after its switch.
		ctx.setCurrentStatement(insertionPoint);
		ctx.pushStatement(insertionPoint);
		dispatchAll(targetFile, targetFile.getBody(), ctx);
	}

	/**
	 * The registry is owned by the expander's expansion state; it creates locals and unique names
	 * across all definitions translated with it.
	 */
	private LocalNameRegistry getRegistry() {
		return generator.getExpansionState().getDeclarations();
	}

	/**
	 * The expression's node, when there is one, becomes the layout target of the statement.
	 */
	public Object translateExpressionStatement(final ExpressionStatement expStmt, final TemplateContext ctx) {
		final Object result1 = dispatch(expStmt.getExpression(), ctx);

		if (result1 instanceof TreeNode) {
			final TreeNode node = (TreeNode) result1;
			getOutputBuilder().setTargetNode(node);
		}
		return result1;
	}

	/**
	 * Only && and || are accepted; any other operator ends translation.
	 */
	public Object translateBooleanOperation(final BooleanOperation op, final TemplateContext ctx) {
		final String operation = op.getOperator().toString();
		final Object expr;

		if ("&&".equals(operation)) {
			expr = new Conjunction();
		} else if ("||".equals(operation)) {
			expr = new Or();
		} else {
			throw new ExpansionException("Unsupported operation '" + operation + "'.");
		}

		// reuse generation logic from binary operation
		visitBinaryOperands((BinaryExpression) expr, op.getLeft(), op.getRight(), ctx);
		return expr;
	}

	/**
	 * A Variable with a binding is retyped in place: its binding's class handler becomes the cast
	 * type's handler, and the same node is returned. Without a binding or an analysable cast type,
	 * the node passes unchanged after a warning. Any other node is replaced, after a warning, by a
	 * new unbound Variable named by its cached literal, or with no name when the node is null.
	 */
	public com.velmetia.ast.Variable translateCast(final Cast cast, final TemplateContext ctx) {
		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		final Set issues = ctx.getAnalysisIssues();
		ctx.pushStatement(null);
		final TreeNode node = (TreeNode) dispatch(cast.getTarget(), ctx);
		ctx.popStatement();
		final com.velmetia.ast.Variable result;

		if (node instanceof com.velmetia.ast.Variable) {
			final com.velmetia.ast.Variable expression = (com.velmetia.ast.Variable) node;
			final FeatureBinding binding = expression.getKind();
			final Type returnType = cast.analyzeInternal(eCtx, issues);

			if ((returnType != null) && (binding != null)) {
				try {
					final ClassHandler classHandler = getFeatureAccess().getClassHandlerForType(returnType);
					binding.setClassHandler(classHandler);
				} catch (final ClassNotFoundException e) {
					throw new ExpansionException("Classloader problems?", e);
				}
			} else {
				ctx.getLogger().warn(TemplateMessage.TL_NO_HANDLER_FOR_CAST,
						new Object[] { ctx.getFileName(), Integer.valueOf(cast.getLine()), returnType });
			}
			result = expression;
		} else {
			String s = null;
			if (node != null) {
				s = ((Expressible) node).getCache().getLiteral();
			}
			ctx.getLogger().warn(TemplateMessage.TL_VISIT_TASK_TODO,
					new Object[] { ctx.getFileName(), Integer.valueOf(cast.getLine()), s });
			final com.velmetia.ast.Variable expression = new com.velmetia.ast.Variable();
			expression.setName(s);
			result = expression;
		}
		return result;
	}

	/**
	 * Nested chains are flattened into one ChainExpression, which is marked empty when its second part
	 * translated to null.
	 */
	public com.velmetia.ast.ChainExpression translateChainExpression(final ChainExpression ce, final TemplateContext ctx) {
		// Both parts are translated under a null statement entry.
		final com.velmetia.ast.ChainExpression result = new com.velmetia.ast.ChainExpression();
		ctx.pushStatement(null);
		final TreeNode argument1 = (TreeNode) dispatch(ce.getFirst(), ctx);
		ctx.popStatement();
		appendChain(result, argument1);
		ctx.pushStatement(null);
		final TreeNode argument2 = (TreeNode) dispatch(ce.getNext(), ctx);
		ctx.popStatement();

		appendChain(result, argument2);
		result.setFlagL(argument2 == null);
		return result;
	}

	/**
	 * A nested chain's children move into node and the nested chain is detached, so (a -> b) -> c
	 * becomes one chain of a, b and c.
	 */
	private void appendChain(final com.velmetia.ast.ChainExpression node, final TreeNode statement) {
		if (statement instanceof com.velmetia.ast.ChainExpression) {
			final com.velmetia.ast.ChainExpression implicitNode = (com.velmetia.ast.ChainExpression) statement;
			final Iterator iterator = implicitNode.childIterator();
			while (iterator.hasNext()) {
				node.addChild((TreeNode) iterator.next());
			}
			implicitNode.setParent((TreeNode) null);
			return;
		}
		node.addChild(statement);
	}

	/**
	 * Constructor calls are not translated; each one ends with an ExpansionException.
	 */
	public Object translateConstructorCall(final ConstructorCallExpression call, final TemplateContext ctx) {
		throw new ExpansionException("Unsupported node '" + ClassCastException.class.getName() + "'.");
	}

	/**
	 * Translates a feature call in one of three forms. A collection operation with a closure
	 * becomes a Method whose parameters are the element Variable and the closure. A type select
	 * becomes a Method whose parameter is the selected type. Any other call becomes a Variable
	 * bound by resolveFeatureAccess, unless a scope binding, an enum literal or an iterator-typed
	 * binding replaces it.
	 */
	public TreeNode translateFeatureCall(final FeatureCall fCall, final TemplateContext ctx) {

		if (fCall instanceof CollectionExpression) {
			final CollectionExpression collectionExpression = (CollectionExpression) fCall;
			final com.velmetia.ast.Method call = new com.velmetia.ast.Method();

			final String collectionOpName = collectionExpression.getName().toString();
			call.setName(collectionOpName);

			// target
			Type targetType;
			final Expression target = fCall.getTarget();
			if (target != null) {
				ctx.pushStatement(call);
				final TreeNode collectionStatement = (TreeNode) dispatch(target, ctx);
				ctx.popStatement();
				call.addChild(collectionStatement);
				call.setReceiver((Expressible) collectionStatement);
				targetType = target.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues());
			} else {
				// With no target, the collection is "this", which resolveThisType sets as the
				// receiver.
				targetType = resolveThisType(call, collectionExpression, ctx);
			}

			// element
			final com.velmetia.ast.Variable element = new com.velmetia.ast.Variable();
			final String variable = collectionExpression.getElementName();
			element.setName(variable);
			call.addChild(element);
			call.addParameter(element);

			Type argType;
			// The element Variable is typed with the collection's inner type. A non-parameterized
			// or untyped collection leaves it unbound and puts the name into the execution context
			// with a null type.
			if ((targetType != null) && (targetType instanceof ParameterizedType)) {
				argType = ((ParameterizedType) targetType).getInnerType();
				bindClassHandler(element, argType, null, ctx);
			} else {
				argType = null;
			}

			final XpandExecutionContext oCtx = ctx.getExecutionContext();
			final Variable var = new Variable(variable, argType);
			ctx.setExecutionContext((XpandExecutionContext) ctx.getExecutionContext().cloneWithVariable(var));

			// The closure is translated with the element name in the execution context; the
			// previous context is restored afterwards.
			final Object closureStatement = dispatch(collectionExpression.getClosure(), ctx);

			if (closureStatement instanceof TreeNode) {
				final TreeNode closure = (TreeNode) closureStatement;
				call.addChild(closure);
				call.addParameter((Expressible) closure);
			} else {
				// A closure that does not translate to a node is kept, after a warning, as a
				// Variable holding its source text.
				ctx.getLogger().warn(TemplateMessage.UNSUPPORTED_COLLECTION_EXPRESSION,
						new Object[] { ctx.getFileName(), Integer.valueOf(fCall.getLine()), fCall.toString() });

				final com.velmetia.ast.Variable s = new com.velmetia.ast.Variable();
				s.setName(collectionExpression.getClosure().toString());
				call.addChild(s);
				call.addParameter(s);
			}

			ctx.setExecutionContext(oCtx);

			final Type type = collectionExpression.analyzeInternal(ctx.getExecutionContext(), ctx.getAnalysisIssues());
			// An untyped result leaves the call unbound.
			if (type == null) {
				return call;
			}

			try {
				final ClassHandler classHandler = getFeatureAccess().getClassHandlerForType(type);
				final FeatureBinding binding = new TypedClone(call, classHandler, type);
				if (call.getReceiver() instanceof com.velmetia.ast.Variable) {
					final com.velmetia.ast.Variable targetNode = (com.velmetia.ast.Variable) call.getReceiver();
					final FeatureBinding targetBinding = targetNode.getKind();
					if (targetBinding != null) {
						binding.setExtraClassHandler(targetBinding.getClassHandler());
					}
				}

				// The operation's handler is looked up on the generic collection type's class
				// handler, with one String parameter and the operation's name; it is bound only
				// when found.
				final Type cType = TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(null);
				final ClassHandler cHandler = getFeatureAccess().getClassHandlerForType(cType);
				final MethodHandler mHandler = cHandler.getMethod(collectionOpName, new String[] { String.class
						.getName() });
				if (mHandler != null) {
					binding.setFeatureHandler(mHandler);
				}

				call.setKind(binding);
				return call;
			} catch (final Exception e) {
				throw new ExpansionException("Classloader problems?", e);
			}
		}

		if (fCall instanceof TypeSelectExpression) {
			final TypeSelectExpression select = (TypeSelectExpression) fCall;
			final Expression targetExpression = select.getTarget();
			ctx.pushStatement(null);
			final TreeNode target = (TreeNode) dispatch(targetExpression, ctx);
			ctx.popStatement();
			final String typeSelectorName = select.getTypeName();
			final com.velmetia.ast.Method builtinCall = new com.velmetia.ast.Method();

			final String selectorName = select.getName().toString();
			builtinCall.setName(selectorName);

			builtinCall.setReceiver((Expressible) target);

			final com.velmetia.ast.Variable element = new com.velmetia.ast.Variable();
			element.setName(typeSelectorName);
			// An unknown selected type is null here, and bindClassHandler then reports it.
			final Type argType = ctx.getExecutionContext().getTypeForName(typeSelectorName);
			bindClassHandler(element, argType, null, ctx);
			builtinCall.addParameter(element);
			builtinCall.addChild(element);

			// The call and its method lookup both use the collection of the selected type, so
			// selecting Circle gives a collection of Circle.
			final Type paramAndReturnType = TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(argType);
			bindClassHandler(builtinCall, paramAndReturnType, null, ctx);

			try {
				final ClassHandler cHandler = getFeatureAccess().getClassHandlerForType(paramAndReturnType);
				final MethodHandler mHandler = cHandler.getMethod(selectorName, new String[] { String.class.getName() });
				builtinCall.getKind().setFeatureHandler(mHandler);
				return builtinCall;
			} catch (final Exception e) {
				throw new ExpansionException(e);
			}
		}

		final String fullyQualifiedName = fCall.getName().toString();
		final Expression targetExpression = fCall.getTarget();
		// A bare name bound in scope, such as a LET variable, an inlined parameter or a loop
		// counter, resolves to the node it is bound to, and nothing new is built.
		if (targetExpression == null) {
			final TemplateContext.ExpressionBinding binding = ctx.findVariable(fullyQualifiedName);
			if (binding != null) {
				return (TreeNode) binding.getNormalizedDefinition();
			}
		}
		final com.velmetia.ast.Variable featureCall = new com.velmetia.ast.Variable();
		featureCall.setName(fullyQualifiedName);

		if (targetExpression != null) {
			ctx.pushStatement(null);
			final TreeNode target = (TreeNode) dispatch(targetExpression, ctx);
			ctx.popStatement();
			featureCall.addChild(target);
			featureCall.setReceiver((Expressible) target);
		}

		// Names bound in scope never reach this point; every other bare name and every targeted
		// call is bound here.
		resolveFeatureAccess(fCall, featureCall, ctx);

		final FeatureBinding binding = featureCall.getKind();
		if (binding != null) {
			// When there is no field handler, an enum-typed binding means the name denotes an enum
			// literal.
			if (binding.getFeatureHandler() == null) {
				final ClassHandler classHandler = binding.getClassHandler();
				if (classHandler instanceof EnumClassHandler || classHandler instanceof com.velmetia.emf.EEnumHandler) {
					// Enum resolution required ...
					try {
						final ConstructorHandler initializer = classHandler.getConstructor(new String[] { String.class
								.getName() });
						// The literal name is the text after the last "::": Color::RED gives RED,
						// which the enum handler's String constructor turns into the EEnumLiteral.
						final String enumValue = fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf("::")
								+ "::".length());
						final Object literal = initializer.newInstance(new Object[] { enumValue });
						final EnumLiteralValue literalReplacement = new EnumLiteralValue();
						literalReplacement.setLiteral((EEnumLiteral) literal);

						// The feature call is detached and replaced by the literal.
						featureCall.setParent((TreeNode) null);
						return literalReplacement;
					} catch (final NoSuchMethodException e) {
						throw new ExpansionException(e);
					}
				}
			}
			// Access through an iterator-typed binding becomes a CounterFunction that replaces the
			// plain feature call.
			if ((binding instanceof TypedClone)
					&& (((TypedClone) binding).getType() instanceof IteratorType)) {
				// iterator access is translated into a counter function
				final CounterFunction function = new CounterFunction();
				function.setKind(featureCall.getKind());
				function.setName(featureCall.getName());
				function.addChild((TreeNode) featureCall.getReceiver());
				function.setReceiver(featureCall.getReceiver());
				featureCall.setParent((TreeNode) null);
				return function;
			}
		}
		return featureCall;
	}

	/**
	 * Binds featureCall by trying, in order: a static property written Type::name, a variable of
	 * the execution context, a property of the target's type (or of "this" when there is no
	 * target), the same property on a collection's element type, and finally a type name. When
	 * nothing matches, the node gets an error annotation and the logger gets a report.
	 */
	private void resolveFeatureAccess(final FeatureCall fCall, final com.velmetia.ast.Variable featureCall,
			final TemplateContext ctx) {
		final ExecutionContext eCtx = ctx.getExecutionContext();
		final Set issues = ctx.getAnalysisIssues();
		Type objectType = null;
		final String fullyQualifiedName = fCall.getName().toString();
		if (fCall.getTarget() == null) {
			// For example, Color::RED is tried as the static property RED of type Color, and the
			// node is then bound to Color itself.
			if (fullyQualifiedName.indexOf("::") != -1) {
				final int length = fullyQualifiedName.lastIndexOf("::");
				// the type-reference could be a enum expression
				final Type type = eCtx.getTypeForName(fullyQualifiedName.substring(0, length));
				if (type != null) {
					final StaticProperty property = type.getStaticProperty(fullyQualifiedName.substring(length
							+ "::".length()));
					if (property != null) {
						property.getReturnType();
						bindClassHandler(featureCall, type, null, ctx);
						return;
					}
				}
			}

			// A variable reuses the binding recorded for a node with the same cache, copied so the
			// reference can be rebound on its own; with no recorded binding it is left unbound.
			if (eCtx.getVariable(fullyQualifiedName) != null) {
				final TypedClone result = ctx.getClones().get(featureCall.getCache());
				if (result != null) {
					featureCall.setKind(result.copy());
				} else {
					featureCall.setKind((FeatureBinding) null);
				}
				return;
			}
			// An implicit target is "this", whose static type is the variable's value.
			final Variable thisVar = eCtx.getVariable("this");
			if (thisVar != null) {
				objectType = (Type) thisVar.getValue();
			}
		} else {
			// An explicit target is typed by analysing it.
			objectType = fCall.getTarget().analyze(eCtx, issues);
		}

		if (objectType != null) {
			final Property property = objectType.getProperty(fullyQualifiedName);
			if (property != null) {
				if (fCall.getTarget() == null) {
					// For an implicit target, resolveThisType adds the "this" receiver and may
					// narrow the type to the bound node's subtype.
					objectType = resolveThisType(featureCall, fCall, ctx);
				}

				ClassHandler targetHandler;
				try {
					targetHandler = getFeatureAccess().getClassHandlerForType(objectType);
				} catch (final ClassNotFoundException e) {
					throw new ExpansionException("Classloader problems?", e);
				}
				// The property's return type binds the node, with the target's handler as extra
				// handler, and the target handler's field of the same name becomes the feature
				// handler.
				bindClassHandler(featureCall, property.getReturnType(), targetHandler, ctx);
				if (targetHandler != null) {
					try {
						final FieldHandler field = targetHandler.getField(fullyQualifiedName);
						featureCall.getKind().setFeatureHandler(field);
					} catch (final NoSuchFieldException e) {
						throw new ExpansionException("Inconsistent feature abstraction.", e);
					}
				}
				return;
			}
			// property collection access?
			if (objectType instanceof ParameterizedType) {
				final Property collectionProperty = ((ParameterizedType) objectType).getInnerType().getProperty(
						fullyQualifiedName);

				if (collectionProperty != null) {
					// Property access on a collection maps over its elements and flattens one
					// level. persons.name gives a list of String when name is a String, and a list
					// of Address when name is a list of Address.
					Type returnType = collectionProperty.getReturnType();
					if (returnType instanceof ParameterizedType) {
						returnType = ((ParameterizedType) returnType).getInnerType();
					}
					final Type expType = eCtx.getListType(returnType);
					ClassHandler targetHandler;
					try {
						targetHandler = getFeatureAccess().getClassHandlerForType(objectType);
					} catch (final ClassNotFoundException e) {
						throw new ExpansionException("Classloader problems?", e);
					}
					bindClassHandler(featureCall, expType, targetHandler, ctx);
					return;
				}
			}
		}

		// A bare type name is a type literal: the node takes the class handler's name and is typed
		// with the type type.
		if (fCall.getTarget() == null) {
			final Type staticType = eCtx.getTypeForName(fullyQualifiedName);
			if (staticType != null) {
				try {
					featureCall.setName(getFeatureAccess().getClassHandlerForType(staticType).getName());
				} catch (final ClassNotFoundException e) {
					throw new ExpansionException("Classloader problems?", e);
				}
				ClassHandler targetHandler;
				try {
					targetHandler = getFeatureAccess().getClassHandlerForType(staticType);
				} catch (final ClassNotFoundException e) {
					throw new ExpansionException("Classloader problems?", e);
				}
				bindClassHandler(featureCall, eCtx.getTypeType(), targetHandler, ctx);
				return;
			}
		}
		// Nothing matched, so the node stays unbound.
		final ErrorStatus status = new ErrorStatus(TemplateMessage.TL_UNKNOWN_PROPERTY, new Object[] {
				ctx.getFileName(), fCall.getLine(), fullyQualifiedName });
		featureCall.addAnnotation(new StatusMessage(status));
		// also write to the logger to have clear error messages
		ctx.getLogger().report(status);
	}

	/**
	 * Maps Xtend operators to dedicated nodes, and everything else to a Method call resolved by
	 * buildCall. Binary operators need exactly one parameter and "!" needs none. A resolved call
	 * to the runtime expand method may be replaced by an inlined expansion.
	 */
	public TreeNode translateOperationCall(final OperationCall opCall, final TemplateContext ctx) {
		final String operation = opCall.getName().toString();
		final Expression[] parameters = opCall.getParams();
		final int paramCount = parameters.length;
		final Expression targetExpression = opCall.getTarget();

		Object command = null;
		if ("+".equals(operation)) {
			// String "+" yields one flat StringValueNode. An operand that translates to null, such as an
			// empty string literal, drops out: "" + x gives [x].
			if (targetExpression.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues()) instanceof StringTypeImpl) {
				final Object obj1 = dispatch(targetExpression, ctx);
				final Object obj2 = dispatch(parameters[0], ctx);
				final StringValueNode result = new StringValueNode();
				if ((obj1 == null) && (obj2 instanceof TreeNode)) {
					result.addChild((TreeNode) obj2);
					return result;
				}
				if ((obj2 == null) && (obj1 instanceof TreeNode)) {
					result.addChild((TreeNode) obj1);
					return result;
				}

				final TreeNode node1 = (TreeNode) obj1;
				final TreeNode node2 = (TreeNode) obj2;

				final StringValueNode n1 = toListNode(node1, ctx);
				final StringValueNode n2 = toListNode(node2, ctx);
				// A NullLiteral operand gives a null list and contributes nothing.
				if (n1 != null) {
					final Iterator iterator = n1.childIterator();
					while (iterator.hasNext()) {
						result.addChild((TreeNode) iterator.next());
					}
				}
				if (n2 != null) {
					final Iterator iterator = n2.childIterator();
					while (iterator.hasNext()) {
						result.addChild((TreeNode) iterator.next());
					}
					return result;
				}
				return result;
			}

			// A non-string "+" is an arithmetic Plus.
			command = new Plus();
		} else if ("&&".equals(operation)) {
			command = new Conjunction();
		} else if ("/".equals(operation)) {
			// "/" becomes a PathSeparator.
			command = new PathSeparator();
		} else if (OP_EQUALS.equals(operation)) {
			// generate an equality statement
			command = new EqualsOperator();
		} else if (">=".equals(operation)) {
			command = new MoreEqualsOperator();
		} else if (">".equals(operation)) {
			command = new MoreOperator();
		} else if ("<=".equals(operation)) {
			command = new LessEqualsCondition();
		} else if ("<".equals(operation)) {
			command = new LessCondition();
		} else if ("%".equals(operation)) {
			command = new Modulo();
		} else if ("*".equals(operation)) {
			command = new Multiply();
		} else if ("!=".equals(operation)) {
			// "!=" becomes a Not over an EqualsOperator holding both operands.
			final Not notExpresion = new Not();
			final EqualsOperator e = new EqualsOperator();

			if (paramCount != 1) {
				throw new ExpansionException("Unsupported OperationCall '" + opCall.toString() + "'.");
			}
			visitBinaryOperands(e, opCall.getTarget(), parameters[0], ctx);
			notExpresion.addChild(e);
			notExpresion.setOwner(e);
			return notExpresion;
		} else if ("||".equals(operation)) {
			command = new Or();
		} else if ("-".equals(operation)) {
			// a negative integer literal is folded into a single literal
			if ((paramCount == 0) && (opCall.getTarget() instanceof IntegerLiteral)) {
				// Unary minus on an integer literal folds into one literal, so -5 gives
				// NumberLiteral -5. Unary minus on anything else has no parameter and ends in the
				// unsupported-call exception below. Binary minus becomes a SeparatorNode.
				final String s1 = ((IntegerLiteral) opCall.getTarget()).getLiteralValue().toString();
				final NumberLiteral node = new NumberLiteral();
				node.setNumber(Integer.valueOf("-" + s1));
				return node;
			}
			command = new SeparatorNode();
		} else if ("!".equals(operation)) {
			// generate a negation
			final Not notExpression = new Not();

			if (paramCount != 0) {
				throw new ExpansionException("Unsupported OperationCall '" + opCall.toString() + "'.");
			}
			final TreeNode argument = (TreeNode) dispatch(targetExpression, ctx);
			notExpression.addChild(argument);
			notExpression.setOwner((Expressible) argument);
			return notExpression;
		}

		if (command != null) {
			if (paramCount != 1) {
				throw new ExpansionException("Unsupported OperationCall '" + opCall.toString() + "'.");
			}
			visitBinaryOperands((BinaryExpression) command, opCall.getTarget(), parameters[0], ctx);
			return (TreeNode) command;
		}

		// Parameters are translated first, with the Method as current statement and on the
		// statement stack; the target follows after the previous current statement is restored.
		final com.velmetia.ast.Method call = new com.velmetia.ast.Method();
		call.setName(operation);

		final TreeNode previousStatement = ctx.getCurrentStatement();
		ctx.setCurrentStatement(call);
		ctx.pushStatement(call);
		final List<Object> arguments = new ArrayList<Object>(dispatchAll(opCall, opCall.getParams(), ctx));
		// an empty string argument translates to nothing; it keeps its place as an empty string
		for (int i = 0; i < opCall.getParams().length; i++) {
			if (opCall.getParams()[i] instanceof StringLiteral && "".equals(((StringLiteral) opCall.getParams()[i]).getValue())) {
				arguments.add(i, new StringValueNode());
			}
		}
		ctx.popStatement();
		for (final Object obj : arguments) {
			final TreeNode argument = (TreeNode) obj;
			call.addChild(argument);
			call.addParameter((Expressible) argument);
		}
		ctx.setCurrentStatement(previousStatement);

		// The receiver is translated last, outside the call's statement context.
		if (targetExpression != null) {
			final TreeNode target = (TreeNode) dispatch(targetExpression, ctx);
			call.addChild(target);
			call.setReceiver((Expressible) target);
		}
		// Let us try to find a resolution
		final TreeNode replacement = buildCall(opCall, call, ctx);
		if (replacement instanceof com.velmetia.ast.Method) {
			final com.velmetia.ast.Method nativeCall = (com.velmetia.ast.Method) replacement;
			final FeatureBinding binding = nativeCall.getKind();
			if (binding != null) {
				// A handler identical to the cached Utility expand handler marks a runtime expand.
				// If inlining fails, a warning is logged and the call stays.
				final MethodHandler handler = getExpandMethodHandler();
				if (binding.getFeatureHandler() == handler) {
					// We have a runtime expansion call which can be inlined
					final TreeNode result = inlineListExpand(opCall, nativeCall, ctx);
					if (result != null) {
						return result;
					}
					ctx.getLogger().warn(TemplateMessage.ERROR_INLINING_EXPAND_STATEMENT,
							new Object[] { ctx.getFileName(), Integer.valueOf(opCall.getLine()), call.getCache() });
				}
			}
		}
		return replacement;
	}

	/**
	 * Turns a runtime expand call into an EXPAND translated in place. The call needs a literal
	 * template name, a target and a list literal of arguments, given directly or through variables
	 * bound in an enclosing scope, whose element types emitExtensionBody recorded. Example:
	 * expand("a::foo", x, {p, q}) becomes EXPAND a::foo FOR (T) x with ((P) list.get(0), (Q)
	 * list.get(1)), where T, P and Q are analysed types and list is the original third argument.
	 * Returns null when neither form applies.
	 */
	private TreeNode inlineListExpand(final OperationCall opCall, final com.velmetia.ast.Method call,
			final TemplateContext ctx) {
		StringLiteral templateFile;
		String typeName;
		Expression[] elements;
		List<Type> types;
		final Expression[] parameters = opCall.getParams();
		// Fewer than three arguments cannot name a template, a target and a list.
		if (parameters.length < 3) {
			return null;
		}
		final Expression p0 = parameters[0];
		final Expression p1 = parameters[1];
		final Expression p2 = parameters[2];
		if ((p0 instanceof StringLiteral) && (p2 instanceof ListLiteral)) {
			templateFile = (StringLiteral) p0;
			Type type1 = p1.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues());
			if (type1 == null) {
				ctx.getLogger().report(
						new ErrorStatus(TemplateMessage.TL_TYPE_OF_VARIABLE_NOT_FOUND, new Object[] {
								ctx.getFileName(), opCall.getLine(), p1 }));
				type1 = ctx.getExecutionContext().getObjectType();
			}
			// Only the name of the target's type is kept, for the cast built below.
			typeName = type1.getName();
			elements = ((ListLiteral) p2).getElements();

			types = new ArrayList<Type>();
			for (final Expression expression : elements) {
				Type type = expression.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues());
				if (type == null) {
					ctx.getLogger().report(
							new ErrorStatus(TemplateMessage.TL_TYPE_OF_VARIABLE_NOT_FOUND, new Object[] {
									ctx.getFileName(), opCall.getLine(), expression }));
					type = ctx.getExecutionContext().getObjectType();
				}
				types.add(type);
			}
		} else {
			// the arguments may be bound to variables of an enclosing scope
			final TemplateContext.ExpressionBinding eb0 = ctx.findVariable(p0.toString());
			final TemplateContext.ExpressionBinding eb1 = ctx.findVariable(p1.toString());
			final TemplateContext.ExpressionBinding eb2 = ctx.findVariable(p2.toString());
			if ((eb0 == null) || (eb1 == null) || (eb2 == null)) {
				return null;
			}
			// The bound expressions must themselves be a string literal and a list literal.
			final Expression templateExpression = eb0.getExpression();
			final Expression listExpression = eb2.getExpression();
			if (!(templateExpression instanceof StringLiteral) || !(listExpression instanceof ListLiteral)) {
				return null;
			}
			templateFile = (StringLiteral) templateExpression;
			typeName = eb1.getType().getName();
			elements = ((ListLiteral) listExpression).getElements();
			// In the bound form, the element types are those recorded on the list's binding.
			types = eb2.getCallTypes();
		}
		// The target is cast to its analysed type, so the expansion sees it with that type.
		final Cast bestType = new Cast(expressionFactory.createIdentifier(typeName), p1);

		int index = 0;
		final Expression[] paramArray = new Expression[elements.length];
		// Each argument is fetched by index from the original list expression with get, and cast
		// to its element type.
		for (final Expression arg : elements) {
			final IntegerLiteral indexOfArgument = new IntegerLiteral(expressionFactory.createIdentifier(String
					.valueOf(index)));
			final OperationCall call1 = new OperationCall(expressionFactory.createIdentifier("get"), parameters[2],
					new Expression[] { indexOfArgument });

			Type interfaceType;
			// Missing element types are reported and fall back to Object.
			if (types.size() > index) {
				interfaceType = types.get(index);
			} else {
				ctx.getLogger().report(
						new ErrorStatus(TemplateMessage.TL_TYPE_OF_VARIABLE_NOT_FOUND, new Object[] {
								ctx.getFileName(), opCall.getLine(), arg }));
				interfaceType = ctx.getExecutionContext().getObjectType();
			}

			paramArray[index] = new Cast(expressionFactory.createIdentifier(interfaceType.getName()), call1);
			index++;
		}

		// The template literal's value becomes the EXPAND's definition name.
		final Identifier templateRef = expressionFactory.createIdentifier(templateFile.getValue());
		final ExpandStatement intermediateStatement = new ExpandStatement(templateRef, bestType, null, paramArray,
				false, false);
		// The synthetic statement gets the current definition as its container, so an implicit
		// "this" can find its target type.
		intermediateStatement.setContainingDefinition(ctx.getTemplate().getDefinition());

		final ExpansionContext expContext = ctx.getMetadata();
		expContext.setExecutionContext(ctx.getExecutionContext());
		final DefinitionInfo savedInfo = expContext.getCurrentInfo();
		expContext.setCurrentInfo(ctx.getTemplate());
		// The scope registry handles the synthetic statement before visitExpand, which rejects a
		// statement missing from the template's reference map. For that call the current info is
		// set to this template, and it is restored afterwards.
		generator.getScopeRegistry().handleExpand(intermediateStatement, expContext);
		expContext.setCurrentInfo(savedInfo);

		final TreeNode result = visitExpand(intermediateStatement, ctx);

		// The expansion is wrapped in an "if (true)" splice whose parameters are a copy of the
		// true literal and the original call.
		final ExtensionVariable splice = new ExtensionVariable();
		final com.velmetia.ast.IfStatement branch = new com.velmetia.ast.IfStatement();
		splice.setContent(branch);
		final TermWrapper condition = new TermWrapper();
		branch.setTerm(condition);
		branch.addChild(condition);
		final com.velmetia.ast.BooleanLiteral trueCondition = new com.velmetia.ast.BooleanLiteral();
		trueCondition.setValue(true);
		condition.addChild(trueCondition);
		condition.setOperand(trueCondition);
		final Block2 block = new Block2();
		branch.setCondition(block);
		branch.addChild(block);
		block.addChild(result);

		final com.velmetia.ast.BooleanLiteral target = (com.velmetia.ast.BooleanLiteral) trueCondition.copy();
		splice.addChild(target);
		splice.addParameter(target);
		splice.addChild(call);
		splice.addParameter(call);

		return splice;
	}

	/**
	 * Resolves a Method call and returns the node to use. Argument types are analysed first, and
	 * an untyped argument returns the call unbound. Without a target, an extension taking the
	 * arguments is tried before "this" becomes the receiver. Then come, in order: an operation of
	 * the target type, an extension taking the target first, and for collections the element
	 * type's operation or extension, mapped to a list. If none matches, the call is returned with
	 * an error annotation.
	 */
	private TreeNode buildCall(final OperationCall opCall, final com.velmetia.ast.Method call, final TemplateContext ctx) {
		final String operation = opCall.getName().toString();
		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		final Set issues = ctx.getAnalysisIssues();
		final Type targetType;
		final Expression[] parameters = opCall.getParams();
		final Type[] argTypes = new Type[parameters.length];
		final List<ClassHandler> instanceTypes = new LinkedList<ClassHandler>();

		if (parameters.length > 0) {
			for (int i = 0; i < parameters.length; i++) {
				argTypes[i] = parameters[i].analyze(eCtx, issues);
				// Handlers are collected in argument order for findOperationHandler.
				if (argTypes[i] == null) {
					return call;
				}
				try {
					instanceTypes.add(getFeatureAccess().getClassHandlerForType(argTypes[i]));
				} catch (final ClassNotFoundException e) {
					throw new ExpansionException("Classloader problems?", e);
				}
			}
		}

		if (opCall.getTarget() == null) {
			final Extension ext = eCtx.getExtensionForTypes(operation, argTypes);
			if (ext != null) {
				final Type returnType = ext.getReturnType(argTypes, eCtx, issues);

				final boolean nullValued = returnType instanceof VoidType;

				// An extension that yields no node is replaced, after a warning, by an empty text
				// list.
				final TreeNode statement = emitExtension(call, opCall, ext, returnType, argTypes, ctx, false);
				if (statement != null) {
					return statement;
				}
				ctx.getLogger().warn(TemplateMessage.TL_EMPTY_EXTENSION,
						new Object[] { ctx.getFileName(), Integer.valueOf(opCall.getLine()), call });
				final StringValueNode listNode = new StringValueNode();
				listNode.appendChild(new TextNode());
				return listNode;
			}
			// No extension matched, so the call is resolved on "this", which becomes its receiver.
			targetType = resolveThisType(call, opCall, ctx);
		} else {
			targetType = opCall.getTarget().analyze(eCtx, issues);
		}

		// An untyped target, or a missing "this", leaves the call unbound.
		if (targetType == null) {
			return call;
		}

		final ClassHandler targetHandler;
		try {
			targetHandler = getFeatureAccess().getClassHandlerForType(targetType);
		} catch (final ClassNotFoundException e) {
			throw new ExpansionException("Classloader problems?", e);
		}
		final Operation op = targetType.getOperation(operation, argTypes);
		if (op != null) {
			// The call is typed with the operation's return type and the target's handler as
			// extra; the method handler is looked up only when the target has a handler.
			bindClassHandler(call, op.getReturnType(targetType, argTypes), targetHandler, ctx);
			if (targetHandler != null) {
				final MethodHandler methodHandler = findOperationHandler(opCall, call, operation, instanceTypes,
						targetHandler, ctx);
				if ((methodHandler != null) && (call.getKind() != null)) {
					call.getKind().setFeatureHandler(methodHandler);
				}
			}
			return call;
		}

		// maps on type select or defined extension
		final TreeNode extension = emitTypedOperation(call, opCall, targetType, argTypes, ctx, false);
		if (extension != null) {
			return extension;
		}
		// extend to collection support
		if (targetType instanceof ParameterizedType) {
			final Type innerType = ((ParameterizedType) targetType).getInnerType();

			// Example: shapes.area(), with area defined on Shape, maps the element type's
			// operation over the collection and types the call as a list of its return type,
			// flattened one level as for properties.
			final Operation opEx = innerType.getOperation(operation, argTypes);
			if (opEx != null) {
				Type returnType = opEx.getReturnType();
				if (returnType instanceof ParameterizedType) {
					returnType = ((ParameterizedType) returnType).getInnerType();
				}
				bindClassHandler(call, eCtx.getListType(returnType), targetHandler, ctx);
				return call;
			}

			// Failing that, an extension on the element type is tried with useList set.
			final TreeNode collExt = emitTypedOperation(call, opCall, innerType, argTypes, ctx, true);
			if (collExt != null) {
				return collExt;
			}
		}

		final ErrorStatus status = new ErrorStatus(TemplateMessage.TL_OPERATION_NOT_FOUND, new Object[] {
				ctx.getFileName(), opCall.getLine(), opCall, targetType.getName() });
		call.addAnnotation(new StatusMessage(status));
		// also write to the logger to have clear error messages
		ctx.getLogger().report(status);
		return call;
	}

	/**
	 * Returns the first method of targetHandler with the operation's name and arity whose every
	 * parameter equals, or is assignable from, the argument handler at the same position; an
	 * argument handler named Void matches any parameter. With no match, a warning is logged and
	 * null is returned.
	 */
	private MethodHandler findOperationHandler(final OperationCall opCall, final com.velmetia.ast.Method call,
			final String operation, final List<ClassHandler> argTypes, final ClassHandler targetHandler,
			final TemplateContext ctx) {
		for (final Iterator i = targetHandler.iteratorOfMethods(); i.hasNext();) {
			final MethodHandler handler = (MethodHandler) i.next();
			if (operation.equals(handler.getName()) && (argTypes.size() == handler.sizeOfParameterTypes())) {
				int count = 0;
				boolean found = true;
				for (final Iterator typeHandlers = handler.iteratorOfParameterTypes(); typeHandlers.hasNext();) {
					final ClassHandler types = (ClassHandler) typeHandlers.next();
					final ClassHandler arg = argTypes.get(count++);
					// some simple checks if the arguments match the method
					if (!arg.equals(types) && !types.isAssignableFrom(arg) && !"Void".equals(arg.getName())) {
						found = false;
						break;
					}
				}
				if (found) {
					return handler;
				}
			}
		}
		ctx.getLogger().warn(TemplateMessage.TL_METHODHANDLER_NOT_FOUND,
				new Object[] { ctx.getFileName(), Integer.valueOf(opCall.getLine()), call });
		return null;
	}

	/**
	 * Looks up Utility.expand once and caches it. This Utility is the codegen.oaw.util class, not
	 * the codegen.util class used for the path prefix in emitFile. A missing class or method is
	 * rethrown unchecked.
	 */
	private MethodHandler getExpandMethodHandler() {
		if (expandMethodHandler == null) {
			try {
				final ClassHandler handler = getFeatureAccess().getClassHandler(
						com.velmetia.codegen.oaw.util.Utility.class.getName());
				final String p1 = String.class.getName();
				final String p2 = Object.class.getName();
				final String p3 = List.class.getName();
				final String p4 = WhitespacePreservingOutput.class.getName();
				expandMethodHandler = handler.getMethod("expand", new String[] { p1, p2, p3, p4 });
			} catch (final ClassNotFoundException ex) {
				throw new RuntimeException(ex);
			} catch (final NoSuchMethodException ex) {
				throw new RuntimeException(ex);
			}
		}
		return expandMethodHandler;
	}

	/**
	 * Sets the implicit "this" receiver on featureCall and returns its type; returns null, with no
	 * receiver, when the execution context has no "this". When the scope binds "this" to a node, a
	 * copy of that node becomes the receiver, and the type narrows to the node's bound type if
	 * that is a subtype: declared Shape bound to a Circle node gives Circle. Otherwise a new
	 * "this" Variable of the declared type becomes the receiver.
	 */
	private Type resolveThisType(final com.velmetia.ast.Variable featureCall, final FeatureCall fCall, final TemplateContext ctx) {
		final Variable var = ctx.getExecutionContext().getVariable("this");
		if (var != null) {
			Type targetType = (Type) var.getValue();
			final TemplateContext.ExpressionBinding binding = ctx.findVariable("this");
			if ((binding != null) && (binding.getDefinition() != null)) {
				final TreeNode definition = (TreeNode) unwrapNode(binding.getDefinition());
				if (definition instanceof com.velmetia.ast.Variable) {
					final com.velmetia.ast.Variable expressionNode = (com.velmetia.ast.Variable) definition;
					if (expressionNode.getKind() instanceof TypedClone) {
						final Type bindingType = ((TypedClone) expressionNode.getKind()).getType();
						if (targetType.isAssignableFrom(bindingType)) {
							targetType = bindingType;
						}
					}
				}
				featureCall.addChild(definition);
				featureCall.setReceiver((Expressible) definition);
			} else {
				final com.velmetia.ast.Variable left = new com.velmetia.ast.Variable();
				left.setName("this");
				bindClassHandler(left, targetType, null, ctx);
				featureCall.addChild(left);
				featureCall.setReceiver(left);
			}
			return targetType;
		}
		return null;
	}

	/**
	 * Tries an extension whose first parameter is the target: x.f(a) looks up f with the types of
	 * x and a. A node different from call is returned as it is. Otherwise call, bound in place, is
	 * returned when the extension has a return type, after being retyped as a list of the inner
	 * return type when useList is set. Returns null when no extension applies or it has no return
	 * type.
	 */
	private TreeNode emitTypedOperation(final com.velmetia.ast.Method call, final OperationCall opCall,
			final Type targetType, final Type[] argTypes, final TemplateContext ctx, final boolean useList) {
		final String operation = call.getName();
		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		final Type targetTypes[] = new Type[argTypes.length + 1];
		targetTypes[0] = targetType;
		System.arraycopy(argTypes, 0, targetTypes, 1, argTypes.length);
		final Extension extension = eCtx.getExtensionForTypes(operation, targetTypes);
		if (extension != null) {
			Type returnType = extension.getReturnType(targetTypes, eCtx, ctx.getAnalysisIssues());
			final TreeNode bestCall = emitExtension(call, opCall, extension, returnType, targetTypes, ctx, true);

			if (bestCall != call) {
				return bestCall;
			}
			if (useList && (returnType != null)) {
				if (returnType instanceof ParameterizedType) {
					returnType = ((ParameterizedType) returnType).getInnerType();
				}
				final Type listType = eCtx.getListType(returnType);
				if (listType != null) {
					bindClassHandler(call, listType, null, ctx);
				}
			}
			if (returnType != null) {
				return call;
			}
		}
		return null;
	}

	/**
	 * Collected once from every reverse provider; changes made to the providers afterwards are not
	 * seen.
	 */
	private Set<MethodHandler> collectExpandMethods() {
		if (expandMethodCache == null) {
			expandMethodCache = new LinkedHashSet<MethodHandler>();
			for (final ReverseProviderBase mapping : ReversePlugin.getInstance().getProviders()) {
				final Set<MethodHandler> expandMethods = mapping.getAliasMethods();
				if (expandMethods != null) {
					expandMethodCache.addAll(expandMethods);
				}
			}
		}
		return expandMethodCache;
	}

	/**
	 * An expression extension already on the context's extension stack is being translated, so its
	 * call gets a separate body instead of being inlined again, which ends recursive extensions.
	 * The stack and the context's file name are restored in finally, even when translation fails.
	 */
	private TreeNode emitExtension(final com.velmetia.ast.Method call, final OperationCall opCall, final Extension extension,
			final Type signatureType, final Type[] argTypes, final TemplateContext ctx, final boolean useList) {
		final Stack<Extension> extensions = ctx.getExtensions();
		boolean inlineChildren = true;
		if (extensions.contains(extension)) {
			inlineChildren = false;
		}
		extensions.push(extension);

		final String fileName = ctx.getFileName();
		// Switching the file name makes messages raised while the extension is translated point to
		// the extension's file.
		try {
			ctx.setFileName(extension.getExtensionFile().getFileName());
			return emitExtensionBody(call, opCall, extension, signatureType, argTypes, ctx, useList, inlineChildren);
		} finally {
			extensions.pop();
			ctx.setFileName(fileName);
		}
	}

	/**
	 * Translates one extension call according to its kind. A Java extension becomes a static
	 * Method call on its Java type, bound to the reflected method's handler. An expression
	 * extension is inlined by translating its expression with the formal parameters bound to the
	 * argument nodes or, when recursive, gets a separate body invoked from an "if (true)" splice.
	 * Other extensions only bind call to the return type. The extension file's timestamp is
	 * recorded on the root body afterwards.
	 */
	private TreeNode emitExtensionBody(final com.velmetia.ast.Method call, final OperationCall opCall,
			final Extension extension, final Type signatureType, final Type[] argTypes, final TemplateContext ctx,
			final boolean useList, final boolean inlineChildren) {
		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		final Set issues = ctx.getAnalysisIssues();
		// This module comes from the context, not from the builder's own cached one.
		final FeatureAccessModule featureAccess = ctx.getFeatureAccessModule();
		TreeNode result = null;
		if (extension instanceof JavaExtensionStatement) {
			// Java extension: call the Java method directly
			getOutputBuilder().setDirty(extension, false);

			final JavaExtensionStatement javaExt = (JavaExtensionStatement) extension;

			// The receiver is a Variable named by the Java type; it is bound below to that type's
			// class handler.
			final com.velmetia.ast.Variable target = new com.velmetia.ast.Variable();
			target.setName(javaExt.getJavaType().toString());

			final com.velmetia.ast.Method fCall = new com.velmetia.ast.Method();
			fCall.setReceiver(target);
			fCall.setName(javaExt.getJavaMethodName());
			fCall.addChild(target);

			// With useList, the call's receiver becomes the first argument of the static call.
			if (useList) {
				final TreeNode arg = (TreeNode) call.getReceiver();
				fCall.addParameter((Expressible) arg);
				fCall.addChild(arg);
			}

			final Iterator iterator = call.parameterIterator();
			while (iterator.hasNext()) {
				final TreeNode node = (TreeNode) iterator.next();
				fCall.addParameter((Expressible) node);
				fCall.addChild(node);
			}

			MethodHandler mHandler = null;
			try {
				final ClassHandler cHandler = featureAccess.getClassHandler(target.getName());
				target.setKind(new TypedClone(target, cHandler, signatureType));
				// Parameter handlers come from the reflected Java method, so the handler matches
				// the exact Java signature.
				final Method method = javaExt.getJavaMethod(eCtx, issues);
				if (method == null) {
					throw new ExpansionException("Could not find Java method for extension " + javaExt);
				}
				final Class<?>[] pTypes = method.getParameterTypes();
				final List<ClassHandler> pCHandlers = new LinkedList<ClassHandler>();
				for (final Class<?> pType : pTypes) {
					pCHandlers.add(featureAccess.getClassHandler(pType.getName()));
				}
				mHandler = cHandler.getMethod(fCall.getName(), pCHandlers);
				fCall.setKind(new TypedClone(fCall, mHandler, cHandler, signatureType));
			} catch (final ClassNotFoundException e) {
				throw new RuntimeException("Classloader problems?", e);
			} catch (final NoSuchMethodException e) {
				throw new ExpansionException(e.getMessage(), e);
			}

			result = fCall;

			if (collectExpandMethods().contains(mHandler)) {
				// expand methods get an additional id argument
				final int id = getOutputBuilder().countNodes();
				// Alias expand methods receive, as last argument, the layout context's node count
				// at this point, held in a CopyableIntegerNode so copies keep it.
				final CopyableIntegerNode idNode = new CopyableIntegerNode();
				idNode.setNumber(Integer.valueOf(id));
				fCall.addParameter(idNode);
				fCall.addChild(idNode);
			}

			getOutputBuilder().clearAll();
		} else if (extension instanceof ExpressionExtensionStatement) {
			// Xtend expression extension: the extension expression is inlined
			final Expression expression = ((ExpressionExtensionStatement) extension).getExpression();
			// With useList, the receiver is moved in front of the parameters to match the
			// extension's first formal parameter.
			if (useList) {
				final TreeNode hcBody = (TreeNode) call.getReceiver();
				call.insertParameterAt(0, (Expressible) hcBody);
				call.insertChildAt(0, hcBody);
				call.setReceiver(null);
			}

			// moving the data into local parameter variables
			int count = 0;
			// The extension's expression sees only its formal parameters, typed by position from
			// argTypes, in the extension file's resource.
			XpandExecutionContext context = (XpandExecutionContext) ((XpandExecutionContext) eCtx
					.cloneWithoutVariables()).cloneWithResource(extension.getExtensionFile());
			final List<DeclaredParameter> declaredParameters = extension.getFormalParameters();
			for (final DeclaredParameter parameter : declaredParameters) {
				final String formalParameterName = parameter.getName().toString();
				final Type argType = argTypes[count++];
				context = (XpandExecutionContext) context.cloneWithVariable(new Variable(formalParameterName, argType));
			}

			int i = 0;
			final TemplateContext.Scope scope = ctx.pushScope(false);
			final Iterator iterator = call.parameterIterator();
			while (iterator.hasNext()) {
				final TreeNode argument = (TreeNode) iterator.next();
				final String name = declaredParameters.get(i).getName().toString();
				final Expression definition;
				// With useList, formal 0 corresponds to the call's target and formal i to
				// parameter i - 1, so x.f(a, b) binds the formals to x, a and b.
				if (useList && (i <= 0)) {
					definition = opCall.getTarget();
				} else {
					int i1;
					if (useList) {
						i1 = i - 1;
					} else {
						i1 = i;
					}
					definition = opCall.getParams()[i1];
				}
				final TemplateContext.ExpressionBinding binding = scope.define(name, definition, (Expressible) argument, argTypes[i]);
				// For a list literal argument, the element types are recorded on the binding;
				// inlineListExpand reads them back.
				if (definition instanceof ListLiteral) {
					for (final Expression ml : ((ListLiteral) definition).getElements()) {
						Type type = ml.analyze(eCtx, issues);
						if (type == null) {
							ctx.getLogger().report(
									new ErrorStatus(TemplateMessage.TL_TYPE_OF_VARIABLE_NOT_FOUND, new Object[] {
											ctx.getFileName(), opCall.getLine(), ml }));
							type = context.getObjectType();
						}
						binding.addCallType(type);
					}
				}
				i++;
			}
			// The caller's context is restored once the extension has been translated.
			ctx.setExecutionContext(context);
			// A recursive extension gets a separate body, called through a MacroInvocation inside an
			// "if (true)" splice. The arguments are duplicated, so the original call keeps its own
			// nodes.
			if (!inlineChildren) {
				// recursive extension call: generate a separate call site. Its layout node is recorded
				// when its body is first expanded; a reused body's recorded node is linked under this
				// call by the expander (recording this node again linked it under itself).
				if (generator.getExpansionState().getElementOwners().get(expression) == null) {
					getOutputBuilder().addElement(expression);
				}

				// The separate body runs in an entry context built on the extension's execution
				// context, with one body parameter per formal, in declared order.
				final TemplateContext ectx = ctx.enterEntry(context, ctx.getTemplate());

				// The splice holds an "if (true)" IfStatement whose block receives the
				// MacroInvocation, and it is typed with the extension's return type.
				final ExtensionVariable splice = new ExtensionVariable();
				final com.velmetia.ast.IfStatement branch = new com.velmetia.ast.IfStatement();
				splice.setContent(branch);
				final TermWrapper condition = new TermWrapper();
				branch.setTerm(condition);
				branch.addChild(condition);
				final com.velmetia.ast.BooleanLiteral trueCondition = new com.velmetia.ast.BooleanLiteral();
				trueCondition.setValue(true);
				condition.setOperand(trueCondition);
				condition.addChild(trueCondition);
				final Block2 block = new Block2();
				branch.setCondition(block);
				branch.addChild(block);
				bindClassHandler(splice, signatureType, null, ctx);

				final MacroInvocation result1 = new MacroInvocation();
				ectx.setCurrentStatement(result1);
				block.addChild(result1);

				for (final DeclaredParameter parameter : declaredParameters) {
					final com.velmetia.ast.Variable left = new com.velmetia.ast.Variable();
					left.setName(parameter.getName().toString());
					ectx.getBody().addParameter(left);
				}
				// The body is expanded with inlining off and is named after the extension.
				final OawSingleLineStatement compiledBody = generator.expandElement(expression, ectx, inlineChildren,
						ctx.getLogger());

				compiledBody.setName(extension.getNameString(context));
				final NamedItemSet callSite = new NamedItemSet();
				callSite.setName(expression.toString());
				callSite.addItem(compiledBody);
				ctx.getBody().addTag(callSite);

				result1.setExpansion(compiledBody);
				result1.setCallee(callSite);
				result1.setDeclaration(getRegistry().createLocal(callSite.getName()));

				// Without useList, a receiver, if present, is copied in as the first actual
				// parameter. The call's parameters follow as copies, so the original call keeps
				// its own nodes.
				if (!useList) {
					final TreeNode bodyNode = (TreeNode) call.getReceiver();
					if (bodyNode != null) {
						final TreeNode bodyCopy = bodyNode.copy();
						result1.addActualParameter((Expressible) bodyCopy);
						result1.addChild(bodyCopy);
					}
				}

				final Iterator iterator1 = call.parameterIterator();
				while (iterator1.hasNext()) {
					final TreeNode node2 = ((TreeNode) iterator1.next()).copy();
					result1.addActualParameter((Expressible) node2);
					result1.addChild(node2);
				}

				result = splice;
			} else {
				// The inlined expression is translated with the extension marked not dirty, and
				// the layout context is cleared afterwards.
				getOutputBuilder().setDirty(extension, false);
				final TreeNode node = (TreeNode) dispatch(expression, ctx);
				getOutputBuilder().clearAll();
				// An inlined result that is an unbound Variable takes the extension's return type.
				if (node instanceof com.velmetia.ast.Variable) {
					final com.velmetia.ast.Variable node2 = (com.velmetia.ast.Variable) node;
					if (node2.getKind() == null && signatureType != null) {
						bindClassHandler(node2, signatureType, null, ctx);
					}
				}
				result = node;
			}
			ctx.popScope();
			ctx.setExecutionContext(eCtx);
		} else {
			getOutputBuilder().setDirty(extension, false);
			// Other extension kinds are not translated: the call is only typed with the return
			// type when it is known, and result stays null.
			if (signatureType != null) {
				bindClassHandler(call, signatureType, null, ctx);
			}
			getOutputBuilder().clearAll();
		}
		final ExtensionFile ofile = extension.getExtensionFile();

		final OawSingleLineStatement theline = ctx.getRootBody();
		// The extension file's timestamp is recorded on the root body for all three kinds.
		generator.recordTimestamp(ofile.getFileName(), theline, ctx.getLogger());
		return result;
	}

	/**
	 * A null operand becomes a NullLiteral (the null literal), so left and right are always set.
	 * Each operand is visited with expression as the statement.
	 */
	private void visitBinaryOperands(final BinaryExpression expression, final Expression left, final Expression right,
			final TemplateContext ctx) {
		ctx.pushStatement(expression);
		TreeNode operand = (TreeNode) dispatch(left, ctx);
		ctx.popStatement();
		if (operand == null) {
			operand = new com.velmetia.ast.NullLiteral();
		}
		expression.addChild(operand);
		expression.setLeftOperand((Expressible) operand);
		ctx.pushStatement(expression);
		TreeNode operand2 = (TreeNode) dispatch(right, ctx);
		ctx.popStatement();
		if (operand2 == null) {
			operand2 = new com.velmetia.ast.NullLiteral();
		}
		expression.addChild(operand2);
		expression.setRightOperand((Expressible) operand2);
	}

	/**
	 * Global constants are inlined. A String becomes a list with one TextNode, a Boolean a
	 * literal, a Number an int literal. Any other value becomes a name bound to the handler of the
	 * value. An unknown variable gives an unbound node and a warning.
	 */
	public TreeNode translateGlobalVarExpression(final GlobalVarExpression expr, final TemplateContext ctx) {
		final String varName = expr.getVarName();
		// Only global variables are consulted here; a local with the same name plays no part.
		final Variable var = ctx.getExecutionContext().getGlobalVariables().get(varName);
		if (var == null) {
			ctx.getLogger().warn(TemplateMessage.TL_UNKNOWN_VARIABLE,
					new Object[] { ctx.getFileName(), Integer.valueOf(expr.getLine()), varName });
			final com.velmetia.ast.Variable node = new com.velmetia.ast.Variable();
			node.setName(varName);
			return node;
		}

		final Object value = var.getValue();
		final TreeNode node;
		if (value instanceof String) {
			final String param = (String) value;
			final StringValueNode n2 = new StringValueNode();
			final TextNode n3 = new TextNode();
			n2.addChild(n3);
			n3.setLiteral(param);
			node = n2;
		} else if (value instanceof Boolean) {
			final com.velmetia.ast.BooleanLiteral lit = new com.velmetia.ast.BooleanLiteral();
			if (((Boolean) value).booleanValue()) {
				lit.setValue(true);
			}
			node = lit;
		} else if (value instanceof Number) {
			final NumberLiteral lit = new NumberLiteral();
			lit.setNumber((Number) value);
			node = lit;
		} else {
			// Any other kind of value is bound to the class handler found for the value object
			// itself.
			final com.velmetia.ast.Variable n = new com.velmetia.ast.Variable();
			n.setName(varName);
			try {
				n.setKind(new FeatureBinding(n, getFeatureAccess().getClassHandler(value)));
				node = n;
			} catch (final ClassNotFoundException ex) {
				throw new ExpansionException("Classloader problems?", ex);
			}
		}
		return node;
	}

	/**
	 * A Boolean-typed if expression becomes pure logic: c && t, or (c && t) || (!c && e) when
	 * there is an else, where the negated c is a copy. Any other type becomes an ExtensionVariable
	 * around an IfStatement, whose parameters list a copy of the condition and the non-null branch
	 * nodes. Literal true returns the then node. With a kept else, a null-literal else returns the
	 * then node; otherwise a false literal or a null-literal then part returns the else node.
	 */
	public Object translateIfExpression(final IfExpression expr, final TemplateContext ctx) {
		if (expr.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues()) == ctx.getExecutionContext()
				.getBooleanType()) {
			final Conjunction result = new Conjunction();
			final TreeNode expressionCall = (TreeNode) dispatch(expr.getCondition(), ctx);
			final TreeNode thenPart = (TreeNode) dispatch(expr.getThenPart(), ctx);

			result.addChild(expressionCall);
			result.addChild(thenPart);

			result.setLeftOperand((Expressible) expressionCall);
			result.setRightOperand((Expressible) thenPart);

			if (expr.getElsePart() == null) {
				return result;
			}
			final Conjunction paramNode2 = new Conjunction();
			final Not nc = new Not();
			final TreeNode clone = expressionCall.copy();
			nc.addChild(clone);
			nc.setOwner((Expressible) clone);
			final TreeNode elseBlock = (TreeNode) dispatch(expr.getElsePart(), ctx);

			paramNode2.addChild(nc);
			paramNode2.addChild(elseBlock);
			paramNode2.setLeftOperand(nc);
			paramNode2.setRightOperand((Expressible) elseBlock);

			final Or orNode = new Or();
			orNode.addChild(result);
			orNode.addChild(paramNode2);
			orNode.setLeftOperand(result);
			orNode.setRightOperand(paramNode2);
			return orNode;
		}
		final ExtensionVariable result = new ExtensionVariable();
		final com.velmetia.ast.IfStatement statement = new com.velmetia.ast.IfStatement();
		result.setContent(statement);
		final TermWrapper nodeList = new TermWrapper();
		statement.setTerm(nodeList);
		statement.addChild(nodeList);
		final TreeNode expressionCall = (TreeNode) dispatch(expr.getCondition(), ctx);
		nodeList.setOperand((Expressible) expressionCall);
		nodeList.addChild(expressionCall);

		// A null condition adds no parameter.
		if (expressionCall != null) {
			final TreeNode paramNode = expressionCall.copy();
			result.addParameter((Expressible) paramNode);
			result.addChild(paramNode);
		}

		boolean sthenCondition = false;
		boolean selseCondition = false;

		// A literal condition decides the branch at translation time.
		if (expressionCall instanceof com.velmetia.ast.BooleanLiteral) {
			if (((com.velmetia.ast.BooleanLiteral) expressionCall).isValue()) {
				sthenCondition = true;
			} else {
				selseCondition = true;
			}
		}

		// new block for the then part
		final Block2 block = new Block2();
		statement.setCondition(block);
		statement.addChild(block);
		// The then part is translated after the block is attached; when the early return for a
		// true literal is taken, the IfStatement goes unused.
		final TreeNode thenRefBody = (TreeNode) dispatch(expr.getThenPart(), ctx);
		if (thenRefBody instanceof com.velmetia.ast.NullLiteral) {
			selseCondition = true;
		}

		if (sthenCondition) {
			return thenRefBody;
		}
		block.addChild(thenRefBody);
		if (thenRefBody != null) {
			result.addParameter((Expressible) thenRefBody);
		}

		if (expr.getElsePart() != null) {
			final LinkedPair elseCond = new LinkedPair();
			statement.setElseStatement(elseCond);
			statement.addChild(elseCond);
			final Block2 elseBlock = new Block2();
			elseCond.setFirst(elseBlock);
			elseCond.addChild(elseBlock);
			final TreeNode elseRefBody = (TreeNode) dispatch(expr.getElsePart(), ctx);
			final Expression elsePart = expr.getElsePart();
			// An else of "" translates to null and is removed, so the if has no else.
			if (elsePart instanceof StringLiteral) {
				final StringLiteral s1 = (StringLiteral) elsePart;
				if ((elseRefBody == null) && "".equals(s1.getValue())) {
					// remove any empty else branch
					elseCond.setParent((TreeNode) null);
					statement.setElseStatement((LinkedPair) null);
				}
			}

			if (statement.getElseStatement() != null) {
				if (elseRefBody instanceof com.velmetia.ast.NullLiteral) {
					return thenRefBody;
				}
				if (selseCondition) {
					return elseRefBody;
				}
				elseBlock.addChild(elseRefBody);
				if (elseRefBody != null) {
					result.addParameter((Expressible) elseRefBody);
				}
			}
		}
		// The splice is typed with the type of the whole if expression.
		bindClassHandler(result, expr.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues()), null, ctx);
		return result;
	}

	/**
	 * Duplicates argument. For a Variable the TypedClone binding is copied too, so the copy
	 * can be rebound without changing the original. A binding that is not a TypedClone fails with
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T unwrapNode(final T argument) {
		final TreeNode copy = ((TreeNode) argument).copy();
		if (copy instanceof com.velmetia.ast.Variable) {
			final com.velmetia.ast.Variable expressionNode = (com.velmetia.ast.Variable) copy;

			final TypedClone binding = (TypedClone) expressionNode.getKind();
			if (binding != null) {
				expressionNode.setKind(binding.copy());
			}
		}
		return (T) copy;
	}

	/**
	 * The value must translate to a Variable. The variable and its scope binding exist only
	 * while the target expression is translated.
	 */
	public Object translateLetExpression(final LetExpression expr, final TemplateContext ctx) {
		final Expression var = expr.getVarExpression();
		ctx.pushStatement(null);
		final com.velmetia.ast.Variable object = (com.velmetia.ast.Variable) dispatch(var, ctx);
		ctx.popStatement();
		final String varName = expr.getName();
		final XpandExecutionContext eCtx = ctx.getExecutionContext();
		// The value's analysed type is used as it is, null included.
		final Type varType = var.analyze(eCtx, ctx.getAnalysisIssues());
		ctx.setExecutionContext((XpandExecutionContext) eCtx.cloneWithVariable(new Variable(varName, varType)));
		ctx.pushTransparentScope().define(varName, null, object, varType);

		final Expression targetExpr = expr.getTargetExpression();
		ctx.pushStatement(null);
		final TreeNode result = (TreeNode) dispatch(targetExpr, ctx);
		ctx.popStatement();

		ctx.popScope();

		ctx.setExecutionContext(eCtx);
		return result;
	}

	public Composite translateListLiteral(final ListLiteral list, final TemplateContext ctx) {
		final Composite result = new Composite();
		// The Composite is the current statement while the elements are translated, and the
		// previous one is restored afterwards.
		final TreeNode stored = ctx.getCurrentStatement();
		ctx.setCurrentStatement(result);
		ctx.pushStatement(result);
		final List<?> listResult = dispatchAll(list, list.getElements(), ctx);
		ctx.popStatement();
		for (final Object obj : listResult) {
			result.addChild((TreeNode) obj);
		}
		ctx.setCurrentStatement(stored);
		return result;
	}

	public com.velmetia.ast.BooleanLiteral translateBooleanLiteral(final BooleanLiteral node, final TemplateContext ctx) {
		final com.velmetia.ast.BooleanLiteral result = new com.velmetia.ast.BooleanLiteral();
		// Case does not matter; any other literal text ends translation.
		if ("true".equalsIgnoreCase(node.getLiteralValue().toString())) {
			result.setValue(true);
		} else if ("false".equalsIgnoreCase(node.getLiteralValue().toString())) {
			result.setValue(false);
		} else {
			throw new ExpansionException("Unsupported node '" + node.toString() + "'.");
		}

		return result;
	}

	public Object translateIntegerLiteral(final IntegerLiteral dataNode, final TemplateContext template) {
		final NumberLiteral result = new NumberLiteral();
		// Integer.parseInt throws NumberFormatException for text outside the int range.
		result.setNumber(Integer.valueOf(Integer.parseInt(dataNode.getLiteralValue().toString())));
		return result;
	}

	public com.velmetia.ast.NullLiteral translateNullLiteral(final NullLiteral nullLiteral, final TemplateContext ctx) {
		return new com.velmetia.ast.NullLiteral();
	}

	public Object translateRealLiteral(final RealLiteral definition, final TemplateContext ctx) {
		throw new ExpansionException("RealLiteral Nodes are not supported at the moment.");
	}

	public StringValueNode translateStringLiteral(final StringLiteral literal, final TemplateContext ctx) {
		final StringValueNode list = new StringValueNode();

		final String value = literal.getValue();
		// Empty or null strings give null, which callers treat as no output: "+" drops the
		// operand, and if and switch drop an empty else.
		if (value == null || "".equals(value)) {
			return null;
		}

		final TextNode result = new TextNode();
		result.setLiteral(value);
		list.addChild(result);
		// The text node is tied to the literal in the layout context.
		getOutputBuilder().bindNode(literal, result);
		return list;
	}

	/**
	 * Translates a switch into an IfStatement chain inside an ExtensionVariable. Each case
	 * compares its own copy of the switch value with the case value: the first case becomes the
	 * if, later ones become else-ifs, and the default becomes the else. Example: switch (x) { case
	 * 1: "a" case 2: "b" default: "c" } gives if (x == 1) a else if (x == 2) b else c. Every
	 * comparison and each non-null body is also a parameter of the ExtensionVariable.
	 */
	public Object translateSwitchExpression(final SwitchExpression switchExpr, final TemplateContext ctx) {
		final ExtensionVariable outerCond = new ExtensionVariable();
		final com.velmetia.ast.IfStatement statement = new com.velmetia.ast.IfStatement();
		outerCond.setContent(statement);

		// The switch value is translated once and copied by unwrapNode for each comparison.
		final TreeNode switchExpression = (TreeNode) dispatch(switchExpr.getSwitchExpr(), ctx);

		for (final Case c : switchExpr.getCases()) {
			// The first case fills the if itself; later cases become else-ifs.
			if (statement.getCondition() == null) {
				final TermWrapper nodeList = new TermWrapper();
				statement.setTerm(nodeList);
				statement.addChild(nodeList);
				final EqualsOperator condition = new EqualsOperator();
				nodeList.setOperand(condition);
				nodeList.addChild(condition);
				final TreeNode unwrapped = unwrapNode(switchExpression);
				condition.setLeftOperand((Expressible) unwrapped);
				condition.addChild(unwrapped);

				ctx.pushStatement(statement);
				final TreeNode condition2 = (TreeNode) dispatch(c.getCondition(), ctx);
				ctx.popStatement();
				condition.setRightOperand((Expressible) condition2);
				condition.addChild(condition2);
				if (condition != null) {
					outerCond.addParameter(condition);
				}

				final Block2 block = new Block2();
				statement.setCondition(block);
				statement.addChild(block);

				ctx.pushStatement(block);
				final TreeNode body = (TreeNode) dispatch(c.getThenPart(), ctx);
				ctx.popStatement();
				block.addChild(body);

				if (body != null) {
					outerCond.addParameter((Expressible) body);
				}
				continue;
			}
			final PairNode elseCond = new PairNode();
			statement.addElseIfStatement(elseCond);
			statement.addChild(elseCond);

			final TermWrapper nodeList = new TermWrapper();
			elseCond.setSecond(nodeList);
			elseCond.addChild(nodeList);
			final EqualsOperator condition = new EqualsOperator();
			nodeList.setOperand(condition);
			nodeList.addChild(condition);

			final TreeNode unwrapped = unwrapNode(switchExpression);
			condition.setLeftOperand((Expressible) unwrapped);
			condition.addChild(unwrapped);

			ctx.pushStatement(statement);
			final TreeNode condition2 = (TreeNode) dispatch(c.getCondition(), ctx);
			ctx.popStatement();
			condition.setRightOperand((Expressible) condition2);
			condition.addChild(condition2);
			if (condition != null) {
				outerCond.addParameter(condition);
			}

			final Block2 block = new Block2();
			elseCond.setFirst(block);
			elseCond.addChild(block);

			ctx.pushStatement(block);
			final TreeNode body = (TreeNode) dispatch(c.getThenPart(), ctx);
			ctx.popStatement();
			block.addChild(body);

			if (body != null) {
				outerCond.addParameter((Expressible) body);
			}
		}
		if (switchExpr.getDefaultExpr() != null) {
			final LinkedPair elseCond = new LinkedPair();
			statement.setElseStatement(elseCond);
			statement.addChild(elseCond);
			final Block2 block = new Block2();
			elseCond.setFirst(block);
			elseCond.addChild(block);

			ctx.pushStatement(block);
			final TreeNode body = (TreeNode) dispatch(switchExpr.getDefaultExpr(), ctx);
			ctx.popStatement();
			// A default of "" translates to null and produces no else.
			if ((body == null) && isEmptyString(switchExpr.getDefaultExpr())) {
				elseCond.setParent((TreeNode) null);
				statement.setElseStatement((LinkedPair) null);
			} else {
				block.addChild(body);
			}

			if (body != null) {
				outerCond.addParameter((Expressible) body);
			}
		}
		// Typed with the type of the whole switch expression.
		bindClassHandler(outerCond, switchExpr.analyze(ctx.getExecutionContext(), ctx.getAnalysisIssues()), null, ctx);
		return outerCond;
	}

	private boolean isEmptyString(final Expression expr) {
		if ((expr instanceof StringLiteral) && "".equals(((StringLiteral) expr).getValue())) {
			return true;
		}
		return false;
	}

	public TextNode translateTextStatement(final TextStatement textStmt, final TemplateContext ctx) {
		final String value = textStmt.getValue();
		if (value == null) {
			return null;
		}

		// A TEXT that trims to "" yields no node.
		final String constant = this.trimmer.trimUntilNewline(value);
		if ("".equals(constant)) {
			return null;
		}

		final TextNode result = new TextNode();
		result.setLiteral(constant);
		getOutputBuilder().bindNode(textStmt, result);
		return result;
	}

	/**
	 * An IfStatement is visited in three roles. It is a top-level if when the current statement is
	 * a container or null. It is an else-if when the current statement is the IfStatement set
	 * by buildConditional. It is a plain else when there is no condition. The condition must
	 * translate to a TreeNode.
	 */
	public TreeNode translateIfStatement(final IfStatement statement, final TemplateContext ctx) {
		final TreeNode oldStatement = ctx.getCurrentStatement();
		final Expression condition = statement.getCondition();

		if (condition != null) {
			final TermWrapper paramNode = new TermWrapper();

			ctx.pushStatement(null);
			final Object visitResult = dispatch(condition, ctx);
			ctx.popStatement();

			if (visitResult instanceof TreeNode) {
				final TreeNode inlinedResult = (TreeNode) visitResult;
				paramNode.setOperand((Expressible) inlinedResult);
				paramNode.appendChild(inlinedResult);

				// Any current statement other than a container or null is the IfStatement set by
				// an enclosing buildConditional, so this condition is an else-if.
				if (!(oldStatement instanceof LoopNode) && (oldStatement != null)) {
					final PairNode result = buildElseChain(statement, paramNode, ctx);
					ctx.setCurrentStatement(oldStatement);
					return result;
				}
				final com.velmetia.ast.IfStatement result = buildConditional(statement, paramNode, ctx);
				ctx.setCurrentStatement(oldStatement);
				return result;
			}
			throw new ExpansionException("Cannot deal with expressions of type " + visitResult);
		}
		// A conditionless IfStatement is an ELSE and attaches to the enclosing chain.
		final LinkedPair result = buildPlainBranch(statement, ctx);
		ctx.setCurrentStatement(oldStatement);
		return result;
	}

	/**
	 * Builds a top-level IfStatement with branch as its condition and the body in a new block.
	 */
	private com.velmetia.ast.IfStatement buildConditional(final IfStatement statement, final TermWrapper branch,
			final TemplateContext ctx) {
		final com.velmetia.ast.IfStatement result = new com.velmetia.ast.IfStatement();
		final Block2 block = new Block2();

		result.appendChild(branch);
		result.setTerm(branch);
		result.appendChild(block);
		result.setCondition(block);

		// dispatchAll collects the body in the block.
		ctx.setCurrentStatement(block);
		ctx.pushStatement(block);
		dispatchAll(statement, statement.getBody(), ctx);
		ctx.popStatement();

		// Set before the else-if is visited, so the nested call attaches its branch to this
		// IfStatement.
		ctx.setCurrentStatement(result);
		final IfStatement elseIf = statement.getElseIf();

		if (elseIf != null) {
			ctx.pushStatement(result);
			dispatch(elseIf, ctx);
			ctx.popStatement();
		}

		return result;
	}

	/**
	 * Adds an else-if to the IfStatement of the enclosing chain, then visits its own else-if with
	 * the same parent as current statement. IF, ELSEIF, ELSEIF, ELSE therefore flatten into one
	 * IfStatement with two PairNodes and a LinkedPair.
	 */
	private PairNode buildElseChain(final IfStatement statement, final TermWrapper branch, final TemplateContext ctx) {
		// The current statement must be the chain's IfStatement; otherwise the cast fails.
		final com.velmetia.ast.IfStatement parent = (com.velmetia.ast.IfStatement) ctx.getCurrentStatement();
		final PairNode result = new PairNode();
		parent.addChild(result);
		parent.addElseIfStatement(result);
		final Block2 elseBody = new Block2();

		result.appendChild(branch);
		result.appendChild(elseBody);
		result.setSecond(branch);
		result.setFirst(elseBody);

		// The body goes into the else-if's block; the chain's IfStatement is current again before
		// the next else-if is visited.
		ctx.setCurrentStatement(elseBody);
		ctx.pushStatement(elseBody);
		dispatchAll(statement, statement.getBody(), ctx);
		ctx.popStatement();
		ctx.setCurrentStatement(parent);

		/* it might be a else -> if statement */
		final IfStatement elseIf = statement.getElseIf();

		if (elseIf != null) {
			ctx.pushStatement(parent);
			dispatch(elseIf, ctx);
			ctx.popStatement();
		}
		return result;
	}

	/**
	 * Attaches a plain ELSE as the else statement of the enclosing IfStatement.
	 */
	private LinkedPair buildPlainBranch(final IfStatement statement, final TemplateContext ctx) {
		final com.velmetia.ast.IfStatement parent = (com.velmetia.ast.IfStatement) ctx.getCurrentStatement();
		final LinkedPair result = new LinkedPair();
		parent.addChild(result);
		parent.setElseStatement(result);
		final Block2 block = new Block2();
		result.appendChild(block);
		result.setFirst(block);
		ctx.setCurrentStatement(block);
		ctx.pushStatement(block);
		dispatchAll(statement, statement.getBody(), ctx);
		ctx.popStatement();
		return result;
	}

	/**
	 * ERROR statements are only logged: the message is evaluated with the current execution
	 * context, a warning is written, and no node is produced.
	 */
	public Object translateErrorStatement(final ErrorStatement errStmt, final TemplateContext ctx) {
		final Object errMsg = errStmt.getMessage().evaluate(ctx.getExecutionContext());
		final String currentDefName = ctx.getBody().getDisplayName();
		ctx.getLogger().warn(TemplateMessage.IGNORING_ERROR_STATEMENT,
				new Object[] { ctx.getFileName(), Integer.valueOf(errStmt.getLine()), errMsg, currentDefName });
		return null;
	}

	/**
	 * Each visit method below only forwards to the method that translates its element type.
	 */
	public Object visitIntegerLiteral(final IntegerLiteral literal, final TemplateContext ctx) {
		return translateIntegerLiteral(literal, ctx);
	}

	public Object visitFeatureCall(final FeatureCall call, final TemplateContext ctx) {
		return translateFeatureCall(call, ctx);
	}

	public Object visitGlobalVarExpression(final GlobalVarExpression expression, final TemplateContext ctx) {
		return translateGlobalVarExpression(expression, ctx);
	}

	public Object visitCast(final Cast cast, final TemplateContext ctx) {
		return translateCast(cast, ctx);
	}

	public Object visitExpressionStatement(final ExpressionStatement statement, final TemplateContext ctx) {
		return translateExpressionStatement(statement, ctx);
	}

	public Object visitErrorStatement(final ErrorStatement statement, final TemplateContext ctx) {
		return translateErrorStatement(statement, ctx);
	}

	public Object visitExpandStatement(final ExpandStatement statement, final TemplateContext ctx) {
		return visitExpand(statement, ctx);
	}

	public Object visitListLiteral(final ListLiteral literal, final TemplateContext ctx) {
		return translateListLiteral(literal, ctx);
	}

	public Object visitStringLiteral(final StringLiteral literal, final TemplateContext ctx) {
		return translateStringLiteral(literal, ctx);
	}

	public Object visitNullLiteral(final NullLiteral literal, final TemplateContext ctx) {
		return translateNullLiteral(literal, ctx);
	}

	public Object visitOperationCall(final OperationCall call, final TemplateContext ctx) {
		return translateOperationCall(call, ctx);
	}

	public Object visitBooleanLiteral(final BooleanLiteral literal, final TemplateContext ctx) {
		return translateBooleanLiteral(literal, ctx);
	}

	public Object visitChainExpression(final ChainExpression expression, final TemplateContext ctx) {
		return translateChainExpression(expression, ctx);
	}

	public Object visitLetExpression(final LetExpression expression, final TemplateContext ctx) {
		return translateLetExpression(expression, ctx);
	}

	public Object visitIfStatement(final IfStatement statement, final TemplateContext ctx) {
		return translateIfStatement(statement, ctx);
	}

	public Object visitForEachStatement(final ForEachStatement statement, final TemplateContext ctx) {
		return visitForEach(statement, ctx);
	}

	public Object visitDeferStoreStatement(final DeferStoreStatement statement, final TemplateContext ctx) {
		return visitDeferStore(statement, ctx);
	}

	public Object visitLetStatement(final LetStatement statement, final TemplateContext ctx) {
		return translateLetStatement(statement, ctx);
	}

	public Object visitConstructorCallExpression(final ConstructorCallExpression expression, final TemplateContext ctx) {
		return translateConstructorCall(expression, ctx);
	}

	public Object visitRealLiteral(final RealLiteral literal, final TemplateContext ctx) {
		return translateRealLiteral(literal, ctx);
	}

	public Object visitAdvice(final Advice advice, final TemplateContext ctx) {
		return unsupportedAdvice(advice, ctx);
	}

	public Object visitDefinition(final Definition definition, final TemplateContext ctx) {
		return visitDefinitionNode(definition, ctx);
	}

	public Object visitFileStatement(final FileStatement statement, final TemplateContext ctx) {
		return visitFile(statement, ctx);
	}

	public Object visitBooleanOperation(final BooleanOperation operation, final TemplateContext ctx) {
		return translateBooleanOperation(operation, ctx);
	}

	public Object visitSwitchExpression(final SwitchExpression expression, final TemplateContext ctx) {
		return translateSwitchExpression(expression, ctx);
	}

	public Object visitTextStatement(final TextStatement statement, final TemplateContext ctx) {
		return translateTextStatement(statement, ctx);
	}

	public Object visitIfExpression(final IfExpression expression, final TemplateContext ctx) {
		return translateIfExpression(expression, ctx);
	}

	/**
	 * A NumberLiteral whose copies, however they are made, stay CopyableIntegerNodes with the same
	 * number and origin. It carries the id argument of alias expand calls.
	 */
	public static class CopyableIntegerNode extends NumberLiteral {
		private static final long serialVersionUID = 1L;

		/** The element this literal was translated from; a copy shares it. */
		private Object origin;

		/**
		 * Shared by all three copy methods.
		 */
		public NumberLiteral copyNode() {
			final CopyableIntegerNode result = new CopyableIntegerNode();
			result.setNumber(getNumber());
			result.origin = origin;
			return result;
		}

		@Override
		public TreeNode copy() {
			return copyNode();
		}

		@Override
		public AbstractNode cloneNode() {
			return copyNode();
		}

		@Override
		public Expressible duplicateAsExpressible() {
			return copyNode();
		}
	}
}
