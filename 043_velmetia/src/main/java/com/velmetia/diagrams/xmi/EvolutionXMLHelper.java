/*
 * Extends the XMI helper so that content written for an older model shape can be loaded through
 * the resource's chain of evolution steps. When the resource has a chain, feature lookup,
 * attribute values, unknown type names and each feature assignment are offered to the chain first.
 * Without a chain, the helper falls back to its superclass. Object creation and string conversion
 * go through a DelegatingFactory that wraps the given factory, so classes from other packages
 * resolve by namespace prefix. The chain stores an assignment by calling applyChange back on this
 * helper.
 */
package com.velmetia.diagrams.xmi;

import com.velmetia.diagrams.util.DiagramsResource2;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.impl.XMLHelperImpl;

public class EvolutionXMLHelper extends XMLHelperImpl {

	public EvolutionXMLHelper(DiagramsResource2 resource) {
		super(resource);
	}

	/**
	 * Holds the class, namespace and feature name being looked up. A step may return a different
	 * instance or edit this one through its setters.
	 */
	public class QualifiedFeature {

		private EClass eClass;
		private String namespaceURI;
		private String name;
	
		public QualifiedFeature(EClass eClass, String namespaceURI, String name) {
			this.eClass = eClass;
			this.namespaceURI = namespaceURI;
			this.name = name;
		}
	
		public EClass getEClass() {
			return eClass;
		}
	
		public String getName() {
			return name;
		}
	
		public String getNamespaceURI() {
			return namespaceURI;
		}
	
		public void setEClass(EClass class1) {
			eClass = class1;
		}
	
		public void setName(String name) {
			this.name = name;
		}
	
		public void setNamespaceURI(String namespaceURI) {
			this.namespaceURI = namespaceURI;
		}
	
	}

	/**
	 * Captures the arguments of one setValue call so that a step can examine or alter them before
	 * the change is written through applyChange.
	 */
	public class FeatureChange {

		private EObject object;
		private EStructuralFeature feature;
		private Object value;
		private int position;
	
		public FeatureChange(EObject object, EStructuralFeature feature, Object value, int position) {
			this.object = object;
			this.feature = feature;
			this.value = value;
			this.position = position;
		}
	
		public EObject getObject() {
			return object;
		}
	
		public void setObject(EObject object) {
			this.object = object;
		}
	
		public EStructuralFeature getFeature() {
			return feature;
		}
	
		public void setFeature(EStructuralFeature feature) {
			this.feature = feature;
		}
	
		public Object getValue() {
			return value;
		}
	
		public void setValue(Object value) {
			this.value = value;
		}
	
		public int getPosition() {
			return position;
		}
	
		public void setPosition(int position) {
			this.position = position;
		}
	
	}

    @Override
    public EStructuralFeature getFeature(EClass eClass, String namespace, String name) {
        // The cast assumes the resource passed to the constructor is a DiagramsResource2. The
        // chain is read on every call, so a chain set after construction still takes effect.
        ModelEvolutionStep handlerChain = ((DiagramsResource2) resource).getHandlerChain();
        
        if (handlerChain != null) {
            // The chain maps the name first, and the superclass then looks up the mapped result.
            // For example, a step that maps name "old" to "new" makes the superclass search for
            // "new".
            QualifiedFeature x = handlerChain.resolveFeature(new QualifiedFeature(eClass, namespace, name));
            return super.getFeature(x.getEClass(), x.getNamespaceURI(), x.getName());
        } else {
            return super.getFeature(eClass, namespace, name);
        }
    }

    public String mapAttributeValue(String feature, String value) {
        ModelEvolutionStep handlerChain = ((DiagramsResource2) resource).getHandlerChain();
        
        if (handlerChain != null) {
            // The text passes through each step's mapValue in chain order.
            return handlerChain.getValue(feature, value);
        } else {
            return value;
        }
    }

    @Override
	public EClassifier getType(EFactory eFactory, String typeName) {
		EClassifier type = super.getType(eFactory, typeName);
		// The chain is consulted only when the normal lookup fails, so type names that already
		// resolve never reach the steps.
		if (type == null) {
			ModelEvolutionStep handlerChain = ((DiagramsResource2) resource).getHandlerChain();
			if (handlerChain != null) {
				type = handlerChain.getType(eFactory, typeName);
			}
		}
		return type;
	}

	@Override
	public void setValue(EObject object, EStructuralFeature feature, Object value, int position) {
		ModelEvolutionStep chain = ((DiagramsResource2) resource).getHandlerChain();
		if (chain != null) {
			// Only the first step's applyChange is called, and it decides whether and how the
			// value is stored; the call is not passed along the chain by itself.
			chain.applyChange(this, new FeatureChange(object, feature, value, position));
		} else {
			super.setValue(object, feature, value, position);
		}
	}

	/**
	 * This method writes directly to the superclass. Calling this class's setValue here would send
	 * the change back into the chain.
	 */
	public void applyChange(FeatureChange change) {
		super.setValue(change.getObject(), change.getFeature(), change.getValue(), change.getPosition());
	}
	
	@Override
	public EObject createObject(EFactory eFactory, EClassifier eClassifier) {
		// A factory that is already wrapped is used as it is, so wrappers never nest.
		if (eFactory instanceof DelegatingFactory) {
			return super.createObject(eFactory, eClassifier);
		} else {
			return super.createObject(new DelegatingFactory(eFactory, this), eClassifier);
		}
	}

	@Override
	@Deprecated
	@SuppressWarnings("deprecation")
	public EObject createObject(EFactory eFactory, String typeName) {
		if (eFactory instanceof DelegatingFactory) {
			return super.createObject(eFactory, typeName);
		} else {
			return super.createObject(new DelegatingFactory(eFactory, this), typeName);
		}
	}

	@Override
	protected Object createFromString(EFactory eFactory, EDataType eDataType, String value) {
		if (eFactory instanceof DelegatingFactory) {
			return super.createFromString(eFactory, eDataType, value);
		} else {
			// The wrapper forwards string conversion to the wrapped factory unchanged.
			return super.createFromString(new DelegatingFactory(eFactory, this), eDataType, value);
		}
	}
	
}
