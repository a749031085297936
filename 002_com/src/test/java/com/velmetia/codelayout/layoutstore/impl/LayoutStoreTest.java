package com.velmetia.codelayout.layoutstore.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.junit.jupiter.api.Test;

class LayoutStoreTest {

	@Test
	void codeDetailsSurviveSavingAndLoading() throws Exception {
		LayoutStoreFactory factory = LayoutStorePackage.eINSTANCE.getLayoutStoreFactory();
		LayoutStore store = factory.createPage();
		SourceRefElement root = factory.createTable();
		root.setName("Customer");
		SourceRefElement child = factory.createTable();
		child.setName("getName");
		child.setStart(12);
		root.getChildren().add(child);
		store.setRoot(root);

		SourceFile file = factory.createSection();
		file.setFileName("Customer.java");
		file.setLineEnding(LineSeparator.LF);
		NodeRef element = factory.createFrame();
		ListLayout values = factory.createBlock();
		TextBearing text = factory.createLayout();
		text.setText("  // kept comment");
		CodeBlockElement code = factory.createCell();
		code.setText("return name;");
		RangeElement range = factory.createStyle();
		range.setStart(7);
		range.setEnd(11);
		code.getSegments().add(range);
		values.getItems().add(text);
		values.getItems().add(code);
		element.getSections().add(values);
		file.getEntries().add(element);
		store.getFiles().add(file);
		assertSame(root, child.getParent());

		ResourceSet set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMIResourceFactoryImpl());
		set.getPackageRegistry().put(LayoutStorePackage.eNS_URI, LayoutStorePackage.eINSTANCE);
		Resource out = set.createResource(URI.createURI("memory:/out.codeDetails"));
		out.getContents().add(store);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		out.save(bytes, null);

		Resource in = set.createResource(URI.createURI("memory:/in.codeDetails"));
		in.load(new ByteArrayInputStream(bytes.toByteArray()), null);
		LayoutStore loaded = (LayoutStore) in.getContents().get(0);

		SourceRefElement loadedRoot = (SourceRefElement) loaded.getRoot();
		assertEquals("Customer", loadedRoot.getName());
		SourceRefElement loadedChild = (SourceRefElement) loadedRoot.getChildren().get(0);
		assertEquals("getName", loadedChild.getName());
		assertEquals(12, loadedChild.getStart());
		assertSame(loadedRoot, loadedChild.getParent());
		SourceFile loadedFile = loaded.getFiles().get(0);
		assertEquals("Customer.java", loadedFile.getFileName());
		assertEquals(LineSeparator.LF, loadedFile.getLineEnding());
		ListLayout loadedValues = loadedFile.getEntries().get(0).getSections().get(0);
		assertEquals("  // kept comment", ((TextBearing) loadedValues.getItems().get(0)).getText());
		CodeBlockElement loadedCode = (CodeBlockElement) loadedValues.getItems().get(1);
		assertEquals("return name;", loadedCode.getText());
		assertEquals(7, loadedCode.getSegments().get(0).getStart());
		assertEquals(11, loadedCode.getSegments().get(0).getEnd());
	}
}
