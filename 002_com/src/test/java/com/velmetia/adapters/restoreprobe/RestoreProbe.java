package com.velmetia.adapters.restoreprobe;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.obf.reverse.persistence.ResourceChanges;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by RestorePersistentDataIT: closes the dialog of an
 * unlicensed start, opens project "shop", records the stamps of its two generated files and saves
 * the code writing information (as after a generation), changes Order.java, and loads the
 * information again (as opening the model does), with the re-engineering of changed files on.
 * Writes the files then offered for re-engineering, which stamps have a checksum again once the
 * restore is done, then "done", to probe.txt in the workspace.
 */
public class RestoreProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	@Override
	public void start(BundleContext context) throws Exception {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			new Job("restore probe") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					restore();
					return Status.OK_STATUS;
				}
			}.schedule();
		});
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void restore() {
		Path out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists()) project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			Package model = UmlLabPlugin.getInstance().getManagerService()
					.getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
			IFile customer = project.getFile("src/shop/Customer.java");
			IFile order = project.getFile("src/shop/Order.java");
			CodeWritingManager manager = CodegenPlugin.getDefault().getCodeWritingManager();
			manager.getInfos(model).recordFile(customer);
			manager.getInfos(model).recordFile(order);
			manager.saveInfos(model);
			new ProjectScope(project).getNode(ReversePlugin.PLUGIN_ID).putBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerChangedFiles", true);
			order.setContents(new ByteArrayInputStream("package shop;\n\npublic class Order {\n\tint count;\n}\n".getBytes()), true, false, null);
			// the user's say: the desktop's dialog (027's ReverseFeedback) can't open here, as the
			// plug-in whose preferences it reads is not started; this one notes what it is offered
			// and declines
			Field feedback = ReversePlugin.class.getDeclaredField("userFeedback");
			feedback.setAccessible(true);
			feedback.set(ReversePlugin.getInstance(), new ModelRefresher() {
				public void confirmImportClosedModel(ResourceChanges changes, Runnable onImported) {
					for (IFile file : changes.getChangedResources())
						lines.add("offered changed " + file.getName());
					for (IFile file : changes.getAddedResources())
						lines.add("offered added " + file.getName());
					for (IFile file : changes.getRemovedResources())
						lines.add("offered deleted " + file.getName());
				}

				public void confirmOutOfSync(Runnable importAction) {
					lines.add("offered out of sync");
				}

				public void confirmTemplatesReload(TemplateConfiguration<?> configuration, Runnable onReloaded) {
				}

				public void showFailedFiles(List<FileModel> failedFiles, SubMonitor monitor) {
				}
			});
			manager.loadInfos(model);
			for (int i = 0; i < 60 && manager.getInfos(model).getStamps().get(customer).getChecksum() == -1; i++)
				Thread.sleep(500);
			for (IFile file : List.of(customer, order)) {
				FileStamp stamp = manager.getInfos(model).getStamps().get(file);
				lines.add(file.getName() + " checksum " + (stamp.getChecksum() == -1 ? "unknown"
						: stamp.getChecksum() == Checksums.fileChecksum(file) ? "of the file" : "other"));
			}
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
