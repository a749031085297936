package com.velmetia.obf.saveables;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.Saveable;
import org.junit.jupiter.api.Test;

import com.velmetia.obf.editor.ResourceSaveable;
import com.velmetia.obf.editor.SaveableAdapterFactory;
import com.velmetia.obf.util.AdapterUtil;

/**
 * The saveables of a model set as the model explorer's saveables provider makes them: its
 * listener keys the set's adapter and each resource's saveable, both made by the factories that
 * the program puts on every resource set.
 */
class ResourceSetSaveablesAdapterTest {

	private final List<String> events = new ArrayList<>();

	private final ResourceSaveable.SaveablesLifecycleListener listener = new ResourceSaveable.SaveablesLifecycleListener() {
		public void postOpen(ISaveablesSource source, Saveable[] saveables) { record("opened", source, saveables); }
		public boolean preClose(ISaveablesSource source, Saveable[] saveables, boolean cancelable) { record("closing", source, saveables); return false; }
		public void postClose(ISaveablesSource source, Saveable[] saveables) { record("closed", source, saveables); }
		public void dirtyChanged(ISaveablesSource source, Saveable[] saveables) { record("dirty " + saveables[0].isDirty(), source, saveables); }
	};

	private ResourceSetSaveablesAdapter adapter;

	private void record(String event, ISaveablesSource source, Saveable[] saveables) {
		events.add(event + (source == adapter ? "" : " from " + source) + " " + saveables[0].getName());
	}

	@Test
	void modelAddedBeforeItLoadsIsOfferedOnceLoadedAndReportsItsChanges() throws Exception {
		ResourceSet set = new ResourceSetImpl();
		set.getAdapterFactories().add(new ResourceSetSaveablesAdapter.Factory());
		set.getAdapterFactories().add(new SaveableAdapterFactory());
		adapter = AdapterUtil.getOrCreateAdapter(set, listener, ResourceSetSaveablesAdapter.class);

		// as the set's getResource(uri, true) does: the resource joins the set, then loads
		Resource model = new XMIResourceImpl(URI.createURI("shop.ecore"));
		set.getResources().add(model);
		EcorePackage.eINSTANCE.eClass();
		model.load(new ByteArrayInputStream(("<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" "
				+ "xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\" name=\"shop\"/>").getBytes(StandardCharsets.UTF_8)), null);

		Saveable[] saveables = adapter.getSaveables();
		assertEquals(1, saveables.length);
		assertTrue(saveables[0] instanceof ResourceSaveable && ((ResourceSaveable) saveables[0]).getResource() == model);
		model.setModified(true);
		assertTrue(saveables[0].isDirty());
		assertEquals(List.of("opened shop.ecore", "dirty true shop.ecore"), events);

		set.getResources().remove(model);
		assertEquals(List.of("opened shop.ecore", "dirty true shop.ecore", "closing shop.ecore", "closed shop.ecore"), events);
		assertArrayEquals(new Saveable[0], adapter.getSaveables());
	}
}
