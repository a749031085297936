/*
 * Maps stereotype class handlers to builders that attach stereotypes to model elements. A
 * getStereotypeApplication call yields a getter that reads the stereotyped element from the node's
 * values under a literal key and applies the stereotype there when needed. Any other access
 * instantiates the one concrete element type found among the stereotype's supertypes and stores a
 * StereotypeApplier in the node's values, which applies the stereotype to that element when it is
 * built.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.jz.StereotypeClassHandler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeFeature implements ValueMapping
{

	/**
     * Default constructor
     */
    public StereotypeFeature()
    {
    }

    @Override
    public Object createAccess( ClassHandler handler, Variable feature, InfoNode node )
    {
        if ( ( feature instanceof MethodCall ) && "getStereotypeApplication".equals( feature.getName() ) ) {
        	// The parent node's literal names the entry in the node's values that holds the
        	// element to stereotype.
        	String keyString = feature.getParentNode().getLiteral3().getLiteral();
        	return new StereotypeApplicationGetter( handler, keyString );
        }
        else {
				FeatureAccessModule module = handler.getFeatureAccessModule();
				Set<ClassHandler> stereotypeHandlers = new LinkedHashSet<ClassHandler>();
				ClassHandler elementHandler;
				try {
					elementHandler = module.getClassHandler( Element.class.getName() );
				}
				catch ( Exception ex ) {
					throw new RuntimeException( "Classloader problems?!", ex );
				}
			    // Gathers Element types among the handler's superclasses, descending through
			    // superclasses that are stereotypes themselves.
			    this.collectStereotypeHandlers( handler, stereotypeHandlers, elementHandler );
			    // Only a single concrete, non-interface candidate is instantiated; zero or several
			    // candidates, or an abstract one, yield null.
			    if ( ( stereotypeHandlers.size() == 1 ) ) {
			        ClassHandler stereotypeHandler = stereotypeHandlers.iterator().next();
			        if ( ( stereotypeHandler.isAbstract() == false )
			        	 && ( stereotypeHandler.isInterface() == false ) ) {
			        	try {
			        		Element element = (Element) stereotypeHandler.newInstance();
			        		StereotypeApplier apply = new StereotypeApplier( handler, element, handler );
			        		// The key includes the element's hash code, so appliers for different
			        		// elements normally get separate entries.
			        		node.getValues().put( "test" + element.hashCode(), apply );//Hack, we use non legit key.
			        		return element;
			        	}
						catch ( Exception ex ) {
							throw new RuntimeException( "Problems creating stereotype.", ex );
						}
			        }
			    }
	        return null;
        }
    }


    private void collectStereotypeHandlers( ClassHandler handler, Set<ClassHandler> results, ClassHandler elementHandler )
    {
        // The set drops types reached along several paths, and the Element check filters out
        // non-model superclasses.
        for ( Iterator<ClassHandler> scanIter = handler.iteratorOfSuperClasses(); scanIter.hasNext(); ) {
            ClassHandler superHandler = scanIter.next();
            if ( superHandler instanceof StereotypeClassHandler ) {
                this.collectStereotypeHandlers( superHandler, results, elementHandler );
            }
            else if ( elementHandler.isAssignableFrom( superHandler ) ) {
                results.add( superHandler );
            }
        }
    }

    @Override
    public boolean accepts( ClassHandler handler )
    {
        // Any stereotype class handler is accepted, with no further check.
        return handler instanceof StereotypeClassHandler;
    }


    private final class StereotypeApplicationGetter extends ParameterizedBuilder
    {

    	private final String key;

    	private StereotypeApplicationGetter( ClassHandler handler, String key )
		{
			super( handler );
			this.key = key;
		}

		@Override
		protected Object build( InfoNode node, EvaluationOptions options, Diagnostics diags ) throws Exception
		{
			// A missing or non-Element value gives null.
			Object stereotypedElement = node.getValues().get( this.key );
			Object application = null;
			if ( stereotypedElement instanceof Element ) {
				Element element = (Element) stereotypedElement;
				Stereotype stereotype = ( (StereotypeClassHandler) this.getHandler() ).getStereotype();
				// Elements the stereotype cannot extend give null instead of an application.
				if ( element.isStereotypeApplicable( stereotype ) == false ) {
					return null;
				}
				if ( element.getStereotypeApplication( stereotype ) == null ) {
					element.applyStereotype( stereotype );
				}
				// The element itself is returned, not the stereotype application object.
				application = element;
			}

			return application;
		}

		@Override
		public boolean acceptsParameter( String parameter )
        {
            // The getter depends only on the node's values, so it takes no parameters.
            return false;
        }
    }

    private final class StereotypeApplier extends ParameterizedBuilder
    {

        private final Element stereotypedElement;

        private final ClassHandler stereotypeHandler;

        private StereotypeApplier( ClassHandler type, Element stereotypedElement,
        						   ClassHandler stereotypeHandler )
        {
        	super( type );
            this.stereotypedElement = stereotypedElement;
            this.stereotypeHandler = stereotypeHandler;
        }

        @Override
        protected Object build( InfoNode node, EvaluationOptions options, Diagnostics diags ) throws Exception
        {
        	// The stored handler must be a StereotypeClassHandler, or the cast throws.
        	Stereotype stereotype = ( (StereotypeClassHandler) this.stereotypeHandler ).getStereotype();
        	if ( this.stereotypedElement.isStereotypeApplicable( stereotype ) ) {
        		if ( !this.stereotypedElement.isStereotypeApplied( stereotype ) ) {
        			this.stereotypedElement.applyStereotype( stereotype );
        		}
        		// NULL_OBJECT is returned once the stereotype is applied or was already present;
        		// null marks only the inapplicable case.
        		return NULL_OBJECT;
        	}
        	return null;
        }

        @Override
        public boolean acceptsParameter( String parameter )
        {
            return false;
        }
    }

}
