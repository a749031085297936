/*
 * Feeds the review dialog. It builds a tree with one compare node per difference under a single
 * root, showing original text on the left and generated text on the right. It lays out the dialog
 * area with a logo, the description, a whitespace toolbar, the compare viewer, an optional list of
 * files that could not be parsed and an optional bug-report button. Its OK and cancel handlers
 * pass the configured results to the presenter. Each added difference also keeps a per-file diff
 * element; together with template files and unparsed generated resources, these become the
 * attachments of a defect report.
 */
package com.velmetia.codegen.ui.compare;

import com.velmetia.obf.generated.GeneratedResource;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceSet;
import com.velmetia.obf.logging.ErrorLogger;
import com.velmetia.obf.support.DefectReport;
import com.velmetia.obf.support.DialogService;
import com.velmetia.obf.support.PluginImages;
import com.velmetia.obf.support.ReviewableStream;
import com.velmetia.obf.ui.ShellProvider;
import com.velmetia.obf.template.TemplateProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.internal.ChangePropertyAction;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ReviewEditorInput extends CompareEditorInput {

	/**
	 * Parent of every difference node; prepareInput decides whether it or its only child is shown.
	 */
	private final DiffNode rootNode;
	
	private final DifferenceSet differenceSet;

	private final ReviewDialogPresenter presenter;

	private final ReviewConfiguration configuration;

	/**
	 * Per-file elements for bug reports, kept in insertion order; a file added twice keeps only
	 * its last element.
	 */
	private final Map<IFile, DiffFileElement> fileEntries = new LinkedHashMap<>();

	public ReviewEditorInput(final DifferenceSet differenceSet, final ReviewDialogPresenter reviewDialog, ReviewConfiguration configuration) {
		super(configuration);
		this.differenceSet = differenceSet;
		this.presenter = reviewDialog;
		this.configuration = configuration;
		getCompareConfiguration().setLeftLabel("original source code");
		getCompareConfiguration().setRightLabel("After generating code");
		rootNode = new DiffNode(Differencer.CHANGE) {		

			@Override
			public String getName() {
				return "TODO Model name";
			}
			
			@Override
			public Image getImage() {
				return CompareUI.getImage(ISharedImages.IMG_OBJ_FOLDER);
			}
			
			@Override
			public String getType() {
				return ITypedElement.FOLDER_TYPE;
			}
			
			
		};
	}


	public void addDifference(final Difference difference) {
		IFile file = difference.getFile();
		// The diff element holds only the generated text; the file's current content is read when
		// its stream is opened.
		DiffFileElement fileElement = new DiffFileElement(file, difference.getGeneratedContent());
		fileEntries.put(file, fileElement);
		// The same original-content element serves as ancestor and left side, so a three-way
		// compare sees no change on the left and the right side alone carries the generated
		// change.
		ITypedElement ancestor = new FileContentElement(file, difference.getOriginalContent()); 
		ITypedElement left = ancestor; 
		ITypedElement right = new FileContentElement(file, difference.getGeneratedContent()); 
		// Passing rootNode as parent registers the new node as a child of the root, so no
		// reference to it needs to be kept.
		new DiffNode(rootNode, Differencer.CHANGE, ancestor, left, right) {

			@Override
			public String getName() {
				return difference.getFile().getFullPath().toOSString();
			}
			
		};
	}
	
	@Override
	protected Object prepareInput(IProgressMonitor progressMonitor)
			throws InvocationTargetException, InterruptedException {
		// With exactly one difference, its node is shown directly, skipping the folder level; with
		// zero or several, the root is returned.
		if (getChildCount() == 1) {
			return rootNode.getChildren()[0];
		}
		return rootNode;
	}
	
	public int getChildCount() {
		return rootNode.getChildren().length;
	}
	
	@Override
	public String getTitle() {
		return configuration.getTitle();
	}
	
	@Override
	public boolean isDirty() {
		return true;
	}
	
	/**
	 * Hands the configured OK result to the presenter, which showAndGetResult later returns.
	 */
	public boolean okPressed() {
		presenter .setResult(configuration.getOkResult());
		return true;
	}
	
	@Override
	public void cancelPressed() {
		// Hands the configured cancel result to the presenter in the same way.
		presenter.setResult(configuration.getCancelResult());	
	}
	
	@Override
	public Control createContents(Composite parent) {
		Composite contentsForm = new Composite(parent, SWT.NONE);
		// Three columns: logo, description and toolbar share the first row, and later rows span
		// all three.
		GridLayout layout = new GridLayout(3, false);
		layout.verticalSpacing = 20;
		contentsForm.setLayout(layout);

		Image logoImage = ShellProvider.getPlugin().getImageRegistry().get("IxvezaLogo_32x32.png");
		Label logoLabel = new Label(contentsForm, SWT.NONE);
		logoLabel.setImage(logoImage);

		Label descriptionLabel = new Label(contentsForm, SWT.WRAP);
		descriptionLabel.setText(configuration.getDescription());
		// The description takes the spare width and wraps.
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		createToolBar(contentsForm);		
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		// The vertical sash stacks the compare viewer on top and, when present, the unparsed-files
		// pane below it.
		SashForm sashForm = new SashForm(contentsForm, SWT.VERTICAL);
		sashForm.setLayoutData(gridData);
		
		// The base compare contents become the sash's first child.
		super.createContents(sashForm);
		
		// The failure pane is added only when some generated resources could not be parsed.
		if (!differenceSet.getUnparsedResources().isEmpty()) {
			Composite failurePane = new Composite(sashForm, SWT.BORDER);
			GridData failurePaneData = new GridData(SWT.FILL, SWT.FILL, true, true);
			failurePaneData.horizontalSpan = 3;
			failurePane.setLayoutData(failurePaneData);
			failurePane.setLayout(new GridLayout());
			Label failuresLabel = new Label(failurePane, SWT.NONE);
			failuresLabel.setText("This is a list of files which couldn't be parsed.");
			failuresLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			
			TableViewer failuresViewer = new TableViewer(failurePane);
			GridData failuresData = new GridData(SWT.FILL, SWT.FILL, true, true);
			failuresViewer.getTable().setLayoutData(failuresData);
			failuresViewer.setContentProvider(new IStructuredContentProvider() {
				
				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}
				
				@Override
				public void dispose() {
				}
				
				@Override
				public Object[] getElements(Object inputElement) {
					// The input is the unparsed-resource collection; any other input shows no
					// rows.
					if (inputElement instanceof Collection<?>) {
						return ((Collection<?>) inputElement).toArray();
					}
					return new Object[0];
				}
			});
			failuresViewer.setLabelProvider(new ILabelProvider() {
				
				@Override
				public void removeListener(ILabelProviderListener listener) {
				}
				
				@Override
				public boolean isLabelProperty(Object element, String property) {
					return true;
				}
				
				@Override
				public void dispose() {
				}
				
				@Override
				public void addListener(ILabelProviderListener listener) {
				}
				
				@Override
				public String getText(Object element) {
					// Files are listed by OS-style full path, and other elements by toString.
					if (element instanceof IFile) {
						return ((IFile) element).getFullPath().toOSString();
					}
					return element.toString();
				}
				
				@Override
				public Image getImage(Object element) {
					// The icon comes from the workbench adapter where one exists; null leaves the
					// row without an image.
					if (element instanceof IAdaptable) {
						Object adapter = ((IAdaptable) element).getAdapter(IWorkbenchAdapter.class);
						if (adapter != null) {
							IWorkbenchAdapter wbAdapter = (IWorkbenchAdapter) adapter;
							ImageDescriptor descr = wbAdapter.getImageDescriptor(element);
							if (descr != null) {
								return ShellProvider.getPlugin().getResourceManager().getImage(
										descr);
							}
						}
					}
					return null;
				}
			});
			failuresViewer.setInput(differenceSet.getUnparsedResources());
		}
		
		// The bug button sits on its own row spanning all three columns.
		if (configuration.shouldReportBug()) {
			Control importButton = createReportBugButton(contentsForm);
			GridData importData = new GridData(SWT.FILL, SWT.FILL, true, false);
			importData.horizontalSpan = 3;
			importButton.setLayoutData(importData);
		}
		
		// setWeights needs one entry per sash child; this condition guarantees the failure pane
		// exists, so there are two children, and the compare area shrinks to zero height while the
		// failure list fills the sash.
		if (differenceSet.getDifferences().isEmpty() && !differenceSet.getUnparsedResources().isEmpty()) {
			sashForm.setWeights(new int[] {0, 100});
		}
		
		return contentsForm;
	}


	private void createToolBar(Composite parent) {
		ToolBarManager toolBarManager= new ToolBarManager();
		toolBarManager.createControl(parent);
		populateToolBar(toolBarManager);
		
		toolBarManager.update(true);
	}


	private void populateToolBar(ToolBarManager toolBarManager) {
        // The single toolbar action toggles whether whitespace is ignored in the compare, stored
        // in the configuration.
        toolBarManager.add(ChangePropertyAction.createIgnoreWhiteSpaceAction(CompareUI.getResourceBundle(), configuration));
	}

	private Control createReportBugButton(final Composite parent) {
		Composite bugPanel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		bugPanel.setLayout(layout);
		Button reportBug = new Button(bugPanel, SWT.PUSH);
		reportBug.setText("Report Bug");
		reportBug.setImage(PluginImages.getDefault().getImageRegistry().get("ReportBug.gif"));
		reportBug.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, true, false));
		reportBug.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reportBugs(parent.getShell());

			}
		});
		return bugPanel;
	}


	public String getOKButtonLabel() {
		return configuration.getOkLabel();
	}
	
	public String getCancelButtonLabel() {
		return configuration.getCancelLabel();
	}
	
	private void reportBugs(Shell shell) {
		// A raw collection, because it mixes diff elements, template streams and generated
		// elements.
		Collection input = new ArrayList<>();
		input.addAll(fileEntries.values());
		Set<String> templateNames;
		int templateCount = 0;
		// Templates come from the generator context's provider; without one, a warning is logged
		// and the report goes out with no templates.
		TemplateProvider provider = com.velmetia.codegen.oaw.OawPlugin.getDefault().getGeneratorContext().getTemplateProvider();
		if (provider != null) {
			templateNames = provider.getTemplates().keySet();
			for (String name : templateNames) {
				URL templateUrl = provider.getTemplateUrl(name);
				try {
					// FileLocator turns the template URL into a file URL, whose path is then
					// looked up as a workspace file.
					URL fileURL = FileLocator.toFileURL(templateUrl);
					IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(fileURL.getPath()));
					input.add(new ReviewableStream(file, "Template"));
					// Counted so that templates can be left out of the file count in the report
					// text.
					templateCount++;
				} catch (IOException e) {
					ErrorLogger.getSecondary().log(new Status(IStatus.WARNING, "com.velmetia.codegen.ui", "Unable to attach workspace template:", e));
				}
			}
		} else {
			ErrorLogger.getSecondary().log(new Status(IStatus.WARNING, "com.velmetia.codegen.ui", "Unable to attach workspace template because no provider was found"));
		}
		// Each unparsed resource is attached as its generated content; if it maps to a workspace
		// file that also has a diff element, that element is removed, so the file appears only
		// once.
		for (GeneratedResource generatedResource : differenceSet.getUnparsedResources()) {
			input.add(new GeneratedFileElement(generatedResource));
			Object workspaceFileAdapter = generatedResource.getAdapter(IFile.class);
			if (workspaceFileAdapter instanceof IFile) {
				DiffFileElement fileElement = fileEntries.get(workspaceFileAdapter);
				if (fileElement != null) {
					input.remove(fileElement);
				}
			}
		}
		
		StringBuilder stepsToReproduce = new StringBuilder();
		// Example: 3 diff elements, 2 templates and 1 unparsed resource matching a diffed file
		// give 3 + 2 + 1 - 1 = 5 items; 5 - 2 templates gives "3 file(s)".
		stepsToReproduce.append("Round-trip differences occurred in " + (input.size() - templateCount)  + " file(s).");
		
		DefectReport report = new DefectReport("Differences occurred while reverse engineering files", "Reverse Engineering", "Defect", null, stepsToReproduce.toString(), input, null);
		DialogService.getInstance().getDefectReporter().report(report, shell);
	}
}
