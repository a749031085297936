/*
 * Walks Xpand template definitions to work out, for each expand statement, which definitions could
 * be dispatched at run time, and records call and statement counts for each definition.
 * visitDefinition creates one DefinitionInfo per definition, makes it the current info, declares
 * "this" and the parameters in a cloned execution context and dispatches the body. handleExpand
 * gets candidates from collectCandidates, visits each candidate definition, and stores a
 * CallReference in the current info's reference map. The execution context held by
 * ExpansionContext is shared mutable state: the definition, let and foreach handlers swap in
 * clones that carry new variables and put back the saved context once the body is done. Candidate
 * search starts from the definition that the static lookup finds, gathers compatible definitions
 * with the same name, and keeps those that polymorphic resolution would pick for some narrowed
 * argument list.
 */
package com.velmetia.obf.expand;

import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.codegen.oaw.visitor.TemplateVisitor;
import com.velmetia.features.ClassHandler;
import com.velmetia.messages.TemplateMessage;
import com.velmetia.obf.registry.ModelRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.ForEachStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.LetStatement;
import org.eclipse.internal.xpand2.ast.TextStatement;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.OperationCall;
import org.eclipse.internal.xtend.type.baseimpl.PolymorphicResolver;
import org.eclipse.internal.xtend.xtend.parser.ParseException;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.Variable;
import org.eclipse.xtend.typesystem.Operation;
import org.eclipse.xtend.typesystem.ParameterizedType;
import org.eclipse.xtend.typesystem.Type;

/**
 * XpandExpander traverses elements in a model. It performs the following:
 * 
 * <pre>
 * <li>
 * Determines all possible candidates (definitions) for "expand" statements based on the inferred types
 * involved in the expressions.
 * </li>
 * <li> Counts calls and statements of each candidate definition (seen as DefinitionInfo elements)
 * </li> 
 * <li>Stores CallReference elements (from expand statement to candidates within definition infos)</li>
 * </pre>
 */
public class XpandExpander extends TemplateVisitor<ExpansionContext> {

	/**
	 * The body is analysed only the first time a definition is seen; later visits only raise the
	 * call count. paramTypes and owningType are used only on that first visit.
	 */
	public void visitDefinition(AbstractDefinition definition,
			ExpansionContext expansionContext, List<Type> paramTypes,
			Type owningType) {
		final DefinitionInfo previous = expansionContext.getCurrentInfo();

		// Get the entry from the map or create one and put it in the map.
		DefinitionInfo info = expansionContext.getInfoByDefinition().get(
				definition);
		// The info is put into the map before the body is dispatched, so a recursive expand of the
		// same definition finds it here and does not analyse the body again.
		if (info == null) {
			ClassHandler identity = owningType == null ? null : classHandlerFor(owningType);
			info = new DefinitionInfo(definition, identity, paramTypes);
			expansionContext.getInfoByDefinition().put(definition, info);
			expansionContext.setCurrentInfo(info);
			final ExecutionContext original = expansionContext
					.getExecutionContext();
			// Cloning with the definition's own resource lets type names in the definition resolve
			// as they do in its template file.
			ExecutionContext ctx = expansionContext
					.getExecutionContext()
					.cloneWithResource(definition.getOwner());

			expansionContext.setExecutionContext(ctx);
			// declareVariableByType falls back to the Object type when the target type name does
			// not resolve.
			declareVariableByType("this", definition.getTargetType(), expansionContext);
			for (DeclaredParameter parameter : definition.getParams()) {
				declareVariableByType(parameter.getName().toString(),
						parameter.getType().toString(), expansionContext);
			}
			dispatchAll(definition, definition.getBody(), expansionContext);
			// Restoring the saved context keeps "this" and the parameters from leaking into the
			// caller's scope.
			expansionContext.setExecutionContext(original);
		}
		// Counted on every visit, the first one included, so a definition visited from three
		// expand statements ends with three calls.
		info.incrementCalls();
		// Puts back the caller's info so that the expand statement being handled stores its
		// CallReference in the calling definition, not the callee.
		if (previous != null) {
			expansionContext.setCurrentInfo(previous);
		}
	}

