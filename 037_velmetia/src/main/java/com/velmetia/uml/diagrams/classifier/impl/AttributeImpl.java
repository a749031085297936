/*
 * Implements an EMF model object for an attribute-like property of a classifier diagram. It stores
 * a default value, a name, three boolean flags and a reference to a Type2. It is held by one
 * container at a time: an Association2 under feature 20, a Classifier2 under feature 23, or
 * whatever holds it under feature 14. Plain setters store the value and notify any listeners. The
 * type and container setters also go through inverse add and remove calls, so both ends of each
 * link agree, and they dispatch one notification chain at the end. The reflective eGet, eSet,
 * eUnset and eIsSet methods map feature IDs 14 to 23 onto these accessors. isStatic and
 * isComposite compute their answers from the model element and PropertyFilter, not from stored
 * fields.
 */
package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.ClassDiagram;
import com.velmetia.diagrams.DiagramContainer;
import com.velmetia.diagrams.impl.RangeElementImpl;
import com.velmetia.obf.association.PropertyFilter;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.Attribute;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.QuoteStyle;
import com.velmetia.uml.diagrams.classifier.Type2;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * The model object implementation of a classifier diagram attribute.
 */
public class AttributeImpl extends RangeElementImpl implements Attribute
{
    /**
     * The default value of the '{@link #getVisibility() <em>Visibility</em>}' feature.
     * @see #getVisibility()
     */
    protected static final QuoteStyle quotesDefault = QuoteStyle.NO_QUOTES;

