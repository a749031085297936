/*
 * Bootstraps the CCP bundle. On start it patches the feature access module so that UML elements
 * expose keywords and stereotype applications as writable to-many references. It then reads a
 * bundled config file that sets, for each listed UML metamodel property, whether its Ecore field
 * handler carries the USAGE or the NONE adornment. The start method runs initialize before
 * publishing the singleton, so getDefault returns null until configuration has succeeded, and
 * again after stop. The three nested handler classes share one abstract base that fixes their
 * reference metadata, while each subclass maps alter and read onto the UML Element API.
 */
package com.velmetia.umllab.ccp;

import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.ReferenceKind;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.ecore.EcoreFieldHandler;
import com.velmetia.umllab.managers.ModelSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;
import org.osgi.framework.BundleContext;

public class CcpPlugin extends Plugin {
	public static final String PLUGIN_ID = "com.velmetia.umllab.ccp";

	/**
	 * Read through the class loader at start; each non-blank line holds a qualified property name,
	 * then '=', then a flag value.
	 */
	private static final String CONFIG_RESOURCE_PATH = "/generated/ccp.config";
	
	/**
	 * The singleton instance.
	 */
	private static CcpPlugin instance;

	/**
	 * Creates a new instance.
	 */
	public CcpPlugin() {
	}

	/*
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// initialize runs before the singleton is assigned, so if it throws, getDefault keeps
		// returning null.
		initialize();
		instance = this;
	}

	/*
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		instance = null;
	}

	/**
	 * Returns the shared (singleton) instance.
	 */
	public static CcpPlugin getDefault() {
		return instance;
	}
	
