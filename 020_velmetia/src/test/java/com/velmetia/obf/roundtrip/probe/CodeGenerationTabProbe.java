package com.velmetia.obf.roundtrip.probe;

import com.velmetia.codegen.operations.SetCodegenDirectoryOperation.SetCodegenDirectoryParameters;
import com.velmetia.codegen.observed.ObservedFolders;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.codegen.CodeGenSettings;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.umllab.operation.OperationExecutor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;
import org.eclipse.ui.views.properties.tabbed.ITabDescriptor;
import org.eclipse.ui.part.PageSite;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Package;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Installed into the running desktop program by CodeGenerationTabIT: with the model of the
 * project "shop" loaded and its code generation folder set, it shows the model explorer's
 * properties of the model's class and lists their tabs; behind the code generation licence, which
 * hides the code generation tabs, it opens the "Code Generation" tab and checks the box of the
 * language "java", chooses the class's target folder and an observed folder in the tab's folder
 * dialogs, removes that observed folder again, and applies a code style from the "Codestyle" tab,
 * as a user does. It writes what it found, then "done", to probe.txt in the
 * workspace.
 */
public class CodeGenerationTabProbe implements BundleActivator {

	private final List<String> lines = new ArrayList<>();

	private Path out;

	private Bundle bundle;

	@Override
	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
		out = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("probe.txt");
		PlatformUI.getWorkbench().getDisplay().asyncExec(this::run);
	}

	@Override
	public void stop(BundleContext context) {
	}

	private void run() {
		try {
			Display display = PlatformUI.getWorkbench().getDisplay();
			Shell window = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
			for (Shell shell : display.getShells())
				if (shell != window && shell.isVisible())
					shell.close();
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("shop");
			if (!project.exists())
				project.create(null);
			project.open(null);
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
			Package model = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService()
					.getOrLoadModel("platform:/resource/shop/shop.uml", new NullProgressMonitor());
			OperationExecutor operations = OperationExecutor.getInstance();
			operations.runOperation(operations.createOperation(new SetCodegenDirectoryParameters(model,
					new org.eclipse.core.runtime.Path("/shop/src"))), new NullProgressMonitor(), null);
			// the templates, whose languages the language section offers
			CodegenPlugin.getDefault().generate(ErrorReporter.getDefault(), new NullProgressMonitor());

			IViewPart explorer = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.velmetia.umllab.views.treeview");
			// the explorer's properties, in a window of their own beside the workbench's
			TabbedPropertySheetPage properties = (TabbedPropertySheetPage) explorer.getAdapter(IPropertySheetPage.class);
			properties.init(new PageSite(explorer.getViewSite()));
			Shell shell = new Shell(window);
			shell.setLayout(new FillLayout());
			properties.createControl(shell);
			shell.setSize(900, 600);
			shell.open();
			properties.selectionChanged(explorer, new StructuredSelection(model.getOwnedType("Product")));
			StringBuilder tabs = new StringBuilder("tabs:");
			for (ITabDescriptor tab : properties.getActiveTabs())
				tabs.append(' ').append(tab.getLabel()).append(';');
			lines.add(tabs.toString());
			// behind the code generation licence, which the sections' filter asks: the sections as the
			// program registers them, on a properties page of the probe without that filter
			properties.getControl().dispose();
			properties = behindTheLicenceCheck();
			properties.init(new PageSite(explorer.getViewSite()));
			properties.createControl(shell);
			shell.layout();
			properties.selectionChanged(explorer, new StructuredSelection(model.getOwnedType("Product")));
			properties.setSelectedTab("com.velmetia.codegen.ui.codeGenerationTab");
			properties.refresh();
			List<Control> controls = new ArrayList<>();
			collect((Composite) properties.getControl(), controls);
			Button java = null;
			for (int i = 0; i < controls.size(); i++) {
				Control c = controls.get(i);
				if (c instanceof StyledText && c.isVisible())
					lines.add("folder: " + ((StyledText) c).getText());
				if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0 && i + 1 < controls.size()
						&& controls.get(i + 1) instanceof Label) {
					String language = ((Label) controls.get(i + 1)).getText();
					lines.add("language box: " + language);
					if ("java".equals(language))
						java = (Button) c;
				}
			}
			java.setSelection(true);
			java.notifyListeners(SWT.Selection, new Event());
			lines.add("target languages: " + UmlLabUtil.getInstance().getTargetLanguages(model));
			// the class's own target folder and an observed round-trip folder, each chosen in the section's folder dialog
			org.eclipse.uml2.uml.Type product = model.getOwnedType("Product");
			Composite tab = (Composite) properties.getControl();
			press(tab, "...", "shop/gen");
			press(tab, "Add Folder", "shop/src");
			for (int i = 0; i < 100 && ObservedFolders.getObservedFolders(product).isEmpty(); i++)
				if (!display.readAndDispatch())
					Thread.sleep(100);
			properties.refresh();
			controls.clear();
			collect(tab, controls);
			for (Control c : controls)
				if (c instanceof StyledText && c.isVisible())
					lines.add("folder: " + ((StyledText) c).getText());
				else if (c instanceof org.eclipse.swt.widgets.List)
					lines.add("observed: " + Arrays.toString(((org.eclipse.swt.widgets.List) c).getItems()));
			lines.add("target folder of the class: " + CodeGenSettings.getCodegenDirectory(product, false));
			// the observed folder, selected in the section's list and removed with its button
			for (Control c : controls)
				if (c instanceof org.eclipse.swt.widgets.List && ((org.eclipse.swt.widgets.List) c).getItemCount() > 0)
					((org.eclipse.swt.widgets.List) c).select(0);
			for (Control c : controls)
				if (c instanceof Button && "Remove Folder".equals(((Button) c).getText()))
					c.notifyListeners(SWT.Selection, new Event());
			for (int i = 0; i < 100 && !ObservedFolders.getObservedFolders(product).isEmpty(); i++)
				if (!display.readAndDispatch())
					Thread.sleep(100);
			lines.add("observed after removal: " + ObservedFolders.getObservedFolders(product));
			// the Codestyle tab: the code style stereotypes, one of which the class takes when it is chosen
			properties.setSelectedTab("com.velmetia.codegen.ui.codeStyleTab");
			properties.refresh();
			controls.clear();
			collect(tab, controls);
			for (Control c : controls)
				if (c instanceof Table && c.isVisible() && ((Table) c).getItemCount() > 0) {
					for (TableItem item : ((Table) c).getItems())
						lines.add("code style: " + item.getText());
					// a click on the first row
					org.eclipse.swt.graphics.Rectangle row = ((Table) c).getItem(0).getBounds();
					org.eclipse.swt.graphics.Point at = c.toDisplay(row.x + row.width / 2, row.y + row.height / 2);
					shell.forceActive();
					for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
						Event click = new Event();
						click.type = type;
						click.x = at.x;
						click.y = at.y;
						click.button = type == SWT.MouseMove ? 0 : 1;
						display.post(click);
						while (display.readAndDispatch());
					}
				}
			for (int i = 0; i < 50 && product.getAppliedStereotypes().isEmpty(); i++)
				if (!display.readAndDispatch())
					Thread.sleep(100);
			lines.add("applied: " + product.getAppliedStereotypes().stream().map(st -> st.getQualifiedName()).toList());
			shell.close();
		} catch (Throwable t) {
			lines.add("failed: " + t);
			for (StackTraceElement e : t.getStackTrace())
				lines.add("  at " + e);
		}
		lines.add("done");
		try {
			Files.write(out, lines);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A properties page of the probe with the program's code generation tabs and sections, less their filter. */
	private TabbedPropertySheetPage behindTheLicenceCheck() throws Exception {
		String id = "com.velmetia.obf.roundtrip.probe";
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><plugin><extension point=\"org.eclipse.ui.views.properties.tabbed.propertyContributor\">"
				+ "<propertyContributor contributorId=\"" + id + "\" typeMapper=\"com.velmetia.properties.ElementTypeMapper\"><propertyCategory category=\"umllab\"/>"
				+ "</propertyContributor></extension>");
		for (String point : new String[] { "propertyTabs", "propertySections" }) {
			xml.append("<extension point=\"org.eclipse.ui.views.properties.tabbed.").append(point).append("\"><").append(point).append(" contributorId=\"").append(id).append("\">");
			for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.views.properties.tabbed." + point))
				for (IConfigurationElement element : contribution.getChildren())
					if (String.valueOf(element.getAttribute(point.equals("propertyTabs") ? "id" : "tab")).startsWith("com.velmetia.codegen.ui."))
						xml.append(element(element));
			xml.append("</").append(point).append("></extension>");
		}
		ExtensionRegistry registry = (ExtensionRegistry) Platform.getExtensionRegistry();
		registry.addContribution(new ByteArrayInputStream(xml.append("</plugin>").toString().getBytes(StandardCharsets.UTF_8)),
				ContributorFactoryOSGi.createContributor(bundle), false, null, null, registry.getTemporaryUserToken());
		return new TabbedPropertySheetPage(() -> id);
	}

	private static String element(IConfigurationElement element) {
		StringBuilder xml = new StringBuilder("<").append(element.getName());
		for (String name : element.getAttributeNames())
			if (!name.equals("filter"))
				xml.append(' ').append(name).append("=\"").append(element.getAttribute(name)).append('"');
		xml.append('>');
		for (IConfigurationElement child : element.getChildren())
			xml.append(element(child));
		return xml.append("</").append(element.getName()).append('>').toString();
	}

	/** Presses the button, and in the folder dialog it opens types the folder and presses OK. */
	private static void press(Composite tab, String label, String folder) {
		Display display = Display.getCurrent();
		display.timerExec(1000, () -> {
			for (Shell shell : display.getShells())
				if (shell.isVisible() && shell.getData() instanceof ContainerSelectionDialog) {
					List<Control> dialog = new ArrayList<>();
					collect(shell, dialog);
					for (Control c : dialog)
						if (c instanceof Text)
							((Text) c).setText(folder);
					for (Control c : dialog)
						if (c instanceof Button && Integer.valueOf(IDialogConstants.OK_ID).equals(c.getData()))
							c.notifyListeners(SWT.Selection, new Event());
				}
		});
		List<Control> controls = new ArrayList<>();
		collect(tab, controls);
		for (Control c : controls)
			if (c instanceof Button && !c.isDisposed() && label.equals(((Button) c).getText()))
				c.notifyListeners(SWT.Selection, new Event());
	}

	private static void collect(Control control, List<Control> controls) {
		controls.add(control);
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				collect(child, controls);
	}
}
