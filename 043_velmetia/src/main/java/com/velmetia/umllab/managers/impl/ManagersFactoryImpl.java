/*
 * Builds the objects and data values of the managers model package. Classifier IDs taken from an
 * EClass or EDataType each pick one creator or converter, and any other ID throws
 * IllegalArgumentException. init supplies the factory, preferring the instance already registered
 * for the package namespace URI in the global EPackage registry. The class creators return
 * concrete implementations from this package. The data-type converters either parse ModelType
 * literals or defer to EFactoryImpl's default string conversion.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ModelType;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelPackage;
import com.velmetia.umllab.managers.ModelReference;
import com.velmetia.umllab.managers.ModelRegistry;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.umllab.managers.ManagersFactory;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ResourceFilter;
import com.velmetia.umllab.managers.ResourceFilterContainer;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class ManagersFactoryImpl extends EFactoryImpl implements ManagersFactory {

   /**
    * Creates the default factory implementation.
    */
   public static ManagersFactory init() {
      // Any exception from the lookup or the cast, such as a registered factory of another type,
      // is logged and handled like a missing registration, so callers always get a factory.
      try {
         final ManagersFactory theManagersFactory = (ManagersFactory)EPackage.Registry.INSTANCE
            .getEFactory("http://ns.ixveza-solutions.com/umllab/managers");
         // A null result means no factory is registered for the namespace, so a new, unregistered
         // instance is made below.
         if (theManagersFactory != null) {
            return theManagersFactory;
         }
      } catch (final Exception exception) {
         EcorePlugin.INSTANCE.log(exception);
      }
      return new ManagersFactoryImpl();
   }

   /**
    * Creates an instance of the factory.
    */
   public ManagersFactoryImpl() {
      super();
   }

   @Override
   public EObject create(final EClass eClass) {
      // Dispatches on the classifier ID. Each create method below returns a new instance, so two
      // calls with the same EClass give two distinct objects.
      switch (eClass.getClassifierID()) {
      case 1:
         return createModelManager();
      case 2:
         return createLabelProvider();
      case 3:
         return createModelReference();
      case 4:
         return createModelResource();
      case 5:
         return createManagedModel();
      case 6:
         return createModelRegistry();
      case 7:
         return createViewSetting();
      default:
         throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
      }
   }

   @Override
   public Object createFromString(final EDataType eDataType, final String initialValue) {
      // IDs 8, 10, 17, 13 and 9 are the only data types with a string form here. convertToString
      // below uses the same ID-to-type pairs, so a new data type must be added to both switches.
      switch (eDataType.getClassifierID()) {
      case 8:
         return createModelTypeFromString(eDataType, initialValue);
      case 10:
         return createFileFromString(eDataType, initialValue);
      case 17:
         return createCollectionFromString(eDataType, initialValue);
      case 13:
         return createSchedulingRuleFromString(eDataType, initialValue);
      case 9:
         return createURIFromString(eDataType, initialValue);
      default:
         throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
      }
   }

   @Override
   public String convertToString(final EDataType eDataType, final Object instanceValue) {
      switch (eDataType.getClassifierID()) {
      case 8:
         return convertModelTypeToString(eDataType, instanceValue);
      case 10:
         return convertFileToString(eDataType, instanceValue);
      case 17:
         return convertCollectionToString(eDataType, instanceValue);
      case 13:
         return convertSchedulingRuleToString(eDataType, instanceValue);
      case 9:
         return convertURIToString(eDataType, instanceValue);
      default:
         throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
      }
   }

   /**
    * A model set is made through createModelManager, so both calls yield a new UmlModelManager.
    */
   @Override
   public ModelSet createModelSet() {
      return createModelManager();
   }

   @Override
   public ModelManager createModelManager() {
      return new UmlModelManager();
   }

   @Override
   public ModelRegistry createLabelProvider() {
      return new ModelLibraryImpl();
   }

   @Override
   public ModelReference createModelReference() {
      return new ModelElementImpl();
   }

   @Override
   public ModelPackage createModelResource() {
      return new EntryReferenceImpl();
   }

   @Override
   public ManagedModel createManagedModel() {
      return new ManagedResourceImpl();
   }

   @Override
   public ResourceFilterContainer createModelRegistry() {
      return new FragmentHolderImpl();
   }

   @Override
   public ResourceFilter createViewSetting() {
      return new ResourceSetHolderImpl();
   }

   public ModelType createModelTypeFromString(final EDataType eDataType, final String initialValue) {
      // Parses by literal. A string that matches no literal gets null back, which leads to an
      // IllegalArgumentException naming the value and the data type.
      final ModelType result = ModelType.getByLiteral(initialValue);
      if (result == null)
         throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '"
            + eDataType.getName() + "'");
      return result;
   }

   public String convertModelTypeToString(final EDataType eDataType, final Object instanceValue) {
      // Null stays null, and any other value is written with its toString. For a round trip, that
      // text must be a literal that createModelTypeFromString accepts.
      return instanceValue == null ? null : instanceValue.toString();
   }

   public URI createURIFromString(final EDataType eDataType, final String initialValue) {
      // Uses EFactoryImpl's default conversion for the data type and casts its result, so a value
      // of another class fails with ClassCastException.
      return (URI)super.createFromString(eDataType, initialValue);
   }

   public String convertURIToString(final EDataType eDataType, final Object instanceValue) {
      return super.convertToString(eDataType, instanceValue);
   }

   public IFile createFileFromString(final EDataType eDataType, final String initialValue) {
      return (IFile)super.createFromString(eDataType, initialValue);
   }

   public String convertFileToString(final EDataType eDataType, final Object instanceValue) {
      return super.convertToString(eDataType, instanceValue);
   }

   public Collection<?> createCollectionFromString(final EDataType eDataType, final String initialValue) {
      // Unlike the other converters, this calls the one-argument overload, which receives only the
      // string and not the data type.
      return (Collection<?>)super.createFromString(initialValue);
   }

   public String convertCollectionToString(final EDataType eDataType, final Object instanceValue) {
      return super.convertToString(instanceValue);
   }

   public ISchedulingRule createSchedulingRuleFromString(final EDataType eDataType, final String initialValue) {
      return (ISchedulingRule)super.createFromString(eDataType, initialValue);
   }

   public String convertSchedulingRuleToString(final EDataType eDataType, final Object instanceValue) {
      return super.convertToString(eDataType, instanceValue);
   }

   @Override
   public ManagersPackage getManagersPackage() {
      // Casts the package this factory is bound to; the cast holds only when that package is a
      // ManagersPackage.
      return (ManagersPackage)getEPackage();
   }

   @Deprecated
   public static ManagersPackage getPackage() {
      // Returns the static package instance rather than the one this factory is bound to, so it
      // needs no factory object.
      return ManagersPackage.eINSTANCE;
   }

} //ManagersFactoryImpl
