package com.velmetia.obf.rewrite;

import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.visitor.TemplateVisitor;
import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.xpandpp.template.XpandMessage;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.xpandpp.ast.FragmentDefinition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.internal.xpand2.ast.AbstractDefinition;
import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.ExpandStatement;
import org.eclipse.internal.xpand2.ast.IfStatement;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.internal.xpand2.parser.XpandFactory;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.Expression;
import org.eclipse.internal.xtend.expression.ast.FeatureCall;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;
import org.eclipse.xpand2.XpandExecutionContext;
import org.eclipse.xtend.typesystem.Type;

/**
 * Creates dispatcher definitions for fragment definitions and registers each
 * fragment as a case of its dispatcher.
 */
public class FragmentDispatchRewriter extends BaseRewriter {
	
	/** execution context for type information */
	private XpandExecutionContext executionContext;
	
	/**
	 * Processes element for generation.
	 * 
	 * @param scopeElement statement being processed
	 * @param parent parent for the statement being processed
	 * @param options code generation options
	 * @param regions text regions to be changed
	 * @param replacements replaced elements
	 * @param factory AST factory
	 * @return false for templates
	 */
	@Override
	public boolean processWithFormat(final ISyntaxElement scopeElement,
			final ISyntaxElement parent,
			final CodeGenOptions options,
			final List<TextRegion> regions,
			final List<Replacement> replacements,
			final XpandStatementFactory factory) {

		// templates create the fragment_dispatch definitions
		if ( scopeElement instanceof Template ) {
			// Templates are left unchanged; only fragment definitions are rewritten by this
			// handler.
			return false;
		
		} else if ( scopeElement instanceof FragmentDefinition ) {
			dispatchFragment((FragmentDefinition) scopeElement, factory );
		}
		return true;
	}



	/**
	 * Handles the AST rewrite of the template
	 *
	 * @param scopeElement current element
	 * @param parent containing element
	 * @param regions text regions to be changed
	 * @param replacements replaced elements
	 * @param factory AST factory
	 * @return always false
	 */
	@Override
	public boolean process(final ISyntaxElement scopeElement,
			final ISyntaxElement parent,
			final List<TextRegion> regions,
			final List<Replacement> replacements,
			final XpandStatementFactory factory) {
		return false;
	}
	
	/**
	 * Creates or finds the dispatcher for the fragment definition and adds
	 * a case for the fragment to it.
	 * 
	 * @param subjectCallee the original definition
	 * @param factory AST factory
	 */
	private void dispatchFragment( final FragmentDefinition subjectCallee, final XpandStatementFactory factory ) {
		
		// Null means an equivalent dispatcher already exists in the template, and in that case no
		// case is added.
		final Definition dispatcherDef = createDispatcher(subjectCallee, factory);
		if ( dispatcherDef != null ) {
			
			// adds a global ordinal
			final Integer ordinal = addDispatchCase(dispatcherDef, subjectCallee.getInnerDefinition().getName(), factory);
			// A null ordinal means the dispatcher already has a case for this definition, so the
			// fragment's index is not changed.
			if ( ordinal != null ) {

				// track the external index
				subjectCallee.setIndex(ordinal);
			}
		}
	}


