/*
 * Builds and registers the EMF metamodel for the managers package: eight classes, one enum and
 * thirteen data types that wrap platform and library types such as URI, IFile and
 * IProgressMonitor. initPackage runs a fixed sequence. It gets or constructs the single instance,
 * forces the diagrams and UML packages to load, and calls createPackageContents to allocate
 * classifiers and features by ID. It then calls initializePackageContents to set names, types,
 * bounds, opposites and operations, and finally freezes the package and publishes it in the global
 * registry. The getters return cached classifiers and look up features by their position in each
 * class's own feature list, so they work only after createPackageContents has run.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.obf.clipboard.CopyManager;
import com.velmetia.obf.repository.Repository;
import com.velmetia.obf.save.SaveParticipant;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.umllab.managers.ManagedModel;
import com.velmetia.umllab.managers.ManagersFactory;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelType;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.managers.ModelPackage;
import com.velmetia.umllab.managers.ModelReference;
import com.velmetia.umllab.managers.ModelRegistry;
import com.velmetia.umllab.managers.ModelSet;
import com.velmetia.umllab.managers.ResourceFilter;
import com.velmetia.umllab.managers.ResourceFilterContainer;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.ETypeParameter;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * An implementation of the model <b>Package</b>.
 */
public class ManagersPackageImpl extends EPackageImpl implements ManagersPackage {

  /**
   * Creates an instance of the model <b>Package</b> for the package URI value.
   * <p>Note: the package should be created via the static
   * factory method {@link #initPackage initPackage()}, which also performs
   * initialization of the package, or returns the registered package,
   * if one already exists.
   *
   * @see #initPackage
   */
  private ManagersPackageImpl()
  {
    // Passes the namespace URI and the shared factory to EPackageImpl. The same URI string is the
    // registry key in initPackage and is set again by setNsURI in initializePackageContents, so
    // every occurrence must be changed together.
    super("http://ns.ixveza-solutions.com/umllab/managers", ManagersFactory.eINSTANCE);
  }

  /**
   * Classifier cache filled by createPackageContents. Until then this field and every field below
   * are null, and the feature getters that index into them throw NullPointerException.
   */
  private EClass modelManagerClass = null;

  private EClass internalModelManagerClass = null;

  private EClass modelLibraryClass = null;

  private EClass modelIdentifierClass = null;

  private EClass modelReferenceClass = null;

  private EClass modelInformationClass = null;

  private EClass resourceMappingConfigurationClass = null;

  private EClass resourceMappingClass = null;

  /**
   * Holds the enum registered under the name ModelType. Its public getter is getDisplayFlagEnum.
   */
  private EEnum modelKindEnum = null;

  /**
   * The data types from here on wrap existing Java types as EMF values. initializePackageContents
   * binds each one to its instance class.
   */
  private EDataType uriDataType = null;

  private EDataType ifileDataType = null;

  private EDataType epackageRegistryDataType = null;

  private EDataType repositoryDataType = null;

  private EDataType schedulingRuleDataType = null;

  private EDataType insertHandlerDataType = null;

  private EDataType copyManagerDataType = null;

  private EDataType saveAdapterDataType = null;

  /**
   * Wraps java.util.Collection. It receives type parameter T in initializePackageContents, so
   * insertHandlers can be typed as a collection of InsertHandler.
   */
  private EDataType collectionDataType = null;

  private EDataType contentDescriptionDataType = null;

  private EDataType contentTypeDataType = null;

  private EDataType coreExceptionDataType = null;

  private EDataType progressMonitorDataType = null;

  /**
   * Static flag shared by all callers. Once it is set, initPackage skips construction and returns
   * whatever the global registry holds for the namespace URI.
   */
  private static boolean packageLoaded = false;
  /**
   * Calls UmlLabUtil.getInstance before delegating to initPackage. The helper's return value is
   * not used.
   */
  public static ManagersPackage getInstance()
  {
	  UmlLabUtil.getInstance();
	  return initPackage();
  }
  /**
   * Creates, registers, and initializes the <b>Package</b> for this model, and for any others upon which it depends.
   * Returns the registered package if it was already loaded.
   *
   * @see #createPackageContents()
   * @see #initializePackageContents()
   */
  public static ManagersPackage initPackage()
  {
	  // Fast path for every call after the first: the package is read back from the global
	  // registry by namespace URI instead of being rebuilt, then cast to the typed interface.
	  if (packageLoaded) return (ManagersPackage) EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/managers");
	  
	  // Obtain or create and register package
    ManagersPackageImpl theManagersPackage = (ManagersPackageImpl)(EPackage.Registry.INSTANCE.get("http://ns.ixveza-solutions.com/umllab/managers") instanceof ManagersPackageImpl ? EPackage.Registry.INSTANCE.get("http://ns.ixveza-solutions.com/umllab/managers") : new ManagersPackageImpl());
	// The flag is set before the contents are built. A call that reenters initPackage while the
	// steps below run therefore takes the fast path above instead of constructing another
	// instance.
	packageLoaded=true;
    // Touching eINSTANCE forces the diagrams package to initialize and register itself.
    // initializePackageContents looks that package up in the registry; without this step the
    // lookup can return null and the Diagram-typed features below cannot be built.
    DiagramsPackage.eINSTANCE.eClass();//load Diagrams Ecore
    // Does the same for the UML package, whose Package and Profile classes type several features
    // and parameters below.
    UMLPackage.eINSTANCE.eClass();//load UML Ecore
    
    // Create package meta-data objects
    theManagersPackage.createPackageContents();

    // Initialize created meta-data
    theManagersPackage.initializePackageContents();

    // Mark meta-data to indicate it can't be changed
    theManagersPackage.freeze();

  
    // Update the registry and return the package
    EPackage.Registry.INSTANCE.put("http://ns.ixveza-solutions.com/umllab/managers", theManagersPackage);
    // The returned instance is already frozen. The put above replaces any earlier registry entry
    // for the same URI, such as a descriptor.
    return theManagersPackage;
  }

