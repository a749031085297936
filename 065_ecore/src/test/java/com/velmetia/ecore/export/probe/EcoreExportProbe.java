package com.velmetia.ecore.export.probe;

import com.velmetia.ecore.export.UmlGenModelExporter;
import com.velmetia.ecore.ui.commands.ExportToEcoreCommand;
import com.velmetia.obf.codegen.CodeGenPlugin;
import com.velmetia.obf.codegen.CodeGeneratorDescriptor;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.DiagnosticException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by EcoreExportIT, it loads the model shop.uml of
 * project "shop" through the model manager and hands its package "orders" to the Ecore code
 * generator, whose licence check (the EMF feature) refuses; then, beginning behind that check, it
 * runs the export command that the generator runs, which writes the Ecore model and the genmodel,
 * and whose code generation step the same check refuses; a package of store.uml that refers to
 * another package there is not exported without the export wizard. It writes what it found, then
 * "done", to probe.txt in the workspace.
 */
public class EcoreExportProbe implements BundleActivator {

	private final List<String> lines = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void start(BundleContext context) throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		display.asyncExec(() -> {
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			// the licence dialog of the start is closed first, and the probe goes on once its event
			// loop has ended (the dialog holds the licence lock that the round trip's listener waits for)
			boolean closed = false;
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible()) {
					shell.close();
					closed = true;
				}
			if (closed) {
				display.asyncExec(this::run);
				return;
			}
			new Thread(this::run).start();
		});
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		try {
			NullProgressMonitor monitor = new NullProgressMonitor();
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(monitor);
			project.open(monitor);
			Package model = UmlLabPlugin.getInstance().getManagerService().loadPackage("/shop/shop.uml", monitor);
			Package orders = model.getNestedPackage("orders");
			lines.add("package: " + orders.getQualifiedName());

			for (CodeGeneratorDescriptor generator : CodeGenPlugin.getInstance().getCodeGenerators(true))
				if (generator.getId().equals("com.velmetia.ecore.ui.codeGenerator")) {
					IStatus status = generator.getGenerator().generate(orders, project.getFullPath(), false, monitor, null);
					lines.add("generator " + generator.getLabel() + ": " + status.getSeverity() + " " + status.getMessage());
					lines.add("on save: " + generator.getGenerator().canGenerate(monitor, null, orders));
				}
			files(project);

			// behind the generator's licence check: the command it runs
			OperationExecutor executor = OperationExecutor.getInstance();
			ExportToEcoreCommand export = executor.createOperation(new ExportToEcoreCommand.ExportParameters(orders));
			IStatus status = executor.runOperation(export, monitor, null);
			lines.add("export: " + status.getSeverity() + " " + status.getMessage());
			files(project);
			lines.add("genmodel of the package: " + UmlGenModelExporter.getGenModelPath(orders));
			for (IResource file : project.members())
				if (file.getName().endsWith(".ecore") || file.getName().endsWith(".genmodel"))
					lines.add(file.getName() + ":\n" + Files.readString(file.getLocation().toFile().toPath()));

			// the package "sales" of store.uml refers to the package "stock" there: the export, run
			// without its wizard, stops before writing anything
			Package sales = UmlLabPlugin.getInstance().getManagerService().loadPackage("/shop/store.uml", monitor).getNestedPackage("sales");
			try {
				UmlGenModelExporter.exportGenModelForPackage(sales, false, monitor);
				lines.add("exported: " + sales.getName());
			} catch (DiagnosticException e) {
				lines.add("not exported: " + e.getDiagnostic().getMessage());
			}
			files(project);

			// Export to Ecore (its command) on the selected package "stock" of store.uml, whose model holds another
			// package: the export opens its wizard (closed here as a user would)
			org.eclipse.ui.handlers.IHandlerService handlers = PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class);
			org.eclipse.core.expressions.IEvaluationContext context = handlers.createContextSnapshot(false);
			context.addVariable(org.eclipse.ui.ISources.ACTIVE_CURRENT_SELECTION_NAME,
					new org.eclipse.jface.viewers.StructuredSelection(sales.getModel().getNestedPackage("stock")));
			context.addVariable(org.eclipse.ui.ISources.ACTIVE_SHELL_NAME, PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			Runnable[] closer = new Runnable[1];
			closer[0] = () -> {
				for (Shell shell : window.getDisplay().getShells())
					if (shell != window && shell.isVisible() && shell.getData() instanceof org.eclipse.jface.window.Window) {
						lines.add("dialog: " + (shell.getData() instanceof org.eclipse.jface.wizard.WizardDialog ? ((org.eclipse.jface.wizard.WizardDialog)
								shell.getData()).getCurrentPage().getWizard().getClass().getSimpleName() : shell.getText()));
						shell.close();
					}
				window.getDisplay().timerExec(500, closer[0]);
			};
			window.getDisplay().timerExec(500, closer[0]);
			handlers.executeCommandInContext(new org.eclipse.core.commands.ParameterizedCommand(PlatformUI.getWorkbench()
					.getService(org.eclipse.ui.commands.ICommandService.class).getCommand("com.velmetia.ecore.ui.exportEcore"), null), null, context);
			files(project);
		} catch (Throwable t) {
			for (Throwable c = t; c != null; c = c.getCause()) {
				lines.add("failed: " + c);
				for (StackTraceElement e : c.getStackTrace())
					lines.add("  at " + e);
			}
		}
		lines.add("done");
		try {
			Files.write(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt"), lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void files(IProject project) throws Exception {
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		List<String> names = new ArrayList<>();
		for (IResource member : project.members())
			names.add(member.getName());
		Collections.sort(names);
		lines.add("files: " + String.join(" ", names));
	}
}
