package com.velmetia.handler.probe;

import com.velmetia.operation.ApplyQvtoOperation;
import com.velmetia.operation.ApplyQvtoOperation.ApplyQvtoInput;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.umllab.operation.OperationExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.NamedElement;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running program by ApplyQvtoIT, it does what the apply-transformation handler
 * does once a file is chosen: it loads the model of the folder that the setting qvto.probe.dir
 * names into the program's model set and runs the operation on its class "Product" through the
 * operation executor. It writes the error the executor reports (if any), the operation's state and
 * the class's name, then "done", to probe.txt in that folder.
 */
public class QvtoProbe implements BundleActivator {

	@Override
	public void start(BundleContext context) {
		new Thread(this::run, "qvto probe").start();
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		Path dir = Paths.get(System.getProperty("qvto.probe.dir"));
		List<String> lines = new ArrayList<>();
		try {
			Resource model = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet()
					.getResource(URI.createFileURI(dir.resolve("shop.uml").toString()), true);
			NamedElement product = null;
			for (TreeIterator<EObject> it = model.getAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof NamedElement && "Product".equals(((NamedElement) o).getName()))
					product = (NamedElement) o;
			}
			ApplyQvtoOperation operation = OperationExecutor.getInstance().createOperation(
					new ApplyQvtoInput(URI.createFileURI(dir.resolve("rename.qvto").toString()), product));
			try {
				OperationExecutor.getInstance().runOperation(operation, new NullProgressMonitor(), null);
			} catch (OperationExecutor.OperationException e) {
				lines.add("error " + e.getStatus().getMessage());
			}
			lines.add("state " + operation.getState());
			lines.add("name " + product.getName());
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(dir.resolve("probe.txt"), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