  @Override
  public EClass getModelClass()
  {
    // Returns the class named ModelManager, whose instance class is ModelSet. It is the supertype
    // of InternalModelManager.
    return modelManagerClass;
  }

  @Override
  public EReference getModelChildrenReference()
  {
    // A class's getEStructuralFeatures holds only its own features, in creation order. Index 0
    // here is the first reference created for ModelManager, named models.
    return (EReference)modelManagerClass.getEStructuralFeatures().get(0);
  }

  @Override
  public EReference getModelSetReference()
  {
    // Index 1 holds the feature named diagrams, a list of Diagram objects, so go by position
    // rather than by the getter's name.
    return (EReference)modelManagerClass.getEStructuralFeatures().get(1);
  }

  @Override
  public EReference getModelLibraryReference()
  {
    // Index 2 is the containment reference modelLibrary, the opposite of
    // ModelLibrary.modelManager.
    return (EReference)modelManagerClass.getEStructuralFeatures().get(2);
  }

  @Override
  public EReference getProfilesReference()
  {
    // Index 3 is the derived, volatile profiles list.
    return (EReference)modelManagerClass.getEStructuralFeatures().get(3);
  }

  @Override
  public EAttribute getModelSchedulingRuleAttribute()
  {
    // Index 4 is the last ModelManager feature. Its ID, 4, is also the point after which
    // InternalModelManager's own feature IDs start.
    return (EAttribute)modelManagerClass.getEStructuralFeatures().get(4);
  }

  @Override
  public EClass getInternalModelManagerClass()
  {
    // InternalModelManager inherits ModelManager's five features. Its own features therefore carry
    // feature IDs 5, 6 and 7 but sit at indexes 0, 1 and 2 of its own list.
    return internalModelManagerClass;
  }

  @Override
  public EAttribute getInsertHandlersAttribute()
  {
    // Own index 0, feature ID 5: insertHandlers.
    return (EAttribute)internalModelManagerClass.getEStructuralFeatures().get(0);
  }

  @Override
  public EAttribute getPackageRegistryAttribute()
  {
    // Own index 1, feature ID 6: packageRegistry.
    return (EAttribute)internalModelManagerClass.getEStructuralFeatures().get(1);
  }

  @Override
  public EAttribute getResourceSetAttribute()
  {
    // Own index 2, feature ID 7. ModelLibrary, ModelInformation and ResourceMapping each define a
    // separate resourceSet feature with its own getter.
    return (EAttribute)internalModelManagerClass.getEStructuralFeatures().get(2);
  }

  @Override
  public EClass getModelLibrary()
  {
    // Returns the class named ModelLibrary, whose instance class is ModelRegistry.
    return modelLibraryClass;
  }

  @Override
  public EReference getModelLibraryModelsReference()
  {
    // Index 0 is the models containment list, whose opposite is ModelInformation.library.
    return (EReference)modelLibraryClass.getEStructuralFeatures().get(0);
  }

  @Override
  public EReference getModelLibraryManagerReference()
  {
    // Index 1 is the back pointer to the owning ModelManager.
    return (EReference)modelLibraryClass.getEStructuralFeatures().get(1);
  }

  @Override
  public EAttribute getModelLibraryResourceSetAttribute()
  {
    return (EAttribute)modelLibraryClass.getEStructuralFeatures().get(2);
  }

  @Override
  public EClass getModelIdentifierClass()
  {
    // ModelIdentifier has four features, IDs 0 to 3, and ModelReference inherits all of them.
    return modelIdentifierClass;
  }

  @Override
  public EAttribute getModelKindAttribute()
  {
    return (EAttribute)modelIdentifierClass.getEStructuralFeatures().get(0);
  }

  @Override
  public EAttribute getModelIdentifierNameAttribute()
  {
    return (EAttribute)modelIdentifierClass.getEStructuralFeatures().get(1);
  }

