package com.velmetia.obf.roundtrip.usageprobe;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.api.SourceCodeRange;
import com.velmetia.codegen.reverse.api.ReverseEngineeringApi;
import com.velmetia.codegen.observed.ElementRange;
import com.velmetia.language.Declaration;
import com.velmetia.language.TargetLanguage;
import com.velmetia.language.Usage;
import com.velmetia.language.UsagesProvider;
import com.velmetia.obf.analysis.AnalysisInput;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.usages.UsageSpec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by UsageAnalysisIT: closes the dialog of an
 * unlicensed start, opens project "shop", records in the generation registry the stretches of
 * Customer.java and Order.java that code generation gave to the model's elements (as the
 * generator does), and runs the usage analysis through the operation executor on both files in
 * a language whose usage finder reports two uses of Customer in Order.java (Java's own finder is
 * not contributed). Writes how the analysis ended, the usages then registered for Customer (file,
 * offset, element around them) and its occurrences that the reverse engineering API then gives,
 * then "done", to probe.txt in the workspace.
 */
public class UsageProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) throws Exception {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			new Job("usage probe") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					analyse();
					return Status.OK_STATUS;
				}
			}.schedule();
		});
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void analyse() {
		Path out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			Package model = UmlLabPlugin.getInstance().getManagerService()
					.getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
			Class customer = (Class) model.getOwnedType("Customer");
			Class order = (Class) model.getOwnedType("Order");
			IFile customerJava = project.getFile("src/shop/Customer.java");
			IFile orderJava = project.getFile("src/shop/Order.java");
			String orderText = new String(orderJava.getContents().readAllBytes());
			int shipStart = orderText.indexOf("\tpublic void ship");
			CodegenPlugin.getDefault().getGenerationRegistry().saveChanges(customerJava,
					List.of(new ElementRange(0, 40, customer)));
			CodegenPlugin.getDefault().getGenerationRegistry().saveChanges(orderJava, List.of(
					new ElementRange(shipStart, orderText.lastIndexOf('}'), order.getOwnedOperation("ship", null, null))));
			UsagesProvider finder = new UsagesProvider() {
				public void collectUsages(IFile file, Map<Declaration, List<Usage>> usages, TargetLanguage language,
						IProgressMonitor monitor, ErrorReporter reporter) {
					if (file.equals(orderJava)) {
						List<Usage> uses = new ArrayList<>();
						uses.add(new Usage(file, language, orderText.indexOf("private Customer") + 8, "Customer"));
						uses.add(new Usage(file, language, orderText.indexOf("Customer c ="), "Customer"));
						usages.put(new Declaration(customerJava, 16), uses);
					}
				}

				public List<UsageSpec> getUsageSpecs() {
					return Collections.emptyList();
				}
			};
			ReversePlugin.getInstance().getValueAccessors().put("probe",
					new TargetLanguage("probe", null, null, finder, true, true, Collections.emptyList(), Collections.emptyList()));
			IStatus status = OperationExecutor.getInstance().runOperation(
					new AnalysisInput("probe", List.of(customerJava, orderJava), model), new NullProgressMonitor(), null);
			lines.add("analysis " + (status.isOK() ? "ok" : status.toString()));
			Map<IFile, List<Usage>> usages = ReversePlugin.getInstance().getProjectHandler().getUsages(customer);
			for (Map.Entry<IFile, List<Usage>> entry : usages.entrySet())
				for (Usage usage : entry.getValue()) {
					Object element = usage.getDescription().getValue();
					lines.add("usage " + entry.getKey().getName() + " @" + usage.getOffset() + " in "
							+ (element instanceof NamedElement ? ((NamedElement) element).getName() : element) + ": "
							+ usage.getDescription().getText().lines().findFirst().orElse(""));
				}
			// what the reverse engineering API then tells of Customer's occurrences in the code
			for (SourceCodeRange range : ReverseEngineeringApi.INSTANCE.getOccurrences(customer))
				lines.add("occurrence " + range.getFile().getName() + " " + range.getStart() + ".." + range.getEnd() + " in "
						+ ((NamedElement) range.getElement()).getName());
		} catch (Throwable t) {
			lines.add("probe failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
