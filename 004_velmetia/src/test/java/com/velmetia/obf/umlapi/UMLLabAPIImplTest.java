package com.velmetia.obf.umlapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.api.APIPackage;
import com.velmetia.umllab.api.UMLLabAPI;
import com.velmetia.umllab.operation.OperationExecutor;

/**
 * The API as the runner gets it from its package: model code runs as a command of the core's
 * operation executor. Without a platform the core has no editing domain, so only shared (read)
 * commands run here; exclusive ones need the program's transactional editing domain.
 */
class UMLLabAPIImplTest {

	static UMLLabAPI api;

	@BeforeAll
	static void startCore() throws Exception {
		new UmlLabPlugin().start(null);
		// registered by this plug-in's plugin.xml in the program
		OperationExecutor.getInstance().addFactory(ModelUpdateCommand.CommandRequest.class,
				new ModelUpdateCommand.CommandFactory());
		APIPackage apiPackage = APIPackage.eINSTANCE;
		api = (UMLLabAPI) apiPackage.getAPIFactory().create(apiPackage.getAPIClass());
	}

	@Test
	void runsModelCodeInACommand() {
		Model shop = UMLFactory.eINSTANCE.createModel();
		shop.setName("shop");
		Object[] current = new Object[1];

		api.execute(() -> current[0] = OperationExecutor.getInstance().currentOperation(), new NullProgressMonitor(), false);

		assertEquals(ModelUpdateCommand.class, current[0].getClass());
		assertNull(OperationExecutor.getInstance().currentOperation());
	}

	@Test
	void rejectsWhatIsNoModel() {
		assertThrows(IllegalArgumentException.class, () -> api.execute(null, true));
		IFile file = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					throw new UnsupportedOperationException(method.getName());
				});
		assertThrows(IllegalArgumentException.class, () -> api.createModel(file, "x", UMLPackage.Literals.CLASS));
	}
}