  @Override
  public EAttribute getUidAttribute()
  {
    return (EAttribute)modelIdentifierClass.getEStructuralFeatures().get(2);
  }

  @Override
  public EAttribute getLocationAttribute()
  {
    // Index 3 is the location attribute, typed with the URI data type.
    return (EAttribute)modelIdentifierClass.getEStructuralFeatures().get(3);
  }

  @Override
  public EClass getModelReferenceClass()
  {
    // ModelReference extends ModelIdentifier, so its own features use IDs 4, 5 and 6 while the
    // getters below read own indexes 0, 1 and 2. For example, referencedElements has ID 6 and
    // index 2.
    return modelReferenceClass;
  }

  @Override
  public EReference getReferencedModelReference()
  {
    return (EReference)modelReferenceClass.getEStructuralFeatures().get(0);
  }

  @Override
  public EAttribute getReferencedFragmentsAttribute()
  {
    return (EAttribute)modelReferenceClass.getEStructuralFeatures().get(1);
  }

  @Override
  public EReference getReferencedElementsReference()
  {
    return (EReference)modelReferenceClass.getEStructuralFeatures().get(2);
  }

  @Override
  public EClass getModelInformationClass()
  {
    return modelInformationClass;
  }
  @Override
  public EReference getModelInformationModelReference()
  {
    // Index 10 is the last of the eleven ModelInformation features, the derived model reference.
    // The getter sits among other classes' getters but indexes the ModelInformation list.
    return (EReference)modelInformationClass.getEStructuralFeatures().get(10);
  }
  @Override
  public EClass getResourceMappingConfigurationClass()
  {
    return resourceMappingConfigurationClass;
  }
  @Override
  public EReference getMappingsReference()
  {
    // ResourceMappingConfiguration has a single feature, the mappings containment list.
    return (EReference)resourceMappingConfigurationClass.getEStructuralFeatures().get(0);
  }
  @Override
  public EClass getResourceMappingClass()
  {
    return resourceMappingClass;
  }
  @Override
  public EAttribute getResourceMappingResourceSetAttribute()
  {
    // ResourceMapping also has a single feature at index 0, its own resourceSet.
    return (EAttribute)resourceMappingClass.getEStructuralFeatures().get(0);
  }
  @Override
  public EAttribute getModificationStampAttribute()
  {
    // Index 0 of ModelInformation is modificationStamp, a derived long.
    return (EAttribute)modelInformationClass.getEStructuralFeatures().get(0);
  }

  @Override
  public EReference getLibraryReference()
  {
    // Index 1 is library, the transient side of the ModelLibrary.models containment.
    return (EReference)modelInformationClass.getEStructuralFeatures().get(1);
  }

  @Override
  public EAttribute getContentDescriptionAttribute()
  {
    return (EAttribute)modelInformationClass.getEStructuralFeatures().get(2);
  }

  @Override
  public EReference getHistoryReference()
  {
    // Index 3 is history, a persisted containment list of ModelIdentifier.
    return (EReference)modelInformationClass.getEStructuralFeatures().get(3);
  }

  @Override
  public EReference getIdentifierReference()
  {
    // Index 4 is identifier, which is required and volatile.
    return (EReference)modelInformationClass.getEStructuralFeatures().get(4);
  }

  @Override
  public EAttribute getResourceAttribute()
  {
    return (EAttribute)modelInformationClass.getEStructuralFeatures().get(5);
  }

  @Override
  public EReference getReferencesReference()
  {
    // Index 6 is references, the opposite of ModelReference.referencedModel.
    return (EReference)modelInformationClass.getEStructuralFeatures().get(6);
  }

  @Override
  public EAttribute getDescriptionAttribute()
  {
    return (EAttribute)modelInformationClass.getEStructuralFeatures().get(7);
  }

  @Override
  public EAttribute getFileAttribute()
  {
    return (EAttribute)modelInformationClass.getEStructuralFeatures().get(8);
  }

  @Override
  public EAttribute getModelInformationResourceSetAttribute()
  {
    return (EAttribute)modelInformationClass.getEStructuralFeatures().get(9);
  }

  /**
   * This enum types ModelIdentifier.modelKind and the kind parameter of ModelLibrary.getModels.
   */
  @Override
  public EEnum getDisplayFlagEnum()
  {
    // This returns the EEnum named "ModelType".
    return modelKindEnum;
  }

  @Override
  public EDataType getURI()
  {
    // Returns the data type for EMF's URI class. It types location, diagramURI and the uri
    // parameters.
    return uriDataType;
  }

  @Override
  public EDataType getIFileDataType()
  {
    return ifileDataType;
  }

  @Override
  public EDataType getEPackageRegistryDataType()
  {
    return epackageRegistryDataType;
  }

  @Override
  public EDataType getRepositoryDataType()
  {
    return repositoryDataType;
  }

  @Override
  public EDataType getSchedulingRuleDataType()
  {
    return schedulingRuleDataType;
  }

  @Override
  public EDataType getInsertHandlerDataType()
  {
    return insertHandlerDataType;
  }

