package com.velmetia.obf.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation;
import com.velmetia.obf.roundtrip.ModelRoundTripOperation.RoundTripRequest;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

public class TemplateChangeDetailsTest {

	/**
	 * When the templates changed, the first choice of the difference view reparses the files that
	 * differ, those the round trip reads, into the model: it asks for one round trip of them.
	 */
	@Test
	public void reparseAsksForARoundTripOfTheDifferingFiles() throws Exception {
		new UmlLabPlugin().start(null);
		ReversePlugin reverse = new ReversePlugin();
		reverse.start(null);
		try {
			List<RoundTripRequest> requests = new ArrayList<>();
			// registered by the reverse plug-in's plugin.xml in the program; here it notes the request
			OperationExecutor.getInstance().addFactory(RoundTripRequest.class, new ModelRoundTripOperation.RoundTripFactory() {
				@Override
				public ModelRoundTripOperation create(RoundTripRequest params) {
					requests.add(params);
					return super.create(params);
				}
			});
			Package shop = UMLFactory.eINSTANCE.createModel();
			FileModel order = (FileModel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { FileModel.class },
					(proxy, method, args) -> method.getName().equals("hashCode") ? 1 : method.getName().equals("equals") ? proxy == args[0] : null);
			TemplateChangeDetails details = new TemplateChangeDetails();
			DifferenceManager differences = new DifferenceManager(details, null);
			differences.addDifference(file("Order.java", order), "class Order {}", "class Order {\n}");
			differences.addDifference(file("logo.png", null), "a", "b");

			details.createPrimaryStrategy().createRunnable(shop, differences, List.of(), new NullProgressMonitor()).run();

			assertEquals(1, requests.size());
			assertSame(shop, requests.get(0).getModel());
			assertEquals(List.of(order), List.copyOf(requests.get(0).getResources()));
		} finally {
			reverse.stop(null);
		}
	}

	private static IFile file(String name, FileModel model) {
		return (IFile) Proxy.newProxyInstance(TemplateChangeDetailsTest.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getAdapter" -> args[0] == FileModel.class ? model : null;
				case "getName" -> name;
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				default -> null;
				});
	}
}
