/*
 * Turns EMF change notifications on classifier-diagram objects into calls of one overridable hook,
 * notifyChanged(Notification, EClass, EStructuralFeature), which names the changed feature. The
 * public notifyChanged(Notification) keeps only notifiers that are EObjects whose EClass belongs
 * to ClassifierPackage. The two-argument overload then picks a handler by the EClass's classifier
 * ID, and each handler maps the notification's feature ID to a ClassifierPackage.Literals feature.
 * The hook is empty here, so the adapter has no effect until a subclass overrides it. All
 * instances share the static package reference that the constructor fills in.
 */
package com.velmetia.obf.classifieradapters;

import com.velmetia.uml.diagrams.classifier.Activity;
import com.velmetia.uml.diagrams.classifier.Association2;
import com.velmetia.uml.diagrams.classifier.AssociationEnd;
import com.velmetia.uml.diagrams.classifier.AssociationEndPair;
import com.velmetia.uml.diagrams.classifier.Attribute;
import com.velmetia.uml.diagrams.classifier.Behavior2;
import com.velmetia.uml.diagrams.classifier.Class;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.Enumeration2;
import com.velmetia.uml.diagrams.classifier.Extension2;
import com.velmetia.uml.diagrams.classifier.Interface2;
import com.velmetia.uml.diagrams.classifier.Property2;
import com.velmetia.uml.diagrams.classifier.Stereotype2;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class ClassifierChangeAdapter
    extends AdapterImpl
{
  /**
   * Shared by all instances; set by the first constructor call and compared by identity in
   * notifyChanged.
   */
  protected static ClassifierPackage classifierPackage;

  public ClassifierChangeAdapter()
  {
    // The null check stops later constructions from reassigning it; the value assigned is always
    // the same eINSTANCE.
    if (classifierPackage == null) {
      classifierPackage = ClassifierPackage.eINSTANCE;
    }
  }

  /**
   * Entry point that EMF calls for each change of an object this adapter is attached to.
   */
  public void notifyChanged(Notification msg)
  {
    Object notifier = msg.getNotifier();
    // Notifiers that aren't EObjects are ignored, and so is null, since instanceof is false for
    // null.
    if (notifier instanceof EObject) {
      EClass currentEClass = ((EObject)notifier).eClass();
      // Identity test on the EClass's containing package: only classes declared directly in
      // ClassifierPackage pass, so an EClass defined in another package is dropped even if it
      // extends one of these types.
      if (currentEClass.eContainer() == classifierPackage) {
        notifyChanged(msg, currentEClass);
      }
    }
  }

  /**
   * Dispatch on getClassifierID, the EClass's ID within its package; each case forwards the same
   * notification and EClass to exactly one handler.
   */
  protected void notifyChanged(Notification notification, EClass eClass)
  {
    switch (eClass.getClassifierID()) {
    case ClassifierPackage.ASSOCIATION_END_PAIR: 
      handleAssociationEndPairChange(notification, eClass);
      break;
    case ClassifierPackage.STEREOTYPE2: 
      handleStereotype2Change(notification, eClass);
      break;
    case ClassifierPackage.ASSOCIATION_END: 
      handleAssociationEndChange(notification, eClass);
      break;
    case ClassifierPackage.PROPERTY2: 
      handleProperty2Change(notification, eClass);
      break;
    case ClassifierPackage.CLASSIFIER2: 
      handleClassifier2Change(notification, eClass);
      break;
    case ClassifierPackage.BEHAVIOR2: 
      handleBehavior2Change(notification, eClass);
      break;
    case ClassifierPackage.ASSOCIATION2: 
      handleAssociation2Change(notification, eClass);
      break;
    case ClassifierPackage.EXTENSION2: 
      handleExtension2Change(notification, eClass);
      break;
    case ClassifierPackage.CLASS: 
      handleClassChange(notification, eClass);
      break;
    case ClassifierPackage.INTERFACE2: 
      handleInterface2Change(notification, eClass);
      break;
    case ClassifierPackage.ACTIVITY: 
      handleActivityChange(notification, eClass);
      break;
    case ClassifierPackage.ENUMERATION2: 
      handleEnumeration2Change(notification, eClass);
      break;
    case ClassifierPackage.ATTRIBUTE: 
      handleAttributeChange(notification, eClass);
      break;
    // Other classifier IDs produce no hook call.
    default:
      break;
    }
  }

  /**
   * Hook that receives the changed feature; it is empty here, so subclasses override it to react.
   */
  public void notifyChanged(Notification notification, EClass eClass, EStructuralFeature feature)
  {
  }

  protected void handleAssociationEndPairChange(Notification notification, EClass eClass)
  {
    // getFeatureID(AssociationEndPair.class) numbers the feature relative to that interface; 25 to
    // 28 map in order to source, target, sourceEnd and targetEnd, and any other ID is ignored.
    switch (notification.getFeatureID(AssociationEndPair.class)) {
    case 25: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION_END_PAIR__SOURCE);
      break;
    case 26: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION_END_PAIR__TARGET);
      break;
    case 27: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION_END_PAIR__SOURCE_END);
      break;
    // The last case needs no break because the switch ends after it.
    case 28: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION_END_PAIR__TARGET_END);
    }
  }

  protected void handleProperty2Change(Notification notification, EClass eClass)
  {
    // Only feature ID 22 is reported, as PROPERTY2__TYPE; every other Property2 change is ignored.
    switch (notification.getFeatureID(Property2.class)) {
    case 22: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.PROPERTY2__TYPE);
    }
  }

  protected void handleClassifier2Change(Notification notification, EClass eClass)
  {
    // IDs 20 and 21 become CLASSIFIER2__OWNING_PACKAGE and CLASSIFIER2__ABSTRACT_CLASS. The
    // handlers for Enumeration2, Behavior2, Extension2, Stereotype2, Class, Interface2 and
    // Activity use the same two IDs and literals, so the hook gets the Classifier2 feature even
    // when eClass is a subtype.
    switch (notification.getFeatureID(Classifier2.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleEnumeration2Change(Notification notification, EClass eClass)
  {
    // Same mapping as handleClassifier2Change, but the ID is resolved against Enumeration2.
    switch (notification.getFeatureID(Enumeration2.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleBehavior2Change(Notification notification, EClass eClass)
  {
    switch (notification.getFeatureID(Behavior2.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleAssociation2Change(Notification notification, EClass eClass)
  {
    // IDs 19 and 20 map to memberEnd and qualifiers, the two features Association2 declares.
    switch (notification.getFeatureID(Association2.class)) {
    case 19: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION2__MEMBER_END);
      break;
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION2__QUALIFIERS);
    }
  }

  protected void handleAssociationEndChange(Notification notification, EClass eClass)
  {
    // IDs 21, 22 and 24 are reported; 23 and every other ID fall through without a call.
    switch (notification.getFeatureID(AssociationEnd.class)) {
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION_END__ASSOCIATION_REF);
      break;
    case 22: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION_END__OWNED_END);
      break;
    case 24: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.ASSOCIATION_END__ASSOCIATION_OWNER);
    }
  }

  protected void handleExtension2Change(Notification notification, EClass eClass)
  {
    switch (notification.getFeatureID(Extension2.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleStereotype2Change(Notification notification, EClass eClass)
  {
    switch (notification.getFeatureID(Stereotype2.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleClassChange(Notification notification, EClass eClass)
  {
    switch (notification.getFeatureID(Class.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleInterface2Change(Notification notification, EClass eClass)
  {
    switch (notification.getFeatureID(Interface2.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleActivityChange(Notification notification, EClass eClass)
  {
    // Activity extends Behavior2 but has its own case in the classifier switch, so activities
    // reach this handler, not handleBehavior2Change.
    switch (notification.getFeatureID(Activity.class)) {
    case 20: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__OWNING_PACKAGE);
      break;
    case 21: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.CLASSIFIER2__ABSTRACT_CLASS);
    }
  }

  protected void handleAttributeChange(Notification notification, EClass eClass)
  {
    // Attribute extends Property2 and uses the same ID 22 and PROPERTY2__TYPE literal as
    // handleProperty2Change.
    switch (notification.getFeatureID(Attribute.class)) {
    case 22: 
      this.notifyChanged(notification, eClass, ClassifierPackage.Literals.PROPERTY2__TYPE);
    }
  }
}