  @Override
  public EDataType getCopyManagerDataType()
  {
    return copyManagerDataType;
  }

  @Override
  public EDataType getSaveAdapterDataType()
  {
    return saveAdapterDataType;
  }

  @Override
  public EDataType getCollectionDataType()
  {
    return collectionDataType;
  }

  @Override
  public EDataType getContentDescriptionDataType()
  {
    return contentDescriptionDataType;
  }

  @Override
  public EDataType getContentTypeDataType()
  {
    return contentTypeDataType;
  }

  @Override
  public EDataType getCoreExceptionDataType()
  {
    return coreExceptionDataType;
  }

  @Override
  public EDataType getProgressMonitorDataType()
  {
    return progressMonitorDataType;
  }

  @Override
  public ManagersFactory getManagersFactory()
  {
    // Casts the package's factory, set from ManagersFactory.eINSTANCE in the constructor, to the
    // typed interface.
    return (ManagersFactory)getEFactoryInstance();
  }

  /**
   * Guards createPackageContents for this instance. It is separate from the static packageLoaded
   * flag.
   */
  private boolean isCreated = false;

  /**
   * Creates the meta-model objects for the package.  This method is
   * guarded to have no affect on any invocation but its first.
   */
  public void createPackageContents()
  {
    // Later calls return at once, so classifiers are not created twice and the cached fields keep
    // pointing at the same objects.
    if (isCreated) return;
    isCreated = true;

    // Create classes and their features
    modelManagerClass = createEClass(0);
    // Classifier IDs run from 0 to 21 in creation order. Feature IDs count inherited features too,
    // so each class without a supertype starts again at 0.
    createEReference(modelManagerClass, 0);
    createEReference(modelManagerClass, 1);
    createEReference(modelManagerClass, 2);
    createEReference(modelManagerClass, 3);
    createEAttribute(modelManagerClass, 4);

    // IDs 5 to 7 continue after ModelManager's 0 to 4, because initializePackageContents makes
    // ModelManager this class's supertype.
    internalModelManagerClass = createEClass(1);
    createEAttribute(internalModelManagerClass, 5);
    createEAttribute(internalModelManagerClass, 6);
    createEAttribute(internalModelManagerClass, 7);

    // ModelLibrary has no supertype, so its feature IDs start again at 0.
    modelLibraryClass = createEClass(2);
    createEReference(modelLibraryClass, 0);
    createEReference(modelLibraryClass, 1);
    createEAttribute(modelLibraryClass, 2);

    modelIdentifierClass = createEClass(3);
    createEAttribute(modelIdentifierClass, 0);
    createEAttribute(modelIdentifierClass, 1);
    createEAttribute(modelIdentifierClass, 2);
    createEAttribute(modelIdentifierClass, 3);

    // IDs 4 to 6 follow the four ModelIdentifier features this class inherits.
    modelReferenceClass = createEClass(4);
    createEReference(modelReferenceClass, 4);
    createEAttribute(modelReferenceClass, 5);
    createEReference(modelReferenceClass, 6);
    
    // Creates eleven features, IDs 0 to 10, mixing attributes and references. The getter for each
    // reads it back at the same index.
    modelInformationClass = createEClass(5);
    createEAttribute(modelInformationClass, 0);
    createEReference(modelInformationClass, 1);
    createEAttribute(modelInformationClass, 2);
    createEReference(modelInformationClass, 3);
    createEReference(modelInformationClass, 4);
    createEAttribute(modelInformationClass, 5);
    createEReference(modelInformationClass, 6);
    createEAttribute(modelInformationClass, 7);
    createEAttribute(modelInformationClass, 8);
    createEAttribute(modelInformationClass, 9);
    createEReference(modelInformationClass, 10);

    // Classes with IDs 6 and 7 each get one feature, at ID 0.
    resourceMappingConfigurationClass = createEClass(6);
    createEReference(resourceMappingConfigurationClass, 0);
    
    resourceMappingClass = createEClass(7);
    createEAttribute(resourceMappingClass, 0);

    // Create enums
    modelKindEnum = createEEnum(8);

    // Create data types
    uriDataType = createEDataType(9);
    // Data type IDs 10 to 21 follow the URI type at 9 and the enum at 8, continuing the classifier
    // numbering.
    ifileDataType = createEDataType(10);
    epackageRegistryDataType = createEDataType(11);
    repositoryDataType = createEDataType(12);
    schedulingRuleDataType = createEDataType(13);
    insertHandlerDataType = createEDataType(14);
    copyManagerDataType = createEDataType(15);
    saveAdapterDataType = createEDataType(16);
    collectionDataType = createEDataType(17);
    contentDescriptionDataType = createEDataType(18);
    contentTypeDataType = createEDataType(19);
    coreExceptionDataType = createEDataType(20);
    progressMonitorDataType = createEDataType(21);
  }

  /**
   * Guards initializePackageContents for this instance, in the same way as isCreated.
   */
  private boolean isInitialized = false;

