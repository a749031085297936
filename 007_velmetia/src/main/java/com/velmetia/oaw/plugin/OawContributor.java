package com.velmetia.oaw.plugin;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.oaw.extensions.QualifiedNames;
import com.velmetia.codegen.oaw.util.OawUtilityImpl;
import com.velmetia.obf.call.CallElement;
import com.velmetia.obf.call.TemplateCallElement;
import com.velmetia.obf.element.ElementHandler;
import com.velmetia.obf.element.ElementKey;
import com.velmetia.obf.element.ElementRegistry;
import com.velmetia.obf.element.HandlerFactory;
import com.velmetia.obf.engine.BaseEngine;
import com.velmetia.obf.expand.TemplateExpander;
import com.velmetia.ocl.functions.StartsWithFunction;
import com.velmetia.ocl.functions.ToFirstUpperFunction;
import com.velmetia.obf.generator.CallSite;
import com.velmetia.obf.generator.GeneratorSupport;
import com.velmetia.layouttree.LayoutNode;
import com.velmetia.layouttree.RemovalTracker;
import com.velmetia.obf.lookup.ElementResultLookup;
import com.velmetia.obf.metamodel.Functions;
import com.velmetia.obf.module.FeatureModuleType;
import com.velmetia.obf.oawgenerator.OawGenerator;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.obf.reasoner.ReasonerCore;
import com.velmetia.obf.builtins.FunctionRegistry;
import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;

/**
 * Contributes the oAW template language. Its sub-services are created lazily and then reused for
 * the life of this contributor.
 */
public class OawContributor implements LanguageContributor<ISyntaxElement> {

	private static final String OAW_NAME = "oAW";
	private TemplateExpander mergeScope;
	private HandlerFactory<ISyntaxElement> definitionHandler;
	private ElementRegistry<ISyntaxElement> qualifiedNameProvider;
	private OawGenerator generatorSupport;
	private FunctionRegistry metamodelSupport;

	
	/**
	 * Side effects on shared state: it replaces the global evaluator. Functions are put by name,
	 * so creating a second contributor overwrites the same entries.
	 */
	public OawContributor () {
		OawUtilityImpl.setEvaluator(new StoreAwareEvaluator() );
		
		// register the functions with the reasoner core
		final ReasonerCore oclCore = ReasonerService.getInstance().getReasonerCore();
		
		StartsWithFunction startsWith = new StartsWithFunction();
		oclCore.getFunctions().put( startsWith.getName(), startsWith );
		
		FeatureModuleType toFirstUpper = new ToFirstUpperFunction();
		oclCore.getFunctions().put( toFirstUpper.getName(), toFirstUpper );

	}
	
	public String getName () {
		return OAW_NAME;
	}

	public GeneratorSupport getGeneratorSupport () {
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

	public HandlerFactory<ISyntaxElement> getDefinitionHandler () {
		if ( definitionHandler == null ) {
			definitionHandler = new HandlerFactory<ISyntaxElement> () {
				public ElementHandler<ISyntaxElement> createHandler () {
					return new RemovalTracker();
				}
			};
		}
	
		return definitionHandler;
	}
	
	public ElementRegistry<ISyntaxElement> getQualifiedNameProvider () {
		if ( qualifiedNameProvider == null ) {
			// Names come from the syntax element. Definitions use their normalized qualified name
			// and everything else falls back to the default naming.
			qualifiedNameProvider = new ElementResultLookup<ISyntaxElement> ( new LayoutNode( null, null ) ) {
				protected String qualifiedName ( ISyntaxElement aspectType ) {
					return aspectType instanceof Definition
						? QualifiedNames.normalize(((Definition) aspectType).getQualifiedName())
						: super.nameOf( aspectType );
				}	

				@Override
				protected String nameOf ( Object coreGeneratorType ) {
					// Every object passed in must be an ISyntaxElement, otherwise the cast throws.
					return qualifiedName( (ISyntaxElement) coreGeneratorType );
				}
			};
		}

		return qualifiedNameProvider;
	}

	public Functions getMetamodelSupport () {
		if ( metamodelSupport == null ) {
			metamodelSupport = new FunctionRegistry();
		}
		
		return metamodelSupport;
	}

	/**
	 * Only template calls are accepted and anything else throws IllegalArgumentException. The
	 * template is expanded into a fresh statement whose language is fixed to "java".
	 */
	public CallSite createStatementTemplate ( CallElement callSite, ErrorReporter reporter ) {
		if ( callSite instanceof TemplateCallElement ) {
			ElementKey templateKey = (ElementKey) ( (TemplateCallElement) callSite ).getKey();
			
			// The cast relies on newStatement returning an OawSingleLineStatement; an override
			// returning another CallSite breaks this.
			OawSingleLineStatement entity = (OawSingleLineStatement) newStatement();
			entity.setTargetLanguage( ReversePlugin.getInstance().getValueAccessor( "java" ) );
			entity.setName( "Statement template" );
			entity.setTemplate( true );
			
			getScope().expand( templateKey, entity, reporter );
			
			return entity;
		}
		
		throw new IllegalArgumentException();
	}

	public CallSite newStatement () {
		return new OawSingleLineStatement();
	}

	/**
	 * Returns the same lazily created expander as getScope.
	 */
	public BaseEngine getScopeView () {
		return getScope();
	}

}
