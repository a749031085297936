package com.velmetia.obf.umlapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.plugin.EcorePlugin;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;
import com.velmetia.umllab.operation.OperationExecutor;

/**
 * The API as the runner uses it: a model file is loaded through the core's model manager and
 * changed in a command of the operation executor (headless core, no platform).
 */
class UMLLabAPIImplTest {

	@TempDir
	static Path dir;

	static UMLLabAPI api;

	@BeforeAll
	static void startCore() throws Exception {
		new UmlLabPlugin().start(null);
		// registered by this plug-in's plugin.xml in the program
		OperationExecutor.getInstance().addFactory(ModelUpdateCommand.CommandRequest.class,
				new ModelUpdateCommand.CommandFactory());
		EcorePlugin.getPlatformResourceMap().put("proj", URI.createFileURI(dir.toString() + File.separator));
		APIPackage apiPackage = APIPackage.eINSTANCE;
		api = (UMLLabAPI) apiPackage.getAPIFactory().create(apiPackage.getAPIClass());
	}

	private static IFile file(String path) {
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getFullPath":
						return org.eclipse.core.runtime.Path.fromPortableString(path);
					case "exists":
						return dir.resolve(path.substring("/proj/".length())).toFile().exists();
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	void loadsAModelAndChangesItInACommand() throws Exception {
		ResourceSet set = new ResourceSetImpl();
		UMLResourcesUtil.init(set);
		Resource resource = set.createResource(URI.createFileURI(dir.resolve("shop.uml").toString()));
		Model shop = UMLFactory.eINSTANCE.createModel();
		shop.setName("shop");
		resource.getContents().add(shop);
		resource.save(Collections.emptyMap());

		org.eclipse.uml2.uml.Package model = api.loadModel(file("/proj/shop.uml"), new NullProgressMonitor());
		assertEquals("shop", model.getName());

		api.execute(() -> model.createOwnedClass("Order", false), new NullProgressMonitor(), true);
		assertNotNull(model.getOwnedType("Order"));
		assertEquals(model.eResource().getResourceSet(), api.getResourceSet());
	}

	@Test
	void rejectsWhatIsNoModel() {
		assertThrows(IllegalArgumentException.class, () -> api.execute(null, true));
		assertThrows(IllegalArgumentException.class,
				() -> api.createModel(file("/proj/new.uml"), "x", UMLPackage.Literals.CLASS));
	}
}