  /**
   * Complete the initialization of the package and its meta-model.  This
   * method is guarded to have no affect on any invocation but its first.
   */
  public void initializePackageContents()
  {
    // A second call returns at once, so supertypes, operations and literals are not added twice.
    if (isInitialized) return;
    isInitialized = true;

    // Initialize package
    setName("managers");
    setNsPrefix("managers");
    // Must match the registry key used in initPackage and the URI passed to the constructor.
    setNsURI("http://ns.ixveza-solutions.com/umllab/managers");

    // Obtain other dependent packages
    UMLPackage theUMLPackage = (UMLPackage)EPackage.Registry.INSTANCE.getEPackage(UmlLabUtil.getUmlNsUri());
    // Looks up the diagrams package by its versioned namespace URI. This depends on the
    // registration forced in initPackage.
    DiagramsPackage theDiagramsPackage = (DiagramsPackage)EPackage.Registry.INSTANCE.getEPackage("http://ns.ixveza-solutions.com/umllab/diagrams/1.1.0");
    // Ecore is looked up by its well-known constant URI and used below for EBoolean, EInt,
    // EResource and EResourceSet.
    EcorePackage theEcorePackage = (EcorePackage)EPackage.Registry.INSTANCE.getEPackage(EcorePackage.eNS_URI);

    // Create type parameters
    addETypeParameter(collectionDataType, "T");

    // Add supertypes to classes
    internalModelManagerClass.getESuperTypes().add(this.getModelClass());
    // With this supertype, ModelReference instances carry the four ModelIdentifier features plus
    // their own three. This matches the IDs 4 to 6 chosen in createPackageContents.
    modelReferenceClass.getESuperTypes().add(this.getModelIdentifierClass());

    // Initialize classes, features, and operations; add parameters
    initEClass(modelManagerClass, ModelSet.class, "ModelManager", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // The arguments after the name are: default value, lower bound, upper bound (-1 means
    // unbounded), container class, then the transient, volatile, changeable, composite,
    // resolve-proxies, unsettable, unique, derived and ordered flags. Here models is a transient,
    // unordered, non-containment list of UML packages.
    initEReference(getModelChildrenReference(), theUMLPackage.getPackage(), null, "models", null, 0, -1, ModelSet.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
    // diagrams has the same flags as models except that it is ordered.
    initEReference(getModelSetReference(), theDiagramsPackage.getDiagram(), null, "diagrams", null, 0, -1, ModelSet.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    // The only ModelManager feature that is not transient. It contains at most one ModelLibrary
    // and is declared opposite to ModelLibrary.modelManager, so EMF keeps both ends in step when
    // either one is set.
    initEReference(getModelLibraryReference(), this.getModelLibrary(), this.getModelLibraryManagerReference(), "modelLibrary", null, 0, 1, ModelSet.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    // Derived and volatile, so no value is stored for profiles in the model itself.
    initEReference(getProfilesReference(), theUMLPackage.getProfile(), null, "profiles", null, 0, -1, ModelSet.class, IS_TRANSIENT, IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    // A required single value (bounds 1..1) that is derived and not changeable, so it can be read
    // through reflection but not set.
    initEAttribute(getModelSchedulingRuleAttribute(), this.getSchedulingRuleDataType(), "modelSchedulingRule", null, 1, 1, ModelSet.class, IS_TRANSIENT, !IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

    // Operations only record signatures in the metamodel. Each addEOperation returns the
    // operation, and the addEParameter calls after it attach parameters in order.
    EOperation op = addEOperation(modelManagerClass, this.getIFileDataType(), "getFileOf", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theUMLPackage.getPackage(), "model", 0, 1, IS_UNIQUE, IS_ORDERED);

    // isReadOnly accepts any EObject. ecorePackage is the Ecore package reference inherited from
    // EPackageImpl.
    op = addEOperation(modelManagerClass, ecorePackage.getEBoolean(), "isReadOnly", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, ecorePackage.getEObject(), "object", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, theDiagramsPackage.getDiagram(), "loadDiagram", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getURI(), "diagramURI", 0, 1, IS_UNIQUE, IS_ORDERED);

    // A null return type declares a void operation. The same applies to every null-typed operation
    // below.
    op = addEOperation(modelManagerClass, null, "saveModel", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theUMLPackage.getPackage(), "model", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getProgressMonitorDataType(), "progress", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, null, "saveDiagram", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theDiagramsPackage.getDiagram(), "diagram", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getProgressMonitorDataType(), "progress", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, null, "unloadDiagram", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theDiagramsPackage.getDiagram(), "diagram", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, null, "registerSaveAdapter", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getSaveAdapterDataType(), "listener", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, null, "unregisterSaveAdapter", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getSaveAdapterDataType(), "listener", 0, 1, IS_UNIQUE, IS_ORDERED);

    // createCopyManager takes no parameters and returns the CopyManager data type.
    op = addEOperation(modelManagerClass, this.getCopyManagerDataType(), "createCopyManager", 0, 1, IS_UNIQUE, IS_ORDERED);

    // This loadModel takes a string path. The InternalModelManager variant below takes a Diagram
    // instead.
    op = addEOperation(modelManagerClass, theUMLPackage.getPackage(), "loadModel", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, ecorePackage.getEString(), "umlFilePath", 0, 1, IS_UNIQUE, IS_ORDERED);

    // EJavaObject as the return type means the result is a plain Java Object.
    op = addEOperation(modelManagerClass, ecorePackage.getEJavaObject(), "insertIntoDiagram", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, ecorePackage.getEObject(), "element", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theDiagramsPackage.getDiagram(), "diagram", 0, 1, IS_UNIQUE, IS_ORDERED);

    // Returns the ISchedulingRule data type for a given element.
    op = addEOperation(modelManagerClass, this.getSchedulingRuleDataType(), "getSchedulingRule", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, ecorePackage.getEObject(), "element", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, theUMLPackage.getPackage(), "getModel", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, ecorePackage.getEString(), "uri", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, null, "closeModel", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theUMLPackage.getPackage(), "model", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelManagerClass, null, "closeDiagram", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theDiagramsPackage.getDiagram(), "diagram", 0, 1, IS_UNIQUE, IS_ORDERED);

    // InternalModelManager is concrete and maps to ModelManager. Through its supertype it also
    // gets every ModelManager feature and operation.
    initEClass(internalModelManagerClass, ModelManager.class, "InternalModelManager", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // Builds the generic type Collection<InsertHandler> by adding InsertHandler as a type argument
    // to the Collection data type, which received parameter T above.
    EGenericType g1 = createEGenericType(this.getCollectionDataType());
    EGenericType g2 = createEGenericType(this.getInsertHandlerDataType());
    g1.getETypeArguments().add(g2);
    // Transient, volatile, derived and not changeable, so insertHandlers is a read-only view with
    // no stored value.
    initEAttribute(getInsertHandlersAttribute(), g1, "insertHandlers", null, 0, 1, ModelManager.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    // packageRegistry is derived and not changeable but not volatile.
    initEAttribute(getPackageRegistryAttribute(), this.getEPackageRegistryDataType(), "packageRegistry", null, 0, 1, ModelManager.class, IS_TRANSIENT, !IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    // resourceSet is transient and changeable, so it can be set but is never persisted.
    initEAttribute(getResourceSetAttribute(), ecorePackage.getEResourceSet(), "resourceSet", null, 0, 1, ModelManager.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    op = addEOperation(internalModelManagerClass, null, "register", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theUMLPackage.getPackage(), "model", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getIFileDataType(), "file", 0, 1, IS_UNIQUE, IS_ORDERED);

    // The two unregister operations share a name and differ only in parameter type, UML Package or
    // Diagram.
    op = addEOperation(internalModelManagerClass, null, "unregister", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theUMLPackage.getPackage(), "model", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(internalModelManagerClass, null, "unregister", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theDiagramsPackage.getDiagram(), "diagram", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(internalModelManagerClass, null, "createDiagramResource", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theDiagramsPackage.getDiagram(), "diagram", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getURI(), "diagramURI", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(internalModelManagerClass, theUMLPackage.getPackage(), "loadModel", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theDiagramsPackage.getDiagram(), "diagram", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(internalModelManagerClass, this.getRepositoryDataType(), "getRepository", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, ecorePackage.getEObject(), "element", 0, 1, IS_UNIQUE, IS_ORDERED);

    // createResource takes a URI and returns an Ecore Resource.
    op = addEOperation(internalModelManagerClass, ecorePackage.getEResource(), "createResource", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getURI(), "uri", 0, 1, IS_UNIQUE, IS_ORDERED);

    // Declares a generic operation of the form <E extends EObject> E resolve(E proxy). E is
    // bounded by EObject, and the proxy parameter is required (lower bound 1).
    op = addEOperation(internalModelManagerClass, null, "resolve", 0, 1, IS_UNIQUE, IS_ORDERED);
    ETypeParameter t1 = addETypeParameter(op, "E");
    g1 = createEGenericType(ecorePackage.getEObject());
    t1.getEBounds().add(g1);
    addEParameter(op, createEGenericType(t1), "proxy", 1, 1, IS_UNIQUE, IS_ORDERED);
    g1 = createEGenericType(t1);
    // Null was passed as the return type above, so initEOperation sets it to E afterwards.
    initEOperation(op, g1);

    op = addEOperation(internalModelManagerClass, null, "close", 0, 1, IS_UNIQUE, IS_ORDERED);
    // close takes a single Resource argument.
    addEParameter(op, theEcorePackage.getEResource(), "resource", 0, 1, IS_UNIQUE, IS_ORDERED);

    // ModelLibrary maps to the ModelRegistry instance class.
    initEClass(modelLibraryClass, ModelRegistry.class, "ModelLibrary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // A containment list of ModelInformation that is not changeable and does not resolve proxies.
    // It is declared opposite to ModelInformation.library.
    initEReference(getModelLibraryModelsReference(), this.getModelInformationClass(), this.getLibraryReference(), "models", null, 0, -1, ModelRegistry.class, IS_TRANSIENT, !IS_VOLATILE, !IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    // The back pointer to the owning ModelManager, declared opposite to ModelManager.modelLibrary.
    // It is persisted.
    initEReference(getModelLibraryManagerReference(), this.getModelClass(), this.getModelLibraryReference(), "modelManager", null, 0, 1, ModelRegistry.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getModelLibraryResourceSetAttribute(), ecorePackage.getEResourceSet(), "resourceSet", null, 0, 1, ModelRegistry.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

    // Multi-valued return (upper bound -1): getModels lists ModelInformation filtered by a
    // ModelType kind.
    op = addEOperation(modelLibraryClass, this.getModelInformationClass(), "getModels", 0, -1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getDisplayFlagEnum(), "kind", 0, 1, IS_UNIQUE, IS_ORDERED);

    // Four resolve overloads follow, keyed by identifier, URI, IFile or Resource. Each also takes
    // a create flag.
    op = addEOperation(modelLibraryClass, this.getModelInformationClass(), "resolve", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getModelIdentifierClass(), "identifier", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theEcorePackage.getEBoolean(), "create", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelLibraryClass, this.getModelInformationClass(), "resolve", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getURI(), "uri", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theEcorePackage.getEBoolean(), "create", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelLibraryClass, this.getModelInformationClass(), "resolve", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getIFileDataType(), "f", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theEcorePackage.getEBoolean(), "create", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelLibraryClass, this.getModelInformationClass(), "resolve", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theEcorePackage.getEResource(), "resource", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, theEcorePackage.getEBoolean(), "create", 0, 1, IS_UNIQUE, IS_ORDERED);

    // ModelIdentifier maps to the ModelReference instance class.
    initEClass(modelIdentifierClass, ModelReference.class, "ModelIdentifier", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // modelKind is transient; name, uid and location below are persisted.
    initEAttribute(getModelKindAttribute(), this.getDisplayFlagEnum(), "modelKind", null, 0, 1, ModelReference.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getModelIdentifierNameAttribute(), ecorePackage.getEString(), "name", null, 0, 1, ModelReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getUidAttribute(), ecorePackage.getEString(), "uid", null, 0, 1, ModelReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getLocationAttribute(), this.getURI(), "location", null, 0, 1, ModelReference.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    // matches compares against another identifier, copy returns a new one, and set takes a
    // prototype.
    op = addEOperation(modelIdentifierClass, ecorePackage.getEBoolean(), "matches", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getModelIdentifierClass(), "identifier", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelIdentifierClass, this.getModelIdentifierClass(), "copy", 0, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelIdentifierClass, null, "set", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getModelIdentifierClass(), "prototype", 0, 1, IS_UNIQUE, IS_ORDERED);

    // ModelReference maps to the ModelPackage instance class.
    initEClass(modelReferenceClass, ModelPackage.class, "ModelReference", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // Declared opposite to ModelInformation.references, so EMF updates both sides together.
    initEReference(getReferencedModelReference(), this.getModelInformationClass(), this.getReferencesReference(), "referencedModel", null, 0, 1, ModelPackage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    // An unbounded list of strings, marked derived but still persisted.
    initEAttribute(getReferencedFragmentsAttribute(), ecorePackage.getEString(), "referencedFragments", null, 0, -1, ModelPackage.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    // Derived, volatile and not changeable, with no proxy resolution, so referencedElements can
    // only be read.
    initEReference(getReferencedElementsReference(), ecorePackage.getEObject(), null, "referencedElements", null, 0, -1, ModelPackage.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

    // ModelInformation maps to the ManagedModel instance class.
    initEClass(modelInformationClass, ManagedModel.class, "ModelInformation", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // modificationStamp is persisted but derived and not changeable.
    initEAttribute(getModificationStampAttribute(), ecorePackage.getELong(), "modificationStamp", null, 0, 1, ManagedModel.class, !IS_TRANSIENT, !IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    // Transient, so the back link to the containing library is never written out.
    initEReference(getLibraryReference(), this.getModelLibrary(), this.getModelLibraryModelsReference(), "library", null, 0, 1, ManagedModel.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getContentDescriptionAttribute(), this.getContentDescriptionDataType(), "contentDescription", null, 0, 1, ManagedModel.class, IS_TRANSIENT, !IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    initEReference(getHistoryReference(), this.getModelIdentifierClass(), null, "history", null, 0, -1, ManagedModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    // Exactly one ModelIdentifier (bounds 1..1), marked as containment, volatile and not
    // changeable, without proxy resolution.
    initEReference(getIdentifierReference(), this.getModelIdentifierClass(), null, "identifier", null, 1, 1, ManagedModel.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    initEAttribute(getResourceAttribute(), ecorePackage.getEResource(), "resource", null, 0, 1, ManagedModel.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    // A persisted, derived list of ModelReference, declared opposite to
    // ModelReference.referencedModel.
    initEReference(getReferencesReference(), this.getModelReferenceClass(), this.getReferencedModelReference(), "references", null, 0, -1, ManagedModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    initEAttribute(getDescriptionAttribute(), ecorePackage.getEString(), "description", null, 0, 1, ManagedModel.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
    // file is transient and derived but changeable.
    initEAttribute(getFileAttribute(), this.getIFileDataType(), "file", null, 0, 1, ManagedModel.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    initEAttribute(getModelInformationResourceSetAttribute(), ecorePackage.getEResourceSet(), "resourceSet", null, 0, 1, ManagedModel.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
    // The last feature, at index 10, typed as any EObject and not changeable.
    initEReference(getModelInformationModelReference(), ecorePackage.getEObject(), null, "model", null, 0, 1, ManagedModel.class, IS_TRANSIENT, !IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

    // update and request take no parameters and return nothing.
    addEOperation(modelInformationClass, null, "update", 0, 1, IS_UNIQUE, IS_ORDERED);

    addEOperation(modelInformationClass, null, "request", 0, 1, IS_UNIQUE, IS_ORDERED);

    // find and findInHistory return a required int and require their identifier argument (bounds
    // 1..1).
    op = addEOperation(modelInformationClass, theEcorePackage.getEInt(), "find", 1, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getModelIdentifierClass(), "identifier", 1, 1, IS_UNIQUE, IS_ORDERED);

    op = addEOperation(modelInformationClass, theEcorePackage.getEInt(), "findInHistory", 1, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getModelIdentifierClass(), "identifier", 1, 1, IS_UNIQUE, IS_ORDERED);

    // get returns an optional ModelIdentifier for a required identifier argument.
    op = addEOperation(modelInformationClass, this.getModelIdentifierClass(), "get", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getModelIdentifierClass(), "identifier", 1, 1, IS_UNIQUE, IS_ORDERED);

    // ResourceMappingConfiguration maps to the ResourceFilterContainer instance class.
    initEClass(resourceMappingConfigurationClass, ResourceFilterContainer.class, "ResourceMappingConfiguration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    // mappings is a persisted containment list of ResourceMapping.
    initEReference(getMappingsReference(), this.getResourceMappingClass(), null, "mappings", null, 0, -1, ResourceFilterContainer.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    // ResourceMapping maps to the ResourceFilter instance class.
    initEClass(resourceMappingClass, ResourceFilter.class, "ResourceMapping", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
    initEAttribute(getResourceMappingResourceSetAttribute(), theEcorePackage.getEResourceSet(), "resourceSet", null, 0, 1, ResourceFilter.class, IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

    // accept returns a boolean for a given URI.
    op = addEOperation(resourceMappingClass, theEcorePackage.getEBoolean(), "accept", 0, 1, IS_UNIQUE, IS_ORDERED);
    addEParameter(op, this.getURI(), "uri", 0, 1, IS_UNIQUE, IS_ORDERED);

    // Initialize enums and add enum literals
    initEEnum(modelKindEnum, ModelType.class, "ModelType");
    // The order of these calls sets the literal list order: MODEL, PROFILE, ECORE, DIAGRAM.
    addEEnumLiteral(modelKindEnum, ModelType.MODEL);
    addEEnumLiteral(modelKindEnum, ModelType.PROFILE);
    addEEnumLiteral(modelKindEnum, ModelType.ECORE);
    addEEnumLiteral(modelKindEnum, ModelType.DIAGRAM);

    // Initialize data types
    initEDataType(uriDataType,URI.class, "URI", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    // Only the URI, IFile, ISchedulingRule and Collection data types are flagged serializable. All
    // the others are marked not serializable.
    initEDataType(ifileDataType, IFile.class, "IFile", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(epackageRegistryDataType, EPackage.Registry.class, "EPackageRegistry", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(repositoryDataType, Repository.class, "Repository", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(schedulingRuleDataType, ISchedulingRule.class, "ISchedulingRule", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    // InsertHandler wraps the nested type ModelManager.ModelHandler.
    initEDataType(insertHandlerDataType, ModelManager.ModelHandler.class, "InsertHandler", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(copyManagerDataType, CopyManager.class, "CopyManager", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(saveAdapterDataType, SaveParticipant.class, "SaveAdapter", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(collectionDataType, Collection.class, "Collection", IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(contentDescriptionDataType, IContentDescription.class, "ContentDescription", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(contentTypeDataType, IContentType.class, "ContentType", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(coreExceptionDataType, CoreException.class, "CoreException", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);
    initEDataType(progressMonitorDataType, IProgressMonitor.class, "IProgressMonitor", !IS_SERIALIZABLE, !IS_GENERATED_INSTANCE_CLASS);

    // Create resource
    createResource("http://ns.ixveza-solutions.com/umllab/managers");
  }

}
