/*
 * Creates each model type of this package through one create method per type, and links back to
 * LayoutStorePackage. Callers obtain the factory through the shared eINSTANCE.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.ecore.EFactory;

public interface LayoutStoreFactory extends EFactory {
	/**
	 * Set once, when this interface is first initialized, from the init call, so every caller
	 * shares this one factory.
	 */
	LayoutStoreFactory eINSTANCE = com.velmetia.obf.impl.LayoutStoreFactoryImpl.init();


	Document createDocument();
	

	FileEntry createFileEntry();


	ModuleEntry createModuleEntry();


	GroupEntry createGroupEntry();
	

	EObjectReference createEObjectReference();
	

	NameReference createNameReference();
	

	SourceClassNode createSourceClassNode();

	
	IndexedReference createIndexedReference();


	CodeFragment createCodeFragment();
	

	TextRange createTextRange();
	

	TextElement createTextElement();


	CompositeContainer createCompositeContainer();
	

	ObjectCollection createObjectCollection();
	

	LayoutStorePackage getLayoutStorePackage();

}
