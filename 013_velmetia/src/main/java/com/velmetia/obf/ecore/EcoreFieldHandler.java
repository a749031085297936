/*
 * Adapts one Ecore structural feature, an attribute or a reference, to the field-handler
 * interface, answering type, kind, adornment, annotations and value reads from the wrapped
 * EStructuralFeature. initialize derives the type handler and the pluralized flag at construction
 * and again after a proxy feature is resolved, and it resets the lazy kind computation.
 * computeKinds fills reference kind, adornment, opposite and derived flag on the first call of any
 * getter that needs them. getEStructuralFeature and resolve replace a proxy feature before use,
 * while getProxyObject returns the feature as it stands.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.ReferenceKind;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import java.util.Collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;

public abstract class EcoreFieldHandler extends AbstractFieldHandler implements ReferenceHandler, ProxyResolver.ProxyHolder	{

    private ClassHandler typeHandler;
    protected EStructuralFeature eFeature;
	private ReferenceHandler associatedReference;
	/**
	 * Adornment and referenceKind start as UNKNOWN and hold real values only after computeKinds
	 * has run.
	 */
	private Adornment adornment = Adornment.UNKNOWN;
	private ReferenceKind referenceKind = ReferenceKind.UNKNOWN;
	/**
	 * Cleared by initialize, so a feature replaced by proxy resolution gets its kinds computed
	 * again.
	 */
	private boolean kindsComputed;
	/**
	 * Set when the instance class lacks "get"+Name but has the pluralized getter, e.g. getChildren
	 * for feature child.
	 */
	private boolean pluralized;
	private boolean derived;
	public static final String PLURALIZED = "pluralized";
	private static final Annotation PLURALIZED_ANNOTATION = new Annotation() {
		public String getName() {
			return PLURALIZED;
		}

		public Object get(String parameterKey) {
			return null;
		}
	};
	private List<Annotation> declaredAnnotations;

	public EcoreFieldHandler(EClassHandler classHandler, EStructuralFeature feature)	{
		super(classHandler, feature.getName());
		eFeature = feature;
		initialize();
	}
	
	void initialize() {
	    try {
            kindsComputed = false;
	        typeHandler = getOwnerClass().getFeatureAccessModule().getClassHandler(EClassHandler.getTypeName(eFeature.getEType()));
	        // Only many-valued features with a known Java instance class are probed; a
	        // ClassNotFoundException from the type lookup becomes an IllegalStateException.
	        if(eFeature.isMany())	{
	        	Class<?> javaClass = getOwnerClass().getEClass().getInstanceClass();
	        	if(javaClass != null)	{
		        	String getterName = "get" + DefaultFeatureAccessModule.capitalizeFirstChar(getName());
		        	try{
		        		javaClass.getMethod(getterName);
		        	}catch(NoSuchMethodException e){
		        		//no element-accessor
		        		String collGetterName = pluralize(getterName);
		        		try{
		        			javaClass.getMethod(collGetterName);
		        			pluralized = true;
		        		}catch(NoSuchMethodException e1){
		        			//no Collection accessor either
		        		}
		        	}
	        	}
	        }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("classloader problems?!", e);
        }
	}
	
	public EStructuralFeature getEStructuralFeature(){
	    resolve();
		return eFeature;
	}

    @Override
    public EObject getProxyObject() {
        return eFeature;
    }
	
	public EClassHandler getOwnerClass() {
		return (EClassHandler) super.getClassHandler();
	}
	
	/**
	 * Rules are tested in order, so the special words win over suffix rules. Examples: getChild
	 * gives getChildren, getDatum gives getData, getEntry gives getEntries, getIndex gives
	 * getIndices, getBox gives getBoxes, getRadius gives getRadii, getClass gives getClasses,
	 * getOrderedBy gives getOrderedBys; a name ending in a single s comes back unchanged.
	 */
	public static String pluralize(String singular)	{
		String plural;
		if(singular.equalsIgnoreCase("children") || singular.endsWith("Children"))	{
			return singular;
		}
		else if(singular.equalsIgnoreCase("child") || singular.endsWith("Child"))	{
			return singular + "ren";
		}
		else if(singular.equalsIgnoreCase("data") || singular.endsWith("Data"))	{
			return singular;
		}
		else if(singular.equalsIgnoreCase("datum") || singular.endsWith("Datum"))	{
			return singular.substring(0, singular.length()-2) + "a";
		}
		else if(singular.endsWith("By"))	{
			plural = singular + "s"; 
		}
		else if(singular.endsWith("y"))	{
			plural = singular.substring(0, singular.length()-1) + "ies";
		}
		else if(singular.endsWith("ex"))	{
			plural = singular.substring(0, singular.length()-2) + "ices";
		}
		else if(singular.endsWith("x"))	{
			plural = singular + "es";
		}
		else if(singular.endsWith("us"))	{
			plural = singular.substring(0, singular.length()-2) + "i";
		}
		else if(singular.endsWith("ss"))	{
			plural = singular + "es";
		}
		else if(singular.endsWith("s"))	{
			plural = singular;
		}
		else plural = singular + "s";
		return plural;
	}

	/**
	 * The opposite lookup goes through getType, so typeHandler must already be set by initialize.
	 */
	private void computeKinds() {
	    if(kindsComputed) return;
	    kindsComputed = true;
	    derived = eFeature.isDerived();
	    if(eFeature instanceof EReference)	{
			EReference eReference = (EReference)this.eFeature;
			if(eReference.getEOpposite() != null)	{
				try {
                    // A missing opposite field on the target type becomes an
                    // IllegalStateException.
                    associatedReference = (ReferenceHandler) getType().getField(eReference.getEOpposite().getName());
                } catch (NoSuchFieldException e) {
                    throw new IllegalStateException("Could not resolve opposite field.", e);
                }
			}
			if(eFeature.isMany())	{
				referenceKind = ReferenceKind.TO_MANY;
			}else{
				referenceKind = ReferenceKind.TO_ONE;
			}
			// Container wins over containment; a plain reference is USAGE only with no opposite
			// and not derived, so bidirectional or derived references get NONE.
			if(eReference.isContainer())	{
				adornment = Adornment.PARENT;
			}else if(eReference.isContainment())	{
				adornment = Adornment.COMPOSITION;
			}else if(eReference.getEOpposite() == null && !derived)	{
				adornment = Adornment.USAGE;
			}else{
				adornment = Adornment.NONE;
			}
		}else{
			referenceKind = ReferenceKind.ATTRIBUTE;
			adornment = Adornment.NONE;
		}
	}
	
	@Override
	public boolean isReadOnly() {
		return !eFeature.isChangeable();
	}

	@Override
	public Boolean isTransient() {
		return eFeature.isTransient();
	}

	public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
		return Collections.<MethodHandler>emptyIterator();
	}

	@Override
	public Object read(Object modelElement) throws UnsupportedOperationException {
		EObject element = (EObject)modelElement;
		Object value = element.eGet(eFeature);
		if(value instanceof Collection<?>)	{
			return ((Collection<?>)value).iterator();
		}
		return value;
	}

	@Override
	public ClassHandler getType() {
		return typeHandler;
	}
	public Visibility getVisibility() {
		return Visibility.PUBLIC;
	}

	@Override
	public boolean isStatic() {
		return false;
	}

	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		// Built once; pluralized is read at this point, so a later initialize does not change the
		// cached list.
		if(declaredAnnotations==null)	{
			declaredAnnotations = ModelAnnotation.wrapAll(eFeature);
			if(pluralized)	{
				declaredAnnotations.add(PLURALIZED_ANNOTATION);
			}
		}
		return declaredAnnotations.iterator();
	}

	@Override
	public Adornment getAdornment() {
		computeKinds();
		return adornment;
	}

	public void setAdornment(Adornment adornment) {
		// Kinds are computed first so a later lazy computeKinds cannot overwrite the value set
		// here.
		computeKinds();
		if(adornment == this.adornment)	{
			return;
		}
		this.adornment = adornment;
	}

	@Override
	public ReferenceHandler getAssociatedReference() {
		computeKinds();
		return associatedReference;
	}

	public ReferenceKind getReferenceKind() {
		computeKinds();
		return referenceKind;
	}
	@Override
	public String toString()	{
		return "EMF-Field "+ getOwnerClass().getName() + "." + this.getName();
	}

	public boolean isDerived() {
		computeKinds();
		return derived;
	}

    @Override
    public void loadResource(Resource resource) {
        // A proxy is replaced by what resolveProxy returns and initialize then recomputes type,
        // pluralized and kinds; resolve passes a null resource.
        if(eFeature.eIsProxy()){
            eFeature = ProxyResolver.ProxyUtil.resolveProxy(eFeature, getOwnerClass(), resource, getOwnerClass().getEcoreFactory().getResourceSet());
            initialize();
        }
    }

    @Override
    public void resolve() {
        loadResource(null);
    }

    @Override
    public ClassHandler getClassHandler() {
        return getOwnerClass();
    }
}
