package com.velmetia.umllab.managers;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

import com.velmetia.umllab.managers.impl.ManagersPackageImpl;

/**
 * The metamodel of the managers model: its classes, their features and the data types.
 */
public interface ManagersPackage extends EPackage {
	String eNAME = "managers";
	String eNS_URI = "http://ns.ixveza-solutions.com/umllab/managers";
	String eNS_PREFIX = "managers";

	ManagersPackage eINSTANCE = ManagersPackageImpl.getInstance();

	EClass getModelClass();
	EReference getModelChildrenReference();
	EReference getModelSetReference();
	EReference getModelLibraryReference();
	EReference getProfilesReference();
	EAttribute getModelSchedulingRuleAttribute();
	EClass getInternalModelManagerClass();
	EAttribute getInsertHandlersAttribute();
	EAttribute getPackageRegistryAttribute();
	EAttribute getResourceSetAttribute();
	EClass getModelLibrary();
	EReference getModelLibraryModelsReference();
	EReference getModelLibraryManagerReference();
	EAttribute getModelLibraryResourceSetAttribute();
	EClass getModelIdentifierClass();
	EAttribute getModelKindAttribute();
	EAttribute getModelIdentifierNameAttribute();
	EAttribute getUidAttribute();
	EAttribute getLocationAttribute();
	EClass getModelReferenceClass();
	EReference getReferencedModelReference();
	EAttribute getReferencedFragmentsAttribute();
	EReference getReferencedElementsReference();
	EClass getModelInformationClass();
	EReference getModelInformationModelReference();
	EClass getResourceMappingConfigurationClass();
	EReference getMappingsReference();
	EClass getResourceMappingClass();
	EAttribute getResourceMappingResourceSetAttribute();
	EAttribute getModificationStampAttribute();
	EReference getLibraryReference();
	EAttribute getContentDescriptionAttribute();
	EReference getHistoryReference();
	EReference getIdentifierReference();
	EAttribute getResourceAttribute();
	EReference getReferencesReference();
	EAttribute getDescriptionAttribute();
	EAttribute getFileAttribute();
	EAttribute getModelInformationResourceSetAttribute();
	EEnum getDisplayFlagEnum();
	EDataType getURI();
	EDataType getIFileDataType();
	EDataType getEPackageRegistryDataType();
	EDataType getRepositoryDataType();
	EDataType getSchedulingRuleDataType();
	EDataType getInsertHandlerDataType();
	EDataType getCopyManagerDataType();
	EDataType getSaveAdapterDataType();
	EDataType getCollectionDataType();
	EDataType getContentDescriptionDataType();
	EDataType getContentTypeDataType();
	EDataType getCoreExceptionDataType();
	EDataType getProgressMonitorDataType();

	ManagersFactory getManagersFactory();

	/**
	 * The classes of the model, read from the package instance when first used.
	 */
	interface Literals {
		EClass UML_MODEL_MANAGER = eINSTANCE.getInternalModelManagerClass();
		EClass MODEL_LIBRARY = eINSTANCE.getModelLibrary();
		EClass MODEL_REFERENCE = eINSTANCE.getModelIdentifierClass();
		EClass MODEL_PACKAGE = eINSTANCE.getModelReferenceClass();
		EClass MANAGED_MODEL = eINSTANCE.getModelInformationClass();
		EClass RESOURCE_FILTER_CONTAINER = eINSTANCE.getResourceMappingConfigurationClass();
		EClass RESOURCE_FILTER = eINSTANCE.getResourceMappingClass();
	}
}