	/**
	 * Wraps the checked ClassNotFoundException in a RuntimeException so that visitDefinition does
	 * not have to declare it.
	 */
	private ClassHandler classHandlerFor(Type o)  {
		try {
			return ModelRegistry.getInstance().getFeatureAccessModule().
					getClassHandlerForType(o);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Visits the children in order and drops their results; a null list counts as no children, and
	 * the method always returns null.
	 */
	@Override
	protected List<? extends Object> dispatchAll(ISyntaxElement element,
			ISyntaxElement[] list, ExpansionContext expansionContext) {
		if (list != null) {
			for (ISyntaxElement part : list) {
				dispatch(part, expansionContext);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------
	// --- Expander syntax elements
	// ---------------------------------------------------------------------------
	public Object handleExpand(ExpandStatement expand,
			ExpansionContext expansionContext) {

		List<CandidateInfo> defs = new ArrayList<CandidateInfo>();
		boolean isTargetThis = collectCandidates(expand, defs, expansionContext);

		// Collects the distinct non-null fragment types of the candidates, in candidate order;
		// every candidate visited below gets the same list.
		List<Type> types = new ArrayList<Type>();
		for (CandidateInfo i : defs) {
			if (i.matchedType != null && !types.contains(i.matchedType)) {
				types.add(i.matchedType);
			}
		}

		List<DefinitionInfo> result = new ArrayList<DefinitionInfo>();
		for (CandidateInfo difo : defs) {
			visitDefinition(difo.definition, expansionContext, types,
					difo.matchedType);
			DefinitionInfo info = expansionContext.getInfoByDefinition()
					.get(difo.definition);
			// The fragment flag is set again from each expand that reaches this definition, so the
			// latest expand decides the stored value.
			info.setFragment(difo.thisMatch);
			result.add(info);
		}
		// Sorting applies only with three or more entries. For example [A, C, B] keeps A first and
		// sorts the rest by handler name, giving [A, B, C]; entries with a null handler go to the
		// end.
		if (result.size() > 2) {
			// the first entry keeps its position, the rest is sorted by handler name
			DefinitionInfo i = result.remove(0);
			Collections.sort(result, new Comparator() {
				public int compareDefinitions(DefinitionInfo d1, DefinitionInfo d2) {
					ClassHandler h1 = d1.getHandler();
					ClassHandler h2 = d2.getHandler();
					if (h1 == null) {
						return h2 == null ? 0 : 1;
					}
					if (h2 == null) {
						return -1;
					}
					return h1.getName().compareTo(h2.getName());
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareDefinitions((DefinitionInfo) o1,
							(DefinitionInfo) o2);
				}
			});
			result.add(0, i);
		}
		// getCurrentInfo is the info of the definition that contains this expand, because
		// visitDefinition puts it back after each candidate.
		DefinitionInfo.CallReference callRef = new DefinitionInfo.CallReference(isTargetThis, expand, result);
		expansionContext.getCurrentInfo().getReferenceMap()
				.put(expand, callRef);

		return null;
	}

	/**
	 * Fills list with the definitions that can be reached and returns whether the expand targets
	 * this, either implicitly or as a bare "this" call.
	 */
	private boolean collectCandidates(ExpandStatement expand,
			List<CandidateInfo> list, ExpansionContext expansionContext) {
		XpandExecutionContext ctx = expansionContext.getExecutionContext();
		Expression target = expand.getTarget();

		Type tType;
		boolean isTargetThis;
		// A foreach expand targets a collection, so candidates are matched against its element
		// type, and the target is never counted as this.
		if (expand.isForeach()) {
			tType = analyzeType(target, expansionContext, true);
			isTargetThis = false;
		} else if (target != null) {
			tType = analyzeType(target, expansionContext, false);
			if (target instanceof FeatureCall) {
				FeatureCall fc = (FeatureCall) target;
				isTargetThis = fc.getTarget() == null
						&& "this".equals(fc.getName().toString());
			} else {
				isTargetThis = false;
			}
		} else {
			// With no target the type comes from the "this" variable, whose value is the Type
			// stored by declareVariable.
			Variable v = ctx.getVariable("this");
			tType = (Type) v.getValue();
			isTargetThis = true;
		}
		Type[] paramTypes = new Type[expand.getParameters().length];
		for (int i = 0; i < expand.getParameters().length; i++) {
			paramTypes[i] = analyzeType(expand.getParameters()[i],
					expansionContext, false);
		}
		XpandDefinition defX = null;
		try {
			// Asks the execution context for the definition that matches the static target and
			// parameter types; any result that is not an AbstractDefinition, null included, is
			// reported as not found.
			defX = ctx.findDefinition(expand.getDefinition().toString(), tType,
					paramTypes);
			if (!(defX instanceof AbstractDefinition)) {
				defX = null;
				expansionContext.getReporter().report(TemplateMessage.TL_DEFINITION_NOT_FOUND,
						new Object[] { expand.getContainingDefinition().getOwner().getFullyQualifiedName(),
								expand.getLine(), expand.toString() });
			}
		} catch (ParseException e) {
				// A parse error is reported and the expand gets no candidates.
				expansionContext.getReporter().report(TemplateMessage.TL_NO_DEFINITION_DUE_TO_PARSE_ERROR,
						 new Object[] { expand.getContainingDefinition().getOwner().getFullyQualifiedName(),
								 expand.getLine(), expand, e.getMessage(), e });
				return isTargetThis;
		}
		if (defX == null)
			return isTargetThis;// no candidates
		XpandDefinition anchor = defX;
		XpandResource anchorOwner = anchor.getOwner();
		// A context bound to the anchor's resource is needed so its parameter type names resolve.
		ExecutionContext localCtx = ctx.cloneWithResource(anchorOwner);

		boolean anchorHasFeatureCall = false;
		List<Type> anchorSignature = new ArrayList<Type>();
		// If any anchor parameter is a styled element type, the search for alternatives widens to
		// related resources; otherwise only the anchor's own resource is searched.
		Type membersType = expansionContext.getStyledElementType(localCtx);
		for (DeclaredParameter p : anchor.getParams()) {
			Type tt = resolveType(p.getType().toString(), localCtx);
			anchorSignature.add(tt);
			if (membersType != null && membersType.isAssignableFrom(tt)) {
				anchorHasFeatureCall = true;
			}
		}

		Set<DefinitionOperation> anchors = new LinkedHashSet<DefinitionOperation>();
		Type zooType = resolveType(anchor.getTargetType(), localCtx);
		anchors.add(new DefinitionOperation(anchor, zooType, anchorSignature));
		// find all alternative declarations with the same name
		String name = anchor.getName();
		PluginResourceManager finder = expansionContext.getResourceManager();
		for (XpandResource res : anchorHasFeatureCall ? finder
				.getRelatedResources(anchorOwner) : Collections.singleton(anchorOwner)) {
			XpandDefinition[] defs = res.getDefinitionsByName(name);
			if (defs == null)
				continue;

			XpandExecutionContext resCtx = null; // used for parameter
													// type lookup

			for (XpandDefinition d : defs) {
				if (d == anchor)
					continue;// already treated
				// Only definitions with the same number of parameters as the expand, and of the
				// AbstractDefinition kind, can be alternatives.
				if (d.getParams().length != paramTypes.length
						|| !(d instanceof AbstractDefinition))
					continue;
				// One lookup context is created per resource, lazily, and only if some definition
				// in it passes the cheap checks.
				if (resCtx == null) {
					resCtx = (XpandExecutionContext) expansionContext
							.getExecutionContext().cloneWithResource(res);
				}
				Type td = resCtx.getTypeForName(d.getTargetType());
				// The target type may be a subtype or a supertype of the static type, so both
				// narrower overrides and wider fallbacks are kept.
				if (!typesCompatible(tType, td)) {
					continue;
				}
				List<Type> paramList = new ArrayList<Type>();
				if (!matchParameters(paramTypes, resCtx, d, paramList)) {
					continue;
				}
				anchors.add(new DefinitionOperation(d, td, paramList));
			}

		}

		// each candidate now can be anchor or a polymorphic subtemplate
		for (DefinitionOperation dop : anchors) {
			// For each definition the static argument types are narrowed to its declared types,
			// and the resolver picks among all definitions; the definition is kept only if it wins
			// for its own types. Example: with static type Shape and definitions for Shape and
			// Circle, the Circle one wins for Circle and the Shape one wins for Shape, so both are
			// kept.
			List<Type> lt = new ArrayList<Type>();
			int j = 0;
			// The j index lines up with paramTypes because every definition here has as many
			// parameters as the expand.
			lt.add(narrowType(tType, dop.getOwner()));// this
			for (Type ptd : dop.getParameterTypes()) { // params
				lt.add(narrowType(paramTypes[j++], ptd));
			}
			DefinitionOperation rop = (DefinitionOperation) PolymorphicResolver
					.getFeature(anchors, Operation.class, name, lt);
			if (rop == null) {
				throw new IllegalStateException(
						"Did not find matching template");
			}
			if (rop.definition == dop.definition) {
				list.add(toCandidate(dop, expansionContext));
			}

		}
		return isTargetThis;
	}

	/**
	 * Returns the more specific of the two when the declared type is a subtype of the argument
	 * type, otherwise the argument type: Shape with Circle gives Circle, and Circle with Shape
	 * also gives Circle.
	 */
	private Type narrowType(Type argType, Type ptd) {
		return argType.isAssignableFrom(ptd) ? ptd : argType;
	}

	/**
	 * Adds the declared types to result in parameter order and stops at the first incompatible
	 * one, leaving result partly filled; callers drop it when false is returned.
	 */
	private boolean matchParameters(Type[] methodParams,

			XpandExecutionContext resCtx, XpandDefinition op, List<Type> result) {
		int j = 0;
		for (DeclaredParameter p : op.getParams()) {
			Type decT = resCtx.getTypeForName(p.getType().toString());
			if (typesCompatible(methodParams[j], decT)) {
				result.add(decT);
				j++;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compatible means that one type is a supertype of the other, so equal types also pass.
	 */
	private boolean typesCompatible(Type tt, Type decT) {
		// either type may be null
		if (tt != null && tt.isAssignableFrom(decT))
			return true;
		if (decT != null && decT.isAssignableFrom(tt))
			return true;
		return false;
	}

	/**
	 * Names that are null or do not resolve map to the void type, unlike declareVariableByType,
	 * which falls back to Object.
	 */
	private Type resolveType(String t, ExecutionContext localCtx) {
		if (t != null) {
			Type c = localCtx.getTypeForName(t);
			if (c != null)
				return c;

		}
		return localCtx.getVoidType();
	}

	/**
	 * The first parameter whose type is a styled element type becomes matchedType, and any later
	 * parameter of the member fragment tuple type sets thisMatch. For example, parameters (styled
	 * element, tuple) give that element's type and true.
	 */
	private CandidateInfo toCandidate(DefinitionOperation op,
			ExpansionContext expansionContext) {
		XpandDefinition def = op.definition;
		final XpandResource owner = def.getOwner();
		XpandExecutionContext ctx = (XpandExecutionContext) expansionContext.getExecutionContext()
				.cloneWithResource(owner);

		Type stele = expansionContext.getStyledElementType(ctx);
		Type ftt = expansionContext.getMemberFragmentTupleType(ctx);

		Type fragmentMatch = null;
		boolean fragmentCollectionMatch = false;
		for (Type tt : op.getParameterTypes()) {
			if (stele != null) {
				if (fragmentMatch == null && stele.isAssignableFrom(tt)) {
					fragmentMatch = tt; // allowing only one argument
					continue;
				}
			}
			if (ftt != null && !fragmentCollectionMatch && ftt.isAssignableFrom(tt)) {
				fragmentCollectionMatch = true;
			}
		}
		CandidateInfo info = new CandidateInfo();
		info.definition = (AbstractDefinition) def;
		info.thisMatch = fragmentCollectionMatch;
		info.matchedType = fragmentMatch;

		return info;
	}

	/**
	 * A let with an empty body is skipped entirely, so its value expression is not analysed.
	 */
	public Object handleLet(LetStatement let, ExpansionContext expansionContext) {

		if (let.getBody().length > 0) {
			final ExecutionContext original = expansionContext
					.getExecutionContext();
			Type type = analyzeType(let.getVarValue(), expansionContext, false);
			declareVariable(let.getVarName().toString(), type, expansionContext);
			dispatchAll(let, let.getBody(), expansionContext);
			expansionContext.setExecutionContext(original);
		}
		return null;

	}

	public Object handleForEach(ForEachStatement forEach,
			ExpansionContext expansionContext) {
		final ExecutionContext original = expansionContext.getExecutionContext();
		// The loop variable gets the element type of the collection; the iterator variable's type
		// is looked up in the context as it was before the loop.
		Type type = analyzeType(forEach.getTarget(), expansionContext, true);
		declareVariable(forEach.getVariable().toString(), type, expansionContext);

		if (forEach.getIteratorName() != null) {
			Type iteratorType = ((XpandExecutionContext) original).getTypeForName("xpand2::Iterator");
			declareVariable(forEach.getIteratorName().toString(), iteratorType, expansionContext);
		}

		dispatchAll(forEach, forEach.getBody(), expansionContext);
		expansionContext.setExecutionContext(original);
		return null;

	}

	/**
	 * The else-if chain is handled by recursion, and only bodies are dispatched, so conditions add
	 * nothing to the statement counts.
	 */
	public Object handleIf(IfStatement ifStatement,
			ExpansionContext expansionContext) {

		dispatchAll(ifStatement, ifStatement.getBody(), expansionContext);
		IfStatement elseIf = ifStatement.getElseIf();
		if (elseIf != null) {
			handleIf(elseIf, expansionContext);
		}
		return null;

	}

	// ---------------------------------------------------------------------------
	// --- Collect statement counters
	// ---------------------------------------------------------------------------
	public Object handleFeatureCall(FeatureCall featureCall,
			ExpansionContext expansionContext) {
		// Each feature call counts as one statement of the definition being analysed; a current
		// info must already be set.
		expansionContext.getCurrentInfo().incrementStatements();
		return null;

	}

	public Object handleOperationCall(OperationCall call,
			ExpansionContext expansionContext) {
		expansionContext.getCurrentInfo().incrementStatements();
		return null;

	}

	public Object handleText(TextStatement text, ExpansionContext expansionContext) {
		// Text made only of whitespace is not counted as a statement.
		if (text.getValue().trim().length() > 0) {
			expansionContext.getCurrentInfo().incrementStatements();
		}
		return null;

	}

	private void declareVariableByType(String name, String typeName,
			ExpansionContext expansionContext) {
		Type t = expansionContext.getExecutionContext().getTypeForName(
				typeName);
		if (t == null)
			t = expansionContext.getExecutionContext().getObjectType();
		declareVariable(name, t, expansionContext);
	}

	/**
	 * Each declaration replaces the context with a clone that holds the new variable, so callers
	 * end the scope by putting back their saved context. The Type itself is stored as the
	 * variable's value.
	 */
	private void declareVariable(String name, Type t, ExpansionContext expansionContext) {
		Variable blackberry = new Variable(name, t);
		expansionContext.setExecutionContext(expansionContext.getExecutionContext()
				.cloneWithVariable(blackberry));
	}

	/**
	 * With inner set, a collection type is unwrapped to its element type, for example a
	 * parameterized collection of Circle gives Circle; an unparameterized collection, or a failed
	 * analysis, gives the Object type.
	 */
	private Type analyzeType(Expression expr,
			ExpansionContext expansionContext, boolean inner) {
		XpandExecutionContext ctx = expansionContext.getExecutionContext();
		Type t = expr.analyze(ctx,
				expansionContext.getIssues());
		if (t == null)
			return ctx.getObjectType();
		if (!inner)
			return t;
		if (ctx.getCollectionType(null).isAssignableFrom(t)) {
			if (t instanceof ParameterizedType) {
				return ((ParameterizedType) t).getInnerType();
			}
			return ctx.getObjectType();
		}
		return t;
	}

	/**
	 * The visit methods route each syntax element to its handler.
	 */
	public Object visitFeatureCall(FeatureCall o, ExpansionContext param) {
		return handleFeatureCall(o, param);
	}

	public Object visitExpandStatement(ExpandStatement o, ExpansionContext param) {
		return handleExpand(o, param);
	}

	public Object visitOperationCall(OperationCall o, ExpansionContext param) {
		return handleOperationCall(o, param);
	}

	public Object visitIfStatement(IfStatement o, ExpansionContext param) {
		return handleIf(o, param);
	}

	public Object visitForEachStatement(ForEachStatement o, ExpansionContext param) {
		return handleForEach(o, param);
	}

	public Object visitLetStatement(LetStatement o, ExpansionContext param) {
		return handleLet(o, param);
	}

	public Object visitTextStatement(TextStatement o, ExpansionContext param) {
		return handleText(o, param);
	}

	/**
	 * Adapts a definition to the Operation interface, exposing its owner and parameter types so
	 * PolymorphicResolver can choose among same-named definitions. It does not override equals, so
	 * set membership goes by identity.
	 */
	private static class DefinitionOperation implements Operation {
		private final Type owner;
		private final List<Type> parameterTypes;
		private final XpandDefinition definition;

		public DefinitionOperation(XpandDefinition definition,
				Type owner, List<Type> parameterTypes) {
			this.owner = owner;
			this.parameterTypes = parameterTypes;
			this.definition = definition;

		}

		public String getName() {
			return definition.getName();
		}

		@Override
		public Type getReturnType() {
			throw new UnsupportedOperationException();
		}

		public Type getOwner() {
			return owner;
		}

		public List<Type> getParameterTypes() {
			return parameterTypes;
		}

		public Object evaluate(Object target, Object[] params) {
			throw new UnsupportedOperationException();
		}

		public String getDocumentation() {
			return new StringBuilder("Xpand definition ").append(getName())
					.append(" adapted in an Operation").toString();
		}

		/**
		 * Delegates to the no-argument form, which throws.
		 */
		@Override
		public Type getReturnType(Type owner, Type[] expressionTypes) {
			return getReturnType();
		}
	}

	/**
	 * Holds what toCandidate works out for one definition: its styled element parameter type and
	 * whether a fragment tuple parameter is present.
	 */
	private class CandidateInfo {
		Type matchedType = null;
		boolean thisMatch = false;
		AbstractDefinition definition; 
	}

}