	/**
	 * Adds case for the definition with the supporting ordinal.
	 * 
	 * @param subjectFactory dispatch table to modify
	 * @param defName name of the definition  
	 * @param factory stmt factory
	 * @return case number if added
	 */
	private Integer addDispatchCase( final Definition subjectFactory, final String defName, final XpandFactory factory ) {
		
		// idx ends up as the length of the existing IF/ELSEIF chain, so case numbers follow chain
		// position from 0: the first case gets 0, and a chain of three links gets 3.
		int idx = 0;
		IfStatement beachhead = null;
		// Only the first IfStatement in the body is used as the chain head, and any text before it
		// is skipped.
		for (Statement body : subjectFactory.getBody()) {
			if ( body instanceof IfStatement) {
				beachhead = (IfStatement) body;
				break;
			}
		}
		if ( beachhead != null ) {
			// first check to see if this is a potential case
			for (;;) {
				idx++;
				// A case for the same definition already exists, so null tells the caller that
				// nothing was added.
				if ( isCaseFor( defName, beachhead ) ) {
					return null;
				}
				if (beachhead.getElseIf() == null) {
					break;
				} else {
					beachhead = beachhead.getElseIf();
					if (beachhead == null) {
						break;
					}
				}
			}
		}
		
		// build the case: fragment.partId == index
		final Integer index = Integer.valueOf(idx);
		// These build fragment.partId, with fragment set as the target of the partId feature call.
		final FeatureCall fragment = factory.createFeatureCall(factory.createIdentifier( "fragment" ), null);
		final FeatureCall partId = factory.createFeatureCall(factory.createIdentifier( "partId" ), null);
		partId.setTarget(fragment);
		
		final Expression caseCondition =factory.createBinaryOperation(
				factory.createIdentifier( "=="), 
				partId,
				factory.createIntegerLiteral(factory.createIdentifier( index.toString() ))
				);
		
		final Identifier partDefName = factory.createIdentifier(defName);
		// The last dispatcher parameter is the fragment tuple, which is not forwarded; only the
		// parameters before it are passed to the expanded definition.
		final int lastParam = subjectFactory.getParams().length - 1;
		final List<Expression> params = new ArrayList<Expression>(lastParam);
		for (int ax = 0;ax<lastParam;ax++) {
			params.add(factory.createFeatureCall(factory.createIdentifier(subjectFactory.getParams()[ax].getName().toString()),null));
		}
		// Each case body is a single EXPAND of defName on this, which is the shape
		// FragmentDispatchRemover.isDispatchCase and unparseIf expect.
		final IfStatement addedIf = factory.createIfStatement(caseCondition, 
				Collections.<Statement>singletonList(factory.createExpandStatement( 
						partDefName,
						params,
						factory.createFeatureCall( factory.createIdentifier( "this" ), null),
						false,
						null,
						false))
				);
		addedIf.setContainingDefinition(subjectFactory);
		// With no chain, the new IF is appended to the body through AbstractDefinition's body
		// field. Otherwise it is hung onto the last link, so the chain order matches the ordinals.
		if (beachhead == null) {
			try {
				final Field f = AbstractDefinition.class.getDeclaredField("body");
				f.setAccessible(true);
				final Statement[] stmts = subjectFactory.getBody();
				final Statement[] withAddedIf = new Statement[stmts.length + 1];
				System.arraycopy(stmts, 0, withAddedIf, 0, stmts.length);
				withAddedIf[stmts.length] = addedIf;
				f.set(subjectFactory, withAddedIf);
			} catch (final Exception e) {
				throw new RuntimeException(
						"Cannot access dispatcher body", e);
			}
		} else {
			beachhead.setElseIf(addedIf);
		}
		return index;
	}
	
