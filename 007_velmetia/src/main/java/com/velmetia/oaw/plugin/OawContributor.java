/*
 * Reverse-engineering contributor for oAW templates. It supplies the generator registry, the
 * template expander, the layout provider, the context provider and the function filter, each
 * through its own getter. createExecutor turns an ElementSpan call site into a Java statement
 * template. It does this by expanding the span's node through the same expander that
 * getCodeGenerator returns. Construction changes process-wide state, so it must happen before
 * those shared evaluators and function handlers are used.
 */
package com.velmetia.oaw.plugin;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.adapters.ReverseProvider;
import com.velmetia.codegen.oaw.extensions.QualifiedNames;
import com.velmetia.codegen.oaw.util.OawUtilityImpl;
import com.velmetia.conventions.rules.RuleProvider;
import com.velmetia.features.FeatureHandler;
import com.velmetia.layout.LayoutContext;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.obf.elements.ElementSpan;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.layout.LayoutProvider;
import com.velmetia.obf.templates.OptimizingGenerator;
import com.velmetia.obf.expand.TemplateExpander;
import com.velmetia.ocl.functions.StartsWithFunction;
import com.velmetia.ocl.functions.ToFirstUpperFunction;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.layouttree.LayoutNode;
import com.velmetia.layouttree.RemovalTracker;
import com.velmetia.layouttree.TreeCache;
import com.velmetia.obf.oawgenerator.OawGenerator;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.obf.rules.RuleDefinition;
import com.velmetia.obf.builtins.FunctionRegistry;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Map;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

public class OawContributor implements ReverseProvider<ISyntaxElement> {

	private static final String OAW_NAME = "oAW";
	/**
	 * Each of these collaborators starts as null, is created on the first call to its getter and
	 * is then reused for the life of this contributor.
	 */
	private TemplateExpander mergeScope;
	private LayoutProvider<ISyntaxElement> definitionHandler;
	private LayoutContext<ISyntaxElement> qualifiedNameProvider;
	private OawGenerator generatorSupport;
	private FunctionRegistry metamodelSupport;

	
	/**
	 * Side effects on shared state: it replaces the global evaluator. Functions are put by their
	 * feature handler, so creating a second contributor overwrites the same entries.
	 */
	public OawContributor () {
		OawUtilityImpl.setHelper(new StoreAwareEvaluator() );
		
		// register the functions with the reasoner core
		final Map<FeatureHandler, RuleDefinition> oclCore = ReversePlugin.getInstance().getReverseEvaluators().getFeatureHandlers();
		
		StartsWithFunction startsWith = new StartsWithFunction();
		oclCore.put( startsWith.getHandler(), startsWith );
		
		RuleDefinition toFirstUpper = new ToFirstUpperFunction();
		oclCore.put( toFirstUpper.getHandler(), toFirstUpper );

	}
	
	public String getName () {
		// Fixed display name, the same for every instance.
		return OAW_NAME;
	}

	public TemplateRegistry getRoot () {
		if ( generatorSupport == null ) {
			generatorSupport = new OawGenerator();
		}

		return generatorSupport;
	}

	public TemplateExpander getScope () {
		if ( mergeScope == null ) {
			mergeScope = new TemplateExpander();
		}

		return mergeScope;
	}

	public LayoutProvider<ISyntaxElement> getRepository () {
		if ( definitionHandler == null ) {
			// The provider itself is cached, but it builds a new RemovalTracker on every
			// getLayoutHandler call, so callers never share a handler.
			definitionHandler = new LayoutProvider<ISyntaxElement> () {
				public LayoutHandler<ISyntaxElement> getLayoutHandler () {
					return new RemovalTracker();
				}
			};
		}
	
		return definitionHandler;
	}
	
	public LayoutContext<ISyntaxElement> getContextProvider () {
		if ( qualifiedNameProvider == null ) {
			// Names a Definition by its normalized qualified name; every other element falls back
			// to the superclass naming.
			qualifiedNameProvider = new TreeCache<ISyntaxElement> ( new LayoutNode( null, null ) ) {
				protected String qualifiedName ( ISyntaxElement aspectType ) {
					// This branch must call super.nameOf, because this.nameOf is overridden below
					// to delegate here and would recurse without end.
					return aspectType instanceof Definition
						? QualifiedNames.normalizeName(((Definition) aspectType).getQualifiedName())
						: super.nameOf( aspectType );
				}	

				@Override
				protected String nameOf ( ISyntaxElement coreGeneratorType ) {
					// Routes all naming through qualifiedName, so the Definition special case also
					// applies wherever the superclass asks for a name.
					return qualifiedName( coreGeneratorType );
				}
			};
		}

		return qualifiedNameProvider;
	}

	public RuleProvider getFilter () {
		if ( metamodelSupport == null ) {
			metamodelSupport = new FunctionRegistry();
		}
		
		return metamodelSupport;
	}

	public Template createExecutor ( ParseDetails callSite, ErrorReporter reporter ) {
		// Only ElementSpan call sites are supported; any other ParseDetails, including null,
		// reaches the IllegalArgumentException below, which carries no message.
		if ( callSite instanceof ElementSpan ) {
			com.velmetia.layout.LayoutNode<ISyntaxElement> templateKey = (com.velmetia.layout.LayoutNode<ISyntaxElement>) ( (ElementSpan) callSite ).getNode();
			
			// The cast relies on getFallbackExecutor returning an OawSingleLineStatement; an override
			// returning another Template breaks this.
			OawSingleLineStatement entity = (OawSingleLineStatement) getFallbackExecutor();
			// The target language is always the "java" value accessor, whatever the call site; the
			// name and template flag mark the statement as a per-element statement template.
			entity.setTargetLanguage( ReversePlugin.getInstance().getValueAccessor( "java" ) );
			entity.setName( "Statement template" );
			entity.setTemplate( true );
			
			// Expansion goes through the cached scope, which is the same object getCodeGenerator
			// returns, and fills the entity in place; the reporter is passed through for problems
			// found during expansion.
			getScope().expandDefinitionElement( templateKey, entity, reporter );
			
			return entity;
		}
		
		throw new IllegalArgumentException();
	}

	public Template getFallbackExecutor () {
		return new OawSingleLineStatement();
	}

	public OptimizingGenerator getCodeGenerator () {
		// Returns the cached expander rather than a new one, so code generation and createExecutor
		// expansions work on one shared TemplateExpander.
		return getScope();
	}

}