    /**
     * The default value of the '{@link #getDefaultValue() <em>Default Value</em>}' feature.
     * @see #getDefaultValue()
     */
    protected static final String DEFAULT_VALUE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getDefaultValue() <em>Default Value</em>}' feature.
     * @see #getDefaultValue()
     */
    protected String defaultValue = DEFAULT_VALUE_EDEFAULT;

    /**
     * The default value of the '{@link #isDerived() <em>Derived</em>}' feature.
     * @see #isDerived()
     */
    protected static final boolean DERIVED_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isDerived() <em>Derived</em>}' feature.
     * @see #isDerived()
     */
    protected boolean derived = DERIVED_EDEFAULT;

    /**
     * The default value of the '{@link #isReadOnly() <em>Read Only</em>}' feature.
     * @see #isReadOnly()
     */
    protected static final boolean FINAL_ATTRIBUTE_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isReadOnly() <em>Read Only</em>}' feature.
     * @see #isReadOnly()
     */
    protected boolean finalAttribute = FINAL_ATTRIBUTE_EDEFAULT;

    /**
     * The default value of the '{@link #getName() <em>Name</em>}' feature.
     * @see #getName()
     */
    protected static final String NAME_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getName() <em>Name</em>}' feature.
     * @see #getName()
     */
    protected String name = NAME_EDEFAULT;

    /**
     * The default value of the '{@link #isUnique() <em>Unique</em>}' feature.
     * @see #isUnique()
     */
    protected static final boolean STATIC_ATTRIBUTE_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isUnique() <em>Unique</em>}' feature.
     * @see #isUnique()
     */
    protected boolean staticAttribute = STATIC_ATTRIBUTE_EDEFAULT;

    /**
     * The cached value of the '{@link #getType() <em>Type2</em>}' reference.
     * @see #getType()
     */
    protected Type2 type;

    /**
     * Protected, so outside code gets instances from ClassifierFactoryImpl.createProperty2, which
     * calls this constructor. A new instance has every field at its *_EDEFAULT value, with no type
     * and no container.
     */
    protected AttributeImpl()
    {
        super();
    }

    @Override
    protected EClass eStaticClass()
    {
        // The returned EClass defines the numbering that the reflective switches below use. IDs 14
        // to 23 are handled in this class, and lower IDs fall through to RangeElementImpl.
        return ClassifierPackage.Literals.PROPERTY2;
    }

    /**
     * The owning class, if any, acts as the diagram container.
     */
    public ClassDiagram getParentBorderDecorationContainer()
    {
        // Gives the same result as getAssociation: the Association2 that holds this under feature
        // 20, and null in every other case, including a container held under feature 14 or 23.
        Association2 c = getAssociation();
        if(c != null)
        {
            return c;
        }

        return null;
    }

    /**
     * Attributes always use {@link QuoteStyle#NO_QUOTES}; setting a quote style has no effect.
     */
    public QuoteStyle getVisibility()
    {
        return QuoteStyle.NO_QUOTES;
    }

    public void setQuotes(QuoteStyle newQuotes)
    {
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String newDefaultValue)
    {
        // The old value is captured before the overwrite so the notification carries both values.
        // No equality check is made, so setting an unchanged value still sends a SET.
        String oldDefaultValue = defaultValue;
        defaultValue = newDefaultValue;
        // The notification is built only when eNotificationRequired reports listeners. The number
        // passed, 16 here and 17 to 21 in the setters below, is the same ID that eGet and eSet use
        // for that field.
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 16, oldDefaultValue, defaultValue));
    }

    public boolean isDerived()
    {
        return derived;
    }

    public void setDerived(boolean newDerived)
    {
        boolean oldDerived = derived;
        derived = newDerived;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 17, oldDerived, derived));
    }

    public boolean isReadOnly()
    {
        // Reads finalAttribute, which setFinalAttribute writes. Reflective ID 18 reads through
        // this method and writes through setFinalAttribute.
        return finalAttribute;
    }

    public void setFinalAttribute(boolean newFinalAttribute)
    {
        boolean oldFinalAttribute = finalAttribute;
        finalAttribute = newFinalAttribute;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 18, oldFinalAttribute, finalAttribute));
    }

    public String getName()
    {
        return name;
    }

    public void setName(String newName)
    {
        String oldName = name;
        name = newName;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 19, oldName, name));
    }

    public Association2 getAssociation()
    {
        // The container is an Association2 only when it holds this under feature 20. Checking the
        // feature first keeps the cast from failing when this sits under feature 14 or 23.
        if (eContainerFeatureID() != 20) return null;
        return (Association2)eInternalContainer();
    }

    /**
     * Only moves the container pointer and queues its notification. The caller must already have
     * left any old container and updated the new owner's side, as setOwningClass and eInverseAdd
     * do.
     */
    public NotificationChain basicSetOwningClass(Association2 newOwningClass, NotificationChain msgs)
    {
        msgs = eBasicSetContainer((InternalEObject)newOwningClass, 20, msgs);
        return msgs;
    }

    public void setOwningClass(Association2 newOwningClass)
    {
        // Work is needed when the owner object changes, or when the same object already holds this
        // under a different feature. For example, with no container and a null argument, both
        // tests fail and only the touch notification below is sent.
        if (newOwningClass != eInternalContainer() || (eContainerFeatureID() != 20 && newOwningClass != null))
        {
            // Throws when newOwningClass is this object or lies inside it, because containment
            // would then form a loop.
            if (EcoreUtil.isAncestor(this, newOwningClass))
                throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
            NotificationChain msgs = null;
            // Leaves the current container first, whichever of features 14, 20 or 23 holds it,
            // through eBasicRemoveFromContainerFeature.
            if (eInternalContainer() != null)
                msgs = eBasicRemoveFromContainer(msgs);
            // Asks the new owner to add this to its own feature-20 side so that both ends agree.
            // Its notifications join the same chain.
            if (newOwningClass != null)
                msgs = ((InternalEObject)newOwningClass).eInverseAdd(this, 20, Association2.class, msgs);
            msgs = basicSetOwningClass(newOwningClass, msgs);
            // A single dispatch at the end delivers the removal, the owner's addition and the
            // container change together, once all of them are done.
            if (msgs != null) msgs.dispatch();
        }
        else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 20, newOwningClass, newOwningClass));
    }

    public boolean isUnique()
    {
        // Returns staticAttribute, which setStaticAttribute writes. isStatic never reads this
        // field.
        return staticAttribute;
    }

    public void setStaticAttribute(boolean newStaticAttribute)
    {
        boolean oldStaticAttribute = staticAttribute;
        staticAttribute = newStaticAttribute;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 21, oldStaticAttribute, staticAttribute));
    }

    public Type2 getType()
    {
        return type;
    }

    public NotificationChain basicSetType(Type2 newType, NotificationChain msgs)
    {
        Type2 oldType = type;
        // Only this side's field changes here. The Type2 side is updated by setType, or has
        // already been updated by the Type2 that called eInverseAdd.
        type = newType;
        if (eNotificationRequired())
        {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 22, oldType, newType);
            // With no listeners, msgs comes back unchanged. Otherwise this notification starts a
            // new chain or is appended to the caller's chain.
            if (msgs == null) msgs = notification; else msgs.add(notification);
        }
        return msgs;
    }

    public void setType(Type2 newType)
    {
        // Reference identity decides, so an equal but distinct Type2 still triggers the inverse
        // update.
        if (newType != type)
        {
            NotificationChain msgs = null;
            // The old type is detached before the new one is attached, all within one chain. A
            // null on either side skips that step, so setType(null) only detaches.
            if (type != null)
                msgs = ((InternalEObject)type).eInverseRemove(this, 19, Type2.class, msgs);
            if (newType != null)
                msgs = ((InternalEObject)newType).eInverseAdd(this, 19, Type2.class, msgs);
            msgs = basicSetType(newType, msgs);
            if (msgs != null) msgs.dispatch();
        }
        else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 22, newType, newType));
    }

    public Classifier2 getClass_()
    {
        // Works like getAssociation, but for feature 23: the container is returned as a
        // Classifier2 only when it holds this under that ID, and null is returned otherwise.
        if (eContainerFeatureID() != 23) return null;
        return (Classifier2)eInternalContainer();
    }

    public NotificationChain basicSetOwningFeature(Classifier2 newOwningFeature, NotificationChain msgs)
    {
        msgs = eBasicSetContainer((InternalEObject)newOwningFeature, 23, msgs);
        return msgs;
    }

    public void setOwningFeature(Classifier2 newOwningFeature)
    {
        // This uses the same move logic as setOwningClass, but for containment feature 23, whose
        // opposite on Classifier2 is feature 24.
        if (newOwningFeature != eInternalContainer() || (eContainerFeatureID() != 23 && newOwningFeature != null))
        {
            if (EcoreUtil.isAncestor(this, newOwningFeature))
                throw new IllegalArgumentException("Recursive containment not allowed for " + toString());
            NotificationChain msgs = null;
            if (eInternalContainer() != null)
                msgs = eBasicRemoveFromContainer(msgs);
            // On Classifier2 the opposite list is feature 24. eBasicRemoveFromContainerFeature
            // uses the same ID when leaving a feature-23 container.
            if (newOwningFeature != null)
                msgs = ((InternalEObject)newOwningFeature).eInverseAdd(this, 24, Classifier2.class, msgs);
            msgs = basicSetOwningFeature(newOwningFeature, msgs);
            if (msgs != null) msgs.dispatch();
        }
        else if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, 23, newOwningFeature, newOwningFeature));
    }

    /**
     * Returns true if the owning class is set.
     * @return true if the owning class is set.
     */
    public boolean isOwningClassSet()
    {
        // eIsSet(20) reduces to getAssociation() != null, so this is true only while an
        // Association2 holds this under feature 20.
        return eIsSet(20);
    }

    @Override
    public boolean isStatic()
    {
        // False when the model element is null or is not a UML2 Property. Only in the Property
        // case is its own static flag read.
        return getModelElement() instanceof org.eclipse.uml2.uml.Property
            && ((org.eclipse.uml2.uml.Property) getModelElement()).isStatic();
    }

    @Override
    public boolean isComposite()
    {
        // The answer comes entirely from PropertyFilter.isAssociationShown for this object; no
        // field of this class is consulted.
        return PropertyFilter.isAssociationShown(this);
    }

    @Override
    public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs)
    {
        switch (featureID)
        {
            // Called by an Association2 that is adding this object. Any current container is left
            // first, then the new one is recorded without calling back, since the other end has
            // already added this.
            case 20:
                if (eInternalContainer() != null)
                    msgs = eBasicRemoveFromContainer(msgs);
                return basicSetOwningClass((Association2)otherEnd, msgs);
            case 22:
                // Before the new type is stored, the previous type is told to drop this object,
                // and that call joins the same chain.
                if (type != null)
                    msgs = ((InternalEObject)type).eInverseRemove(this, -23, null, msgs);
                return basicSetType((Type2)otherEnd, msgs);
            case 23:
                if (eInternalContainer() != null)
                    msgs = eBasicRemoveFromContainer(msgs);
                return basicSetOwningFeature((Classifier2)otherEnd, msgs);
        }
        // IDs without a case here belong to inherited features and are passed to RangeElementImpl.
        return super.eInverseAdd(otherEnd, featureID, msgs);
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
    {
        // Only this side is cleared, because the caller is the other end and has already removed
        // this object from its own list.
        switch (featureID)
        {
            case 20:
                return basicSetOwningClass(null, msgs);
            case 22:
                return basicSetType(null, msgs);
            case 23:
                return basicSetOwningFeature(null, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs)
    {
        // Picks the container's opposite feature from the ID this object is held under: 14 maps to
        // ClassDiagram's 17, 20 to Association2's 20, and 23 to Classifier2's 24. The container
        // then removes this from the right list.
        switch (eContainerFeatureID())
        {
            case 14:
                return eInternalContainer().eInverseRemove(this, 17, ClassDiagram.class, msgs);
            case 20:
                return eInternalContainer().eInverseRemove(this, 20, Association2.class, msgs);
            case 23:
                return eInternalContainer().eInverseRemove(this, 24, Classifier2.class, msgs);
        }
        return super.eBasicRemoveFromContainerFeature(msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType)
    {
        // Each ID from 14 to 23 maps to one accessor, and boolean results come back boxed. resolve
        // and coreType are used only when the call falls through to the superclass.
        switch (featureID)
        {
            case 14:
                return getParentBorderDecorationContainer();
            case 15:
                return getVisibility();
            case 16:
                return getDefaultValue();
            case 17:
                return isDerived();
            case 18:
                return isReadOnly();
            case 19:
                return getName();
            case 20:
                return getAssociation();
            case 21:
                return isUnique();
            case 22:
                return getType();
            case 23:
                return getClass_();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue)
    {
        // Booleans are unboxed through a cast, so a null value for ID 17, 18 or 21 throws
        // NullPointerException. ID 14 has no case here and goes to the superclass.
        switch (featureID)
        {
            case 15:
                setQuotes((QuoteStyle)newValue);
                return;
            case 16:
                setDefaultValue((String)newValue);
                return;
            case 17:
                setDerived((Boolean)newValue);
                return;
            case 18:
                setFinalAttribute((Boolean)newValue);
                return;
            case 19:
                setName((String)newValue);
                return;
            case 20:
                // Goes through setOwningClass rather than the basic setter, so the Association2
                // side and the previous container are updated too.
                setOwningClass((Association2)newValue);
                return;
            case 21:
                setStaticAttribute((Boolean)newValue);
                return;
            case 22:
                setType((Type2)newValue);
                return;
            case 23:
                setOwningFeature((Classifier2)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID)
    {
        // Each attribute is reset to its *_EDEFAULT constant, and references and containers are
        // cleared with null. Every reset goes through the public setter, so notifications and
        // inverse updates still happen.
        switch (featureID)
        {
            case 15:
                setQuotes(quotesDefault);
                return;
            case 16:
                setDefaultValue(DEFAULT_VALUE_EDEFAULT);
                return;
            case 17:
                setDerived(DERIVED_EDEFAULT);
                return;
            case 18:
                setFinalAttribute(FINAL_ATTRIBUTE_EDEFAULT);
                return;
            case 19:
                setName(NAME_EDEFAULT);
                return;
            case 20:
                setOwningClass((Association2)null);
                return;
            case 21:
                setStaticAttribute(STATIC_ATTRIBUTE_EDEFAULT);
                return;
            case 22:
                setType((Type2)null);
                return;
            case 23:
                setOwningFeature((Classifier2)null);
                return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID)
    {
        switch (featureID)
        {
            case 14:
                return isOwningClassSet();
            case 15:
                // getVisibility always returns NO_QUOTES, the same constant as quotesDefault, so
                // feature 15 always reports unset.
                return getVisibility() != quotesDefault;
            case 16:
                // Because the default constant is null, this reduces to defaultValue != null. The
                // equals branch runs only when the constant is non-null.
                return DEFAULT_VALUE_EDEFAULT == null ? defaultValue != null : !DEFAULT_VALUE_EDEFAULT.equals(defaultValue);
            case 17:
                return derived != DERIVED_EDEFAULT;
            case 18:
                return finalAttribute != FINAL_ATTRIBUTE_EDEFAULT;
            case 19:
                return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
            case 20:
                return getAssociation() != null;
            case 21:
                return staticAttribute != STATIC_ATTRIBUTE_EDEFAULT;
            case 22:
                return type != null;
            case 23:
                return getClass_() != null;
        }
        return super.eIsSet(featureID);
    }

    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass)
    {
        // Translates DiagramContainer's numbering into this class's numbering: its feature 6 is
        // this class's 14. Any other DiagramContainer feature has no counterpart here and yields
        // -1.
        if (baseClass == DiagramContainer.class)
        {
            switch (baseFeatureID)
            {
                case 6: return 14;
                default: return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }

    @Override
    public int eBaseStructuralFeatureID(int baseFeatureID, Class<?> baseClass)
    {
        if (baseClass == DiagramContainer.class)
        {
            switch (baseFeatureID)
            {
                // Inverse of eDerivedStructuralFeatureID: this class's 14 maps back to
                // DiagramContainer's 6, and every other ID yields -1.
                case 14: return 6;
                default: return -1;
            }
        }
        return super.eBaseStructuralFeatureID(baseFeatureID, baseClass);
    }

    @Override
    public String toString()
    {
        // For a proxy, only the inherited form is printed, without the field list below.
        if (eIsProxy()) return super.toString();

        // Appends the five stored attributes after the inherited text; type, quote style and
        // containers are left out. A new instance named id ends with "(defaultValue: null,
        // derived: false, finalAttribute: false, name: id, staticAttribute: false)".
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (defaultValue: ");
        result.append(defaultValue);
        result.append(", derived: ");
        result.append(derived);
        result.append(", finalAttribute: ");
        result.append(finalAttribute);
        result.append(", name: ");
        result.append(name);
        result.append(", staticAttribute: ");
        result.append(staticAttribute);
        result.append(')');
        return result.toString();
    }

} // AttributeImpl
