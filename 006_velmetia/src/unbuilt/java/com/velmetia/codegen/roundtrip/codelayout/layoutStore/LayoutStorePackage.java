/*
 * Describes the layout model's metadata for EMF. Each classifier has an int ID, and each class
 * numbers its structural features with int feature IDs. Getter methods return the matching EClass,
 * EReference, EAttribute or EEnum objects. The int constants suit comparisons and switches over
 * IDs, while the nested MetaData interface holds the meta objects themselves as constants.
 * Everything is reached through the shared eINSTANCE, which MetaData also reads.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface LayoutStorePackage extends EPackage {
	String eNAME = "layoutStore";


	/**
	 * EMF identifies this package by its namespace URI when models are saved and loaded, so stored
	 * models that name a different URI do not match this package.
	 */
	String eNS_URI = "http:///layoutStore.ecore";


	String eNS_PREFIX = "layoutStore";


	/**
	 * Built once, when this interface is first initialized, by the init call; both the getters'
	 * callers and MetaData go through this instance.
	 */
	LayoutStorePackage eINSTANCE = com.velmetia.obf.impl.LayoutStorePackageImpl.init();


	/**
	 * Classifier IDs run from 0 to 17 but are not declared in numeric order, since FILE_ENTRY is 2
	 * and NODE_OWNER is 3. Feature IDs restart at 0 in each class and run up to FEATURE_COUNT
	 * minus 1; for example, DOCUMENT uses IDs 0 to 5 and has a count of 6.
	 */
	int DOCUMENT = 0;

	int DOCUMENT__ROOT = 0;

	int DOCUMENT__FILES = 1;

	int DOCUMENT__MODIFICATION_STAMP = 2;

	int DOCUMENT__CHILDREN = 3;

	int DOCUMENT__VERSION = 4;

	int DOCUMENT__TIMESTAMP = 5;

	int DOCUMENT_FEATURE_COUNT = 6;


	/**
	 * Only children and parent are features of SymbolNode, so the count is 2; class name, name and
	 * start are getters without feature IDs here.
	 */
	int SYMBOL_NODE = 1;

	int SYMBOL_NODE__CHILDREN = 0;

	int SYMBOL_NODE__PARENT = 1;

	int SYMBOL_NODE_FEATURE_COUNT = 2;


	/**
	 * FILE_ENTRY and GROUP_ENTRY both reuse ID 0 for the owned node, because the feature inherited
	 * from NodeOwner keeps its position in each subclass.
	 */
	int NODE_OWNER = 3;

	int NODE_OWNER__OWNED_NODE = 0;

	int NODE_OWNER_FEATURE_COUNT = 1;


	int FILE_ENTRY = 2;

	/**
	 * The inherited owned node comes first, then FileEntry's own four features at 1 to 4, which
	 * gives a count of 5.
	 */
	int FILE_ENTRY__OWNED_NODE = 0;

	int FILE_ENTRY__MODULES = 1;

	int FILE_ENTRY__EOBJECT = 2;

	int FILE_ENTRY__FILE_NAME = 3;

	int FILE_ENTRY__LINE_DELIMITER = 4;

	int FILE_ENTRY_FEATURE_COUNT = 5;


	int MODULE_ENTRY = 4;

	int MODULE_ENTRY__EOBJECT = 0;

	int MODULE_ENTRY__GROUPS = 1;

	int MODULE_ENTRY_FEATURE_COUNT = 2;


	int GROUP_ENTRY = 5;

	/**
	 * The owned node is inherited at 0, then items at 1 and enabled at 2, which gives a count of
	 * 3.
	 */
	int GROUP_ENTRY__OWNED_NODE = 0;

	int GROUP_ENTRY__ITEMS = 1;

	int GROUP_ENTRY__ENABLED = 2;

	int GROUP_ENTRY_FEATURE_COUNT = 3;


	/**
	 * ALIAS has no features, and the factory has no create method for it; it appears only as a
	 * classifier ID and an EClass.
	 */
	int ALIAS = 6;

	int ALIAS_FEATURE_COUNT = 0;


	int EOBJECT_REFERENCE = 7;

	int EOBJECT_REFERENCE__EOBJECT = 0;

	int EOBJECT_REFERENCE_FEATURE_COUNT = 1;


	int NAME_REFERENCE = 8;

	int NAME_REFERENCE__QUALIFIED_NAME = 0;

	int NAME_REFERENCE__CLASS_NAME = 1;

	int NAME_REFERENCE_FEATURE_COUNT = 2;


	/**
	 * SourceClassNode keeps SymbolNode's children and parent at 0 and 1, then adds file name,
	 * class name, name and start at 2 to 5.
	 */
	int SOURCE_CLASS_NODE = 9;

	int SOURCE_CLASS_NODE__CHILDREN = 0;

	int SOURCE_CLASS_NODE__PARENT = 1;

	int SOURCE_CLASS_NODE__FILE_NAME = 2;

	int SOURCE_CLASS_NODE__CLASS_NAME = 3;

	int SOURCE_CLASS_NODE__NAME = 4;

	int SOURCE_CLASS_NODE__START = 5;

	int SOURCE_CLASS_NODE_FEATURE_COUNT = 6;


	int INDEXED_REFERENCE = 10;

	/**
	 * The EObject feature inherited from EObjectReference stays at 0, and the index is added at 1.
	 */
	int INDEXED_REFERENCE__EOBJECT = 0;

	int INDEXED_REFERENCE__INDEX = 1;

	int INDEXED_REFERENCE_FEATURE_COUNT = 2;


	int CODE_FRAGMENT = 11;

	int CODE_FRAGMENT__SEGMENTS = 0;

	int CODE_FRAGMENT__CODE = 1;

	int CODE_FRAGMENT_FEATURE_COUNT = 2;


	int TEXT_RANGE = 12;

	int TEXT_RANGE__START = 0;

	int TEXT_RANGE__END = 1;

	int TEXT_RANGE_FEATURE_COUNT = 2;


	int ELEMENT_HOLDER = 13;

	int ELEMENT_HOLDER__ELEMENT = 0;

	int ELEMENT_HOLDER_FEATURE_COUNT = 1;


	int TEXT_ELEMENT = 14;

	/**
	 * TextElement and CompositeContainer both inherit ElementHolder's element at 0 and place their
	 * own feature at 1.
	 */
	int TEXT_ELEMENT__ELEMENT = 0;

	int TEXT_ELEMENT__TEXT = 1;

	int TEXT_ELEMENT_FEATURE_COUNT = 2;


	int COMPOSITE_CONTAINER = 15;

	int COMPOSITE_CONTAINER__ELEMENT = 0;

	int COMPOSITE_CONTAINER__CONTENTS = 1;

	int COMPOSITE_CONTAINER_FEATURE_COUNT = 2;


	int OBJECT_COLLECTION = 16;

	int OBJECT_COLLECTION__OBJECTS = 0;

	int OBJECT_COLLECTION_FEATURE_COUNT = 1;


	/**
	 * An enum classifier has no feature constants, and its meta object is an EEnum instead of an
	 * EClass.
	 */
	int LINE_DELIMITER = 17;


	/**
	 * Each getter returns the meta object for the constant of the same name; for example,
	 * getDocument_Files matches DOCUMENT__FILES, which is ID 1. Reference getters point at other
	 * model objects, while attribute getters describe plain values such as String, int, long or
	 * boolean.
	 */
	EClass getDocument();
	

	EReference getDocument_Root();
	

	EReference getDocument_Files();
	

	EAttribute getDocument_ModificationStamp();
	

	EReference getDocument_Children();
	

	EAttribute getDocument_Version();
	

	EAttribute getDocument_Timestamp();
	

	EClass getSymbolNode();
	

	EReference getSymbolNode_Children();
	

	EReference getSymbolNode_Parent();
	

	EClass getFileEntry();
	

	EReference getFileEntry_Modules();
	

	EReference getFileEntry_EObject();
	

	EAttribute getFileEntry_FileName();
	

	EAttribute getFileEntry_LineDelimiter();
	

	EClass getNodeOwner();
	

	EReference getNodeOwner_OwnedNode();
	

	EClass getModuleEntry();
	

	EReference getModuleEntry_EObject();
	

	EReference getModuleEntry_Groups();
	

	EClass getGroupEntry();
	

	EReference getGroupEntry_Items();
	

	EAttribute getGroupEntry_Enabled();
	

	EClass getAlias();
	

	EClass getEObjectReference();
	

	EReference getEObjectReference_EObject();
	

	EClass getNameReference();
	

	EAttribute getNameReference_QualifiedName();
	

	EAttribute getNameReference_ClassName();
	

	EClass getSourceClassNode();
	

	/**
	 * Only SourceClassNode's four own features have getters here; its children and parent are
	 * reached through getSymbolNode_Children and getSymbolNode_Parent.
	 */
	EAttribute getSourceClassNode_FileName();
	

	EAttribute getSourceClassNode_ClassName();
	

	EAttribute getSourceClassNode_Name();
	

	EAttribute getSourceClassNode_Start();
	

	EClass getIndexedReference();
	

	EAttribute getIndexedReference_Index();
	

	EClass getCodeFragment();
	

	EReference getCodeFragment_Segments();
	

	EAttribute getCodeFragment_Code();
	

	EClass getTextRange();
	

	EAttribute getTextRange_Start();
	

	EAttribute getTextRange_End();
	

	EClass getElementHolder();
	

	EReference getElementHolder_Element();
	

	EClass getTextElement();
	

	EAttribute getTextElement_Text();
	

	EClass getCompositeContainer();
	

	EReference getCompositeContainer_Contents();
	

	EClass getObjectCollection();
	

	EReference getObjectCollection_Objects();
	

	EEnum getLineDelimiter();
	

	/**
	 * This is the counterpart of LayoutStoreFactory.getLayoutStorePackage and links the package to
	 * its factory.
	 */
	LayoutStoreFactory getLayoutStoreFactory();


	/**
	 * Each constant is filled in from eINSTANCE when MetaData is first initialized. Touching any
	 * MetaData field therefore first forces LayoutStorePackage and its eINSTANCE to be
	 * initialized. Each field holds whatever the matching getter returned at that moment.
	 */
	public interface MetaData {
		EClass DOCUMENT = eINSTANCE.getDocument();


		EReference DOCUMENT__ROOT = eINSTANCE.getDocument_Root();


		EReference DOCUMENT__FILES = eINSTANCE.getDocument_Files();


		EAttribute DOCUMENT__MODIFICATION_STAMP = eINSTANCE.getDocument_ModificationStamp();


		EReference DOCUMENT__CHILDREN = eINSTANCE.getDocument_Children();


		EAttribute DOCUMENT__VERSION = eINSTANCE.getDocument_Version();


		EAttribute DOCUMENT__TIMESTAMP = eINSTANCE.getDocument_Timestamp();


		EClass SYMBOL_NODE = eINSTANCE.getSymbolNode();


		EReference SYMBOL_NODE__CHILDREN = eINSTANCE.getSymbolNode_Children();


		EReference SYMBOL_NODE__PARENT = eINSTANCE.getSymbolNode_Parent();


		EClass FILE_ENTRY = eINSTANCE.getFileEntry();


		EReference FILE_ENTRY__MODULES = eINSTANCE.getFileEntry_Modules();


		EReference FILE_ENTRY__EOBJECT = eINSTANCE.getFileEntry_EObject();


		EAttribute FILE_ENTRY__FILE_NAME = eINSTANCE.getFileEntry_FileName();


		EAttribute FILE_ENTRY__LINE_DELIMITER = eINSTANCE.getFileEntry_LineDelimiter();


		EClass NODE_OWNER = eINSTANCE.getNodeOwner();


		EReference NODE_OWNER__OWNED_NODE = eINSTANCE.getNodeOwner_OwnedNode();


		EClass MODULE_ENTRY = eINSTANCE.getModuleEntry();


		EReference MODULE_ENTRY__EOBJECT = eINSTANCE.getModuleEntry_EObject();


		EReference MODULE_ENTRY__GROUPS = eINSTANCE.getModuleEntry_Groups();


		EClass GROUP_ENTRY = eINSTANCE.getGroupEntry();


		EReference GROUP_ENTRY__ITEMS = eINSTANCE.getGroupEntry_Items();


		EAttribute GROUP_ENTRY__ENABLED = eINSTANCE.getGroupEntry_Enabled();


		EClass ALIAS = eINSTANCE.getAlias();


		EClass EOBJECT_REFERENCE = eINSTANCE.getEObjectReference();


		EReference EOBJECT_REFERENCE__EOBJECT = eINSTANCE.getEObjectReference_EObject();


		EClass NAME_REFERENCE = eINSTANCE.getNameReference();


		EAttribute NAME_REFERENCE__QUALIFIED_NAME = eINSTANCE.getNameReference_QualifiedName();


		EAttribute NAME_REFERENCE__CLASS_NAME = eINSTANCE.getNameReference_ClassName();


		EClass SOURCE_CLASS_NODE = eINSTANCE.getSourceClassNode();


		EAttribute SOURCE_CLASS_NODE__FILE_NAME = eINSTANCE.getSourceClassNode_FileName();


		EAttribute SOURCE_CLASS_NODE__CLASS_NAME = eINSTANCE.getSourceClassNode_ClassName();


		EAttribute SOURCE_CLASS_NODE__NAME = eINSTANCE.getSourceClassNode_Name();


		EAttribute SOURCE_CLASS_NODE__START = eINSTANCE.getSourceClassNode_Start();


		EClass INDEXED_REFERENCE = eINSTANCE.getIndexedReference();


		EAttribute INDEXED_REFERENCE__INDEX = eINSTANCE.getIndexedReference_Index();


		EClass CODE_FRAGMENT = eINSTANCE.getCodeFragment();


		EReference CODE_FRAGMENT__SEGMENTS = eINSTANCE.getCodeFragment_Segments();


		EAttribute CODE_FRAGMENT__CODE = eINSTANCE.getCodeFragment_Code();


		EClass TEXT_RANGE = eINSTANCE.getTextRange();


		EAttribute TEXT_RANGE__START = eINSTANCE.getTextRange_Start();


		EAttribute TEXT_RANGE__END = eINSTANCE.getTextRange_End();


		EClass ELEMENT_HOLDER = eINSTANCE.getElementHolder();


		EReference ELEMENT_HOLDER__ELEMENT = eINSTANCE.getElementHolder_Element();


		EClass TEXT_ELEMENT = eINSTANCE.getTextElement();


		EAttribute TEXT_ELEMENT__TEXT = eINSTANCE.getTextElement_Text();


		EClass COMPOSITE_CONTAINER = eINSTANCE.getCompositeContainer();


		EReference COMPOSITE_CONTAINER__CONTENTS = eINSTANCE.getCompositeContainer_Contents();


		EClass OBJECT_COLLECTION = eINSTANCE.getObjectCollection();


		EReference OBJECT_COLLECTION__OBJECTS = eINSTANCE.getObjectCollection_Objects();


		EEnum LINE_DELIMITER = eINSTANCE.getLineDelimiter();

	}

}
