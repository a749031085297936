/*
 * Declares the EMF package interface for the managers model: name, namespace URI and prefix, a
 * singleton eINSTANCE, int constants for classifier IDs, feature IDs and feature counts, a getter
 * per EClass, EReference, EAttribute, EEnum or EDataType, and a Literals interface caching those
 * meta-objects. Classifier IDs 0 to 7 are classes, 8 is the ModelType enum and 9 to 21 are data
 * types. Feature IDs start at 0 within each class, and every FEATURE_COUNT equals that class's
 * highest feature ID plus one.
 */
package com.velmetia.umllab.managers;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface ManagersPackage extends EPackage {
    String eNAME = "managers";
    /**
     * Identifies the package in an EPackage registry, and serialized models name their package by
     * this URI, so changing the string stops documents saved under the old value from resolving to
     * this package.
     */
    String eNS_URI = "http://ns.ixveza-solutions.com/umllab/managers";
    String eNS_PREFIX = "managers";
    /**
     * init() runs when the interface is first initialized. Reading an int or String constant here
     * does not trigger that, since they are compile-time constants, but reading eINSTANCE or any
     * Literals field does.
     */
    ManagersPackage eINSTANCE = com.velmetia.obf.impl.ManagersPackageImpl.init();

    // Classifier IDs, feature IDs and feature counts
    int WORKSPACE = 0;
    /**
     * Workspace features: the models, diagrams, profiles and model-set references and the name
     * attribute, IDs 0 to 4, count 5.
     */
    int WORKSPACE__MODELS = 0;
    int WORKSPACE__DIAGRAMS = 1;
    int WORKSPACE__PROFILES = 2;
    int WORKSPACE__MODEL_SET = 3;
    int WORKSPACE__NAME = 4;
    int WORKSPACE_FEATURE_COUNT = 5;
    /**
     * ModelManager extends Workspace, so its IDs 0 to 4 repeat the workspace features in the same
     * order and its own filters, manager name and workspace features take 5 to 7; inserting a
     * workspace feature would shift all three and the count.
     */
    int MODEL_MANAGER = 1;
    int MODEL_MANAGER__MODELS = 0;
    int MODEL_MANAGER__DIAGRAMS = 1;
    int MODEL_MANAGER__PROFILES = 2;
    int MODEL_MANAGER__MODEL_SET = 3;
    int MODEL_MANAGER__NAME = 4;
    int MODEL_MANAGER__FILTERS = 5;
    int MODEL_MANAGER__MANAGER_NAME = 6;
    int MODEL_MANAGER__WORKSPACE = 7;
    int MODEL_MANAGER_FEATURE_COUNT = 8;
    /**
     * Declared out of classifier order: MODEL_ENTRY is 4, while ITEM_DEFINITION (2) and
     * MODEL_DESCRIPTOR (3) come after it in the source.
     */
    int MODEL_ENTRY = 4;
    int ITEM_DEFINITION = 2;
    int ITEM_DEFINITION__KEY = 0;
    int ITEM_DEFINITION__LITERAL = 1;
    int ITEM_DEFINITION__FLAGS = 2;
    int ITEM_DEFINITION_FEATURE_COUNT = 3;
    int MODEL_DESCRIPTOR = 3;
    int MODEL_DESCRIPTOR__NAME = 0;
    int MODEL_DESCRIPTOR__DESCRIPTION = 1;
    int MODEL_DESCRIPTOR__LOCATION = 2;
    int MODEL_DESCRIPTOR__KIND = 3;
    int MODEL_DESCRIPTOR_FEATURE_COUNT = 4;
    /**
     * The first four IDs match the four MODEL_DESCRIPTOR features by name and position; children,
     * parent and locked follow at 4 to 6.
     */
    int MODEL_ENTRY__NAME = 0;
    int MODEL_ENTRY__DESCRIPTION = 1;
    int MODEL_ENTRY__LOCATION = 2;
    int MODEL_ENTRY__KIND = 3;
    int MODEL_ENTRY__CHILDREN = 4;
    int MODEL_ENTRY__PARENT = 5;
    int MODEL_ENTRY__LOCKED = 6;
    int MODEL_ENTRY_FEATURE_COUNT = 7;
    /**
     * Eleven features, IDs 0 to 10; description and location sit at 8 and 9 here but at 1 and 2 in
     * MODEL_ENTRY, so a feature ID means something only together with its classifier.
     */
    int RESOURCE_ENTRY = 5;
    int RESOURCE_ENTRY__URI = 0;
    int RESOURCE_ENTRY__TIME_STAMP = 1;
    int RESOURCE_ENTRY__CONTENT = 2;
    int RESOURCE_ENTRY__KIND = 3;
    int RESOURCE_ENTRY__MODEL_SET = 4;
    int RESOURCE_ENTRY__PARENT = 5;
    int RESOURCE_ENTRY__LOADED = 6;
    int RESOURCE_ENTRY__REFERENCES = 7;
    int RESOURCE_ENTRY__DESCRIPTION = 8;
    int RESOURCE_ENTRY__LOCATION = 9;
    int RESOURCE_ENTRY__ID = 10;
    int RESOURCE_ENTRY_FEATURE_COUNT = 11;
    /**
     * RESOURCE_SET and MANAGED_RESOURCE each have a single feature at ID 0.
     */
    int RESOURCE_SET = 6;
    int RESOURCE_SET__RESOURCES = 0;
    int RESOURCE_SET_FEATURE_COUNT = 1;
    int MANAGED_RESOURCE = 7;
    int MANAGED_RESOURCE__ROOT_OBJECT = 0;
    int MANAGED_RESOURCE_FEATURE_COUNT = 1;
    /**
     * 8 is the only enum; 9 to 21 are data types, each returned as an EDataType by a getter below.
     */
    int MODEL_TYPE = 8;
    int URI_DATA_TYPE = 9;
    int CONTENT_DESCRIPTION_DATA_TYPE = 10;
    int CONTENT_TYPE_DATA_TYPE = 11;
    int PROGRESS_MONITOR_DATA_TYPE = 12;
    int FILE_DATA_TYPE = 13;
    int RESOURCE_DATA_TYPE = 14;
    int RESOURCE_SET_DATA_TYPE = 15;
    int SCHEDULING_RULE_DATA_TYPE = 16;
    int ENTRY_LIST_DATA_TYPE = 17;
    int DIAGRAM_DATA_TYPE = 18;
    int MATCHER_DATA_TYPE = 19;
    int CLASS_DATA_TYPE = 20;
    int FLAG_DATA_TYPE = 21;

    EClass getWorkspaceClass();

    EReference getWorkspaceModels();

    EReference getWorkspaceDiagrams();

    EReference getWorkspaceProfiles();

    EReference getWorkspaceModelSet();

    EAttribute getWorkspaceName();

    EClass getModelManagerClass();

    /**
     * Only ModelManager's own features at IDs 5 to 7 have getters here; the five it shares with
     * Workspace have no separate getter.
     */
    EReference getModelManagerFilters();

    EAttribute getModelManagerName();

    EReference getModelManagerWorkspace();

    EClass getResourceSetClass();

    EReference getResourceSetResources();

    EClass getManagedResourceClass();

    EReference getManagedResourceRootObject();

    EClass getResourceEntryClass();

    EAttribute getResourceEntryUri();

    EAttribute getResourceEntryTimeStamp();

    EReference getResourceEntryContent();

    EAttribute getResourceEntryKind();

    EReference getResourceEntryModelSet();

    EReference getResourceEntryParent();

    EAttribute getResourceEntryLoaded();

    EReference getResourceEntryReferences();

    EAttribute getResourceEntryDescription();

    EAttribute getResourceEntryLocation();

    EAttribute getResourceEntryId();

    EClass getModelEntryClass();

    /**
     * Only the entry's own features at IDs 4 to 6 have getters; name, description, location and
     * kind have none under ModelEntry.
     */
    EReference getModelEntryChildren();

    EReference getModelEntryParent();

    EAttribute getModelEntryLocked();

    EClass getModelDescriptorClass();

    EAttribute getModelDescriptorName();

    EAttribute getModelDescriptorDescription();

    EAttribute getModelDescriptorLocation();

    EAttribute getModelDescriptorKind();

    EClass getItemDefinitionClass();

    EAttribute getItemDefinitionKey();

    EAttribute getItemDefinitionLiteral();

    EAttribute getItemDefinitionFlags();

    EEnum getModelTypeEnum();

    EDataType getUriType();

    EDataType getContentDescriptionType();

    EDataType getContentTypeType();

    EDataType getProgressMonitorType();

    EDataType getFileType();

    EDataType getResourceType();

    EDataType getResourceSetType();

    EDataType getSchedulingRuleType();

    EDataType getEntryListType();

    EDataType getDiagramType();

    EDataType getMatcherType();

    EDataType getClassType();

    EDataType getFlagType();

    /**
     * Counterpart of ManagersFactory.getManagersPackage, linking package and factory both ways.
     */
    ManagersFactory getManagersFactory();

    /**
     * Fields are filled from eINSTANCE when Literals is first touched, which initializes the
     * package first; each field then keeps whatever its getter returned at that moment.
     */
    interface Literals {
        EClass WORKSPACE_CLASS = eINSTANCE.getWorkspaceClass();
        EReference WORKSPACE_MODELS = eINSTANCE.getWorkspaceModels();
        EReference WORKSPACE_DIAGRAMS = eINSTANCE.getWorkspaceDiagrams();
        EReference WORKSPACE_PROFILES = eINSTANCE.getWorkspaceProfiles();
        EReference WORKSPACE_MODEL_SET = eINSTANCE.getWorkspaceModelSet();
        EAttribute WORKSPACE_NAME = eINSTANCE.getWorkspaceName();
        EClass MODEL_MANAGER_CLASS = eINSTANCE.getModelManagerClass();
        EReference MODEL_MANAGER_FILTERS = eINSTANCE.getModelManagerFilters();
        EAttribute MODEL_MANAGER_NAME = eINSTANCE.getModelManagerName();
        EReference MODEL_MANAGER_WORKSPACE = eINSTANCE.getModelManagerWorkspace();
        EClass RESOURCE_SET_CLASS = eINSTANCE.getResourceSetClass();
        EReference RESOURCE_SET_RESOURCES = eINSTANCE.getResourceSetResources();
        EClass MANAGED_RESOURCE_CLASS = eINSTANCE.getManagedResourceClass();
        EReference MANAGED_RESOURCE_ROOT_OBJECT = eINSTANCE.getManagedResourceRootObject();
        EClass RESOURCE_ENTRY_CLASS = eINSTANCE.getResourceEntryClass();
        EAttribute RESOURCE_ENTRY_URI = eINSTANCE.getResourceEntryUri();
        EAttribute RESOURCE_ENTRY_TIME_STAMP = eINSTANCE.getResourceEntryTimeStamp();
        EReference RESOURCE_ENTRY_CONTENT = eINSTANCE.getResourceEntryContent();
        EAttribute RESOURCE_ENTRY_KIND = eINSTANCE.getResourceEntryKind();
        EReference RESOURCE_ENTRY_MODEL_SET = eINSTANCE.getResourceEntryModelSet();
        EReference RESOURCE_ENTRY_PARENT = eINSTANCE.getResourceEntryParent();
        EAttribute RESOURCE_ENTRY_LOADED = eINSTANCE.getResourceEntryLoaded();
        EReference RESOURCE_ENTRY_REFERENCES = eINSTANCE.getResourceEntryReferences();
        EAttribute RESOURCE_ENTRY_DESCRIPTION = eINSTANCE.getResourceEntryDescription();
        EAttribute RESOURCE_ENTRY_LOCATION = eINSTANCE.getResourceEntryLocation();
        EAttribute RESOURCE_ENTRY_ID = eINSTANCE.getResourceEntryId();
        EClass MODEL_ENTRY_CLASS = eINSTANCE.getModelEntryClass();
        EReference MODEL_ENTRY_CHILDREN = eINSTANCE.getModelEntryChildren();
        EReference MODEL_ENTRY_PARENT = eINSTANCE.getModelEntryParent();
        EAttribute MODEL_ENTRY_LOCKED = eINSTANCE.getModelEntryLocked();
        EClass MODEL_DESCRIPTOR_CLASS = eINSTANCE.getModelDescriptorClass();
        EAttribute MODEL_DESCRIPTOR_NAME = eINSTANCE.getModelDescriptorName();
        EAttribute MODEL_DESCRIPTOR_DESCRIPTION = eINSTANCE.getModelDescriptorDescription();
        EAttribute MODEL_DESCRIPTOR_LOCATION = eINSTANCE.getModelDescriptorLocation();
        EAttribute MODEL_DESCRIPTOR_KIND = eINSTANCE.getModelDescriptorKind();
        EClass ITEM_DEFINITION_CLASS = eINSTANCE.getItemDefinitionClass();
        EAttribute ITEM_DEFINITION_KEY = eINSTANCE.getItemDefinitionKey();
        EAttribute ITEM_DEFINITION_LITERAL = eINSTANCE.getItemDefinitionLiteral();
        EAttribute ITEM_DEFINITION_FLAGS = eINSTANCE.getItemDefinitionFlags();
        EEnum MODEL_TYPE_ENUM = eINSTANCE.getModelTypeEnum();
        EDataType URI_TYPE = eINSTANCE.getUriType();
        EDataType CONTENT_DESCRIPTION_TYPE = eINSTANCE.getContentDescriptionType();
        EDataType CONTENT_TYPE_TYPE = eINSTANCE.getContentTypeType();
        EDataType PROGRESS_MONITOR_TYPE = eINSTANCE.getProgressMonitorType();
        EDataType FILE_TYPE = eINSTANCE.getFileType();
        EDataType RESOURCE_TYPE = eINSTANCE.getResourceType();
        EDataType RESOURCE_SET_TYPE = eINSTANCE.getResourceSetType();
        EDataType SCHEDULING_RULE_TYPE = eINSTANCE.getSchedulingRuleType();
        EDataType ENTRY_LIST_TYPE = eINSTANCE.getEntryListType();
        EDataType DIAGRAM_TYPE = eINSTANCE.getDiagramType();
        EDataType MATCHER_TYPE = eINSTANCE.getMatcherType();
        EDataType CLASS_TYPE = eINSTANCE.getClassType();
        EDataType FLAG_TYPE = eINSTANCE.getFlagType();
    }
}