	protected void initialize() {
		org.eclipse.uml2.uml.Package umlMetamodel;
		{
			ModelSet resourceManager = UmlLabPlugin.getInstance().getManagerService();
			// The resource of this metamodel package is the search scope for every qualified name
			// in the config file below.
			umlMetamodel = resourceManager.loadPackage("pathmap://UML_METAMODELS/UML.metamodel.uml", new NullProgressMonitor());
		}
		InputStream inputStream = CcpPlugin.class.getClassLoader().getResourceAsStream( CONFIG_RESOURCE_PATH );
		BufferedReader in = new BufferedReader( new InputStreamReader( inputStream ) );
		try {
			try {
				FeatureAccessModule featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
				
				// overwrite keyword and stereotype application handlers
				{
					try {
						// Both replacements are registered before the config loop runs, so they
						// stay in place even if a later config line throws.
						ClassHandler elementHandler = featureAccessModule.getClassHandlerForType( Element.class );
						elementHandler.setFieldHandler( "keyword", new KeywordHandler( elementHandler, "keyword" ) );
						elementHandler.setFieldHandler( "stereotypeApplication", new StereotypeApplicationHandler( elementHandler, "stereotypeApplication" ) );
					} catch ( ClassNotFoundException e ) {
						throw new RuntimeException( e );
					}
				}
				// apply the configured adornment to each listed reference property
				String line;
				// The lines are applied in file order; the first failing line aborts
				// initialization with a runtime exception and leaves the lines after it unapplied.
				while ((line = in.readLine()) != null) {
					if ( line.trim().length() == 0 ) {
						continue;
					}
					// A line must contain '=' so that values[1] exists; text after a second '='
					// falls into values[2] and is ignored.
					String[] values = line.split( "=" );
					String qualifiedReferenceName = values[0].trim();
					// For a value such as 'true;' the parse sees 'true' and yields true;
					// Boolean.parseBoolean ignores case and yields false for any other text, so
					// 'false;' and an unexpected word both select NONE.
					String propertyValue = values[1].trim();
					// the last character of the value is cut off before parsing
					boolean transientStatus = Boolean.parseBoolean( propertyValue.substring( 0, propertyValue.length()-1 ) );
					
					Resource lookupRepository = umlMetamodel.eResource();
					// The final argument makes the name match ignore case; an empty result aborts
					// with both the name and the resource URI in the message.
					Collection result = UMLUtil.findNamedElements( lookupRepository, qualifiedReferenceName, true );
					if ( result.isEmpty() ) {
						throw new IllegalStateException(String.format(
								"Error initializing CCP Plug-In: No elements found for name '%s' in resource '%s'.",
								qualifiedReferenceName,
								lookupRepository.getURI()));
					}
					// Only the first match is used, and it must be a Property owned by a
					// Classifier, otherwise the casts fail.
					Property umlProperty = (Property) result.iterator().next();
					final Classifier umlClass = (Classifier) umlProperty.getOwner();
					try {
						// The owning class's name is looked up as an EClassifier of the UML Ecore
						// package to reach its class handler, then the property's name selects the
						// field; lookup failures are rethrown unchecked.
						FieldHandler featureTobeChanged = featureAccessModule.getClassHandlerForType( UMLPackage.eINSTANCE.getEClassifier( umlClass.getName() ) ).getField( umlProperty.getName() );
						if ( !( featureTobeChanged instanceof EcoreFieldHandler ) ) {
							throw new RuntimeException( "Annotated reference property which is not detected a EMF field: " + umlProperty.getQualifiedName() );
						}
						EcoreFieldHandler featureReference = (EcoreFieldHandler) featureTobeChanged;
						// Only NONE and USAGE may be toggled: a true flag gives USAGE and a false
						// flag gives NONE, while a property that already has any other adornment
						// stops initialization.
						if ( featureReference.getAdornment() == Adornment.NONE || featureReference.getAdornment() == Adornment.USAGE ) {
							if ( transientStatus ) {
								featureReference.setAdornment( Adornment.USAGE );
							} else {
								featureReference.setAdornment( Adornment.NONE );
							}
						} else {
							throw new RuntimeException( "Annotated reference property which already has an adornment: " + umlProperty.getQualifiedName() + " is " + featureReference.getAdornment() );
						}
					} catch ( NoSuchFieldException e ) {
						throw new RuntimeException( e );
					} catch ( ClassNotFoundException e ) {
						throw new RuntimeException( e );
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Failures while reading or closing the config surface as an IllegalStateException
			// that names the resource path.
			throw new IllegalStateException( "Could not read " + CONFIG_RESOURCE_PATH );
		}
	}
	
	/**
	 * Exposes an Element's keywords as a String-valued field; alter treats a change as removing
	 * oldVal and then adding newVal.
	 */
	private static class KeywordHandler extends AbstractElementFieldHandler {
		
		public KeywordHandler( ClassHandler declaringClass, String fieldName ) throws ClassNotFoundException {
			super( declaringClass, fieldName, declaringClass.getFeatureAccessModule().getClassHandlerForType( String.class ) );
		}

		/**
		 * A non-String old or new value is skipped, so giving only newVal adds, giving only oldVal
		 * removes, and giving both replaces; a non-Element source is rejected.
		 */
		public void alter(Object srcObj, Object trgObj, Object oldVal, Object newVal) throws UnsupportedOperationException, InvocationException {
			if ( srcObj instanceof Element ) {
				try {
					Element element = (Element) srcObj;
					if ( oldVal instanceof String ) {
						element.removeKeyword( (String) oldVal );
					}
					if ( newVal instanceof String ) {
						element.addKeyword( (String) newVal );
					}
					return;
				} catch ( Exception e ) {
					throw new InvocationException( e );
				}
			}
			throw new UnsupportedOperationException( "Wrong type '"+srcObj.getClass().getName()+"'" );
		}

		public Object read(Object srcObj) throws UnsupportedOperationException {
			if ( srcObj instanceof Element ) {
				return ((Element)srcObj).getKeywords().iterator();
			}
			throw new UnsupportedOperationException( "Wrong type '"+srcObj.getClass().getName()+"'" );
		}
	}

	/**
	 * Exposes an Element's stereotype applications as an EObject-valued field.
	 */
	private static class StereotypeApplicationHandler extends AbstractElementFieldHandler {
		
		public StereotypeApplicationHandler( ClassHandler declaringClass, String fieldName ) throws ClassNotFoundException {
			super( declaringClass, fieldName, declaringClass.getFeatureAccessModule().getClassHandlerForType( EObject.class ) );
		}
		
		public void alter(Object srcObj, Object trgObj, Object oldVal, Object newVal) throws UnsupportedOperationException, InvocationException {
			if ( srcObj instanceof Element ) {
				try {
					Element element = (Element) srcObj;
					if ( oldVal instanceof EObject ) {
						// oldVal is a stereotype application; its defining Stereotype is unapplied
						// only when it resolves and is still applied to the element.
						Stereotype stereotype = UMLUtil.getStereotype( (EObject) oldVal );
						if ( stereotype != null && element.isStereotypeApplied( stereotype ) ) {
							element.unapplyStereotype( stereotype );
						}
					}
					if ( newVal instanceof EObject ) {
						UmlLabUtil.getInstance().setBaseElement( (EObject) newVal, element );
					}
					return;
				} catch ( Exception e ) {
					throw new InvocationException( e );
				}
			}
			throw new UnsupportedOperationException( "Wrong type '"+srcObj.getClass().getName()+"'" );
		}

		public Object read(Object srcObj) throws UnsupportedOperationException {
			if ( srcObj instanceof Element ) {
				return ((Element)srcObj).getStereotypeApplications().iterator();
			}
			throw new UnsupportedOperationException( "Wrong type '"+srcObj.getClass().getName()+"'" );
		}
	}

	/**
	 * Fixes the reference metadata shared by both nested handlers: public, instance-level,
	 * writable, not derived, to-many with composition adornment and no associated reference; only
	 * the value type varies, supplied by each subclass constructor.
	 */
	private static abstract class AbstractElementFieldHandler extends AbstractFieldHandler implements ReferenceHandler {
		
		private final ClassHandler valueType;

		public AbstractElementFieldHandler( ClassHandler declaringType, String fieldName, ClassHandler valueType ) throws ClassNotFoundException {
			super( declaringType, fieldName );
			this.valueType = valueType;
		}

		public ClassHandler getType() {
			return valueType;
		}

		public Visibility getVisibility() {
			return Visibility.PUBLIC;
		}

		public boolean isStatic() {
			return false;
		}

		public boolean isReadOnly() {
			return false;
		}

		public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
			return null;
		}

		public Boolean isTransient() {
			return Boolean.FALSE;
		}

		public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
			return null;
		}

		public ReferenceKind getReferenceKind() {
			return ReferenceKind.TO_MANY;
		}

		public boolean isDerived() {
			return false;
		}

		public Adornment getAdornment() {
			return Adornment.COMPOSITION;
		}

		public ReferenceHandler getAssociatedReference() {
			return null;
		}
	}
}
