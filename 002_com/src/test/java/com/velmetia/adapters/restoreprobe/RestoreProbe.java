package com.velmetia.adapters.restoreprobe;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.codegen.util.Checksums;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.reverseui.ReverseFeedback;
import com.velmetia.obf.reverseui.ReverseFilesDialog;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.obf.reverse.persistence.ResourceChanges;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by RestorePersistentDataIT: closes the dialog of an
 * unlicensed start, opens project "shop", records the stamps of its two generated files and saves
 * the code writing information (as after a generation), changes Order.java, and loads the
 * information again (as opening the model does), with the re-engineering of changed files on (its default).
 * Writes the files then offered for re-engineering, which stamps have a checksum again once the
 * restore is done, the confirmed import and the new-files choice read back after answering the
 * desktop's dialog, then "done", to probe.txt in the workspace.
 */
public class RestoreProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private final CountDownLatch confirmed = new CountDownLatch(1);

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
			order.setContents(new ByteArrayInputStream("package shop;\n\npublic class Order {\n\tint count;\n}\n".getBytes()), true, false, null);
			// the user's say: this one notes what it is offered and hands it on to the desktop's
			// dialog (027's ReverseFeedback), answered below; the import confirmed is only noted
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
					new ReverseFeedback().confirmImportClosedModel(changes, confirmed::countDown);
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
			// the dialog: import changed and deleted files only, OK; the choice is read back from
			// the model's preferences
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell[] dialog = new Shell[1];
			for (int i = 0; i < 60 && dialog[0] == null; i++) {
				Thread.sleep(500);
				display.syncExec(() -> {
					for (Shell shell : display.getShells())
						if (shell.getData() instanceof ReverseFilesDialog) dialog[0] = shell;
				});
			}
			display.syncExec(() -> {
				press(dialog[0], "Import changed and deleted files only");
				press(dialog[0], IDialogConstants.OK_LABEL);
			});
			if (confirmed.await(30, TimeUnit.SECONDS)) lines.add("import confirmed");
			lines.add("new files " + ReversePlugin.getInstance().getModelPreferences(model)
					.getBoolean("com.velmetia.codegen.reverse.roundtrip.ReverseEngineerNewFiles", true));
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

	private static void press(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && text.equals(button.getText())) {
				button.setSelection(true);
				button.notifyListeners(SWT.Selection, new Event());
			} else if (child instanceof Composite composite) {
				press(composite, text);
			}
		}
	}
}