	/**
	 * Determines if this is the right case.
	 * @param defName definition name to check
	 * @param stmt current case
	 * @return true if the case expands the given definition
	 */
	private boolean isCaseFor(final String defName, final IfStatement stmt) {

		for (final Statement ieStatement : stmt.getBody()) {
			if (ieStatement instanceof ExpandStatement) {
				final String def =((ExpandStatement) ieStatement).getDefinition().toString();
				// Qualified names are compared by the part after the last "::", so cases are
				// matched by their simple name.
				final int pos = def.lastIndexOf("::");
				final String defInner;
				if ( pos > -1 ) {
					defInner = def.substring(pos + 2);
				} else {
					defInner = def;
				}
				if (defName.equals(defInner)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates the definition for the case switch statement.
	 * 
	 * @param subjectCallee the fragment definition
	 * @param factory AST factory
	 * @return the dispatcher, or null if one already exists in the template
	 */
	private Definition createDispatcher(final FragmentDefinition subjectCallee, final XpandStatementFactory factory ) {
		
		// An existing member fragment dispatcher is returned without the uniqueness check below.
		if (subjectCallee.findMemberFragment() != null) {
			return subjectCallee.findMemberFragment();
		}
		
		// Only a Template owner has a definitions array that the new dispatcher can be inserted
		// into.
		if (!(subjectCallee.getOwner() instanceof Template)) {
			throw new IllegalArgumentException(
					"Cannot handle definition due to unknown owner type");
		}

		// create new definition using factory
		final Identifier uniqueDef = factory.createIdentifier(subjectCallee.getName());  
		
		// The capacity holds the fragment's own parameters plus the trailing fragment tuple.
		final List<DeclaredParameter> params = new ArrayList<DeclaredParameter>(subjectCallee.getParams().length + 1);
		for (DeclaredParameter param : subjectCallee.getParams()) {
			params.add(factory.createDeclaredParameter(
					factory.createIdentifier(param.getType().toString()),
					factory.createIdentifier(param.getName().toString())));
		}

		// The MemberFragmentTuple parameter named fragment must stay last, because addDispatchCase
		// and FragmentDispatchRemover.isFragmentDispatch both read it from that position.
		params.add(factory.createDeclaredParameter(
				factory.createIdentifier("MemberFragmentTuple"),
				factory.createIdentifier("fragment")));
		
		// verify unique
		if ( hasDispatcher(subjectCallee.getOwner(), subjectCallee.getName(), subjectCallee.getTargetType(), params) ) {
			// Name and target type are matched together with a fragment tuple parameter; the
			// params list built above is not compared.
			return null;
		}

		final Definition dispatchSwitch = factory.createDefinition(uniqueDef, params,
				factory.createIdentifier(subjectCallee.getTargetType()), null);
		
		// update new definition information
		final int startPos = subjectCallee.getStart() - 1;
		dispatchSwitch.setStart(startPos);
		dispatchSwitch.setEnd(startPos);
		
		// finally add the definition to the template
		final Template tplate = (Template) subjectCallee.getOwner();
		try {
			final Field f = Template.class.getDeclaredField("definitions");
			f.setAccessible(true);
			
			final List<Definition> oldDefs = (List) tplate.getDefinitionsAsList();
			// insert the dispatcher before the fragment definition
			int ourIdx = oldDefs.indexOf(subjectCallee);
			final List<Definition> newDefs = new ArrayList<Definition>(oldDefs.size() + 1);
			newDefs.addAll(oldDefs);
			newDefs.add(ourIdx, dispatchSwitch);
			// The owner must be set before linkFragmentCalls, which clones the execution context
			// with definition.getOwner().
			dispatchSwitch.setOwner(tplate);
			
			f.set(tplate,
					newDefs.toArray(new Definition[newDefs.size()]));
		} catch (final Exception e) {
			throw new RuntimeException("Cannot access template", e);
		}
		
		// This runs only for newly created dispatchers, after the dispatcher has been stored in
		// the template.
		linkFragmentCalls(dispatchSwitch);

		return dispatchSwitch;
	}
	
	/**
	 * Determines if the dispatcher has already been created for the current context type.
	 * 
	 * @param resource owning resource
	 * @param defName definition name
	 * @param targetType target type context
	 * @param otherParams additional parameters
	 * @return true if this has already been created.
	 */
	private boolean hasDispatcher( final XpandResource resource, final String defName, final String targetType, final List<DeclaredParameter> otherParams ) {
		
		// only templates can have a context
		if ( resource instanceof Template ) {
			final Template tplate = (Template) resource;
			for ( XpandDefinition def : tplate.getDefinitionsByName( defName ) ) {
				// Any parameter of type MemberFragmentTuple named fragment marks a dispatcher,
				// whatever its position.
				if ( targetType.equals( def.getTargetType() ) ) {
					for (DeclaredParameter param : def.getParams()) {
						if ( param.getType().toString().equals("MemberFragmentTuple") && param.getName().toString().equals("fragment") ) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resolves which definition the dispatcher's signature reaches polymorphically. When that
	 * definition only expands _FRG_ definitions, each of them becomes a case of this dispatcher.
	 */
	private void linkFragmentCalls( final Definition definition ) {
		
		// test each of the fragment calls to see if they would reach something based on polymorphism
		final 	XpandExecutionContext phaseOne = (XpandExecutionContext) getExecutionContext().cloneWithResource( definition.getOwner() );

		final List<Type> tspec = new ArrayList<Type>(definition.getParams().length);
		final Type rootUML = phaseOne.getTypeForName("UMLLabProfile::StyledElement");
		final Type startType = phaseOne.getTypeForName(definition.getTargetType());
		for ( DeclaredParameter param : definition.getParams() ) {
			final Type ttype = phaseOne.getTypeForName(param.getType().toString());
			// Parameters whose type lies below StyledElement are looked up by their first returned
			// supertype, so the lookup can reach a definition declared for a more general type.
			if ( rootUML.isAssignableFrom(ttype) && !ttype.getSuperTypes().isEmpty()) {
				tspec.add(ttype.getSuperTypes().iterator().next());
			} else {
				tspec.add(ttype);
			}
		}
		
		final XpandFactory factory = new XpandFactory(definition.getFileName());
		final XpandExecutionContext ctx = phaseOne;
		final XpandDefinition delegatedDef;
		try {
			delegatedDef = ctx.findDefinition(definition.getName(),
					startType, tspec.toArray(new Type[tspec.size()]));
		} catch (NullPointerException e) {
			final XpandMessage message = XpandMessage.FAIL_FRAGMENT_PARENTCODESTYLE;
			ErrorReporter.getInstance().report(message);
			return;
		}
		if (delegatedDef == null) {
			return;
		}
		
		// When the lookup resolves back to the dispatcher itself, there is nothing to link.
		if (delegatedDef == definition) {
			return;
		}
		final List<ExpandStatement> expandList = new ArrayList<ExpandStatement>();
		new TemplateVisitor<Object>() {

			@Override
			public Object visitExpandStatement(
					ExpandStatement expandStatement,
					Object data) {
				expandList.add(expandStatement);
				return super.visitExpandStatement(expandStatement, data);
			}
			
		}.dispatch((ISyntaxElement) delegatedDef, null);
		
		// only link when every call of the delegated definition is a fragment call
		for ( ExpandStatement expand : expandList ) {
			if (!expand.getDefinition().toString().contains("_FRG_")) {
				return;
			}
		}
		for ( ExpandStatement expand : expandList ) {
			// Names are qualified with the delegated definition's resource, and isCaseFor still
			// matches them by the part after the last "::".
			final String defName = delegatedDef.getOwner().getFullyQualifiedName()
					+ "::" + expand.getDefinition().toString();
			addDispatchCase( definition, defName, factory );
		}
	}


	/**
	 * Initializes context for use by helper methods
	 * @return the execution context
	 */
	private XpandExecutionContext getExecutionContext() {
		// The context is fetched on first use and then kept for the lifetime of this rewriter.
		if (executionContext == null) {
			executionContext = OawPlugin.getInstance().getCore().createContext();
			
		}
		return executionContext;
	}

}
