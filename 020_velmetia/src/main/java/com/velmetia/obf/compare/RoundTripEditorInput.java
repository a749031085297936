/*
 * Builds the compare input and the dialog contents for a set of round-trip differences. Each added
 * difference becomes a child node that pairs the old and new text of its file, and also gets a
 * per-file diff attachment kept for bug reports. createContents lays out a header with logo,
 * description and whitespace toolbar above a vertical sash. The sash holds the compare viewer and,
 * when some files could not be parsed, a list of them, with an optional Report Bug button below.
 * OK and cancel store the configuration's matching action in the owning RoundTripCompare, and
 * reportBug bundles diffs, templates and unparsed sources into a report dialog.
 */
package com.velmetia.obf.compare;

import com.velmetia.bugreport.ReportingPlugin;
import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.feedback.BugReport;
import com.velmetia.feedback.FileAttachment;
import com.velmetia.feedback.ReportServiceLocator;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.diff.Difference;
import com.velmetia.obf.diff.DifferenceManager;
import com.velmetia.obf.source.ContentSource;
import com.velmetia.obf.templates.TemplateRegistry;
import com.velmetia.obf.workbench.UmlLabPlugin;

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
import org.eclipse.jface.action.IAction;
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
import org.eclipse.ui.model.IWorkbenchAdapter;

public class RoundTripEditorInput extends CompareEditorInput
{
	/**
	 * Parent of one DiffNode per added difference; its child count is the difference count.
	 */
	private final DiffNode rootNode;
	private final DifferenceManager changes;

	private final RoundTripCompare owner;
	private final DiffCompareConfiguration configuration;
	/**
	 * Keyed by file and kept in insertion order; reportBug starts its attachment list from these
	 * values.
	 */
	private final Map<IFile, AffectedFileDiffStream> fileDiffs = new LinkedHashMap<IFile, AffectedFileDiffStream>();

	public RoundTripEditorInput(final DifferenceManager changes, final RoundTripCompare owner, final DiffCompareConfiguration configuration)
	{
		super(configuration);
		this.changes = changes;
		this.owner = owner;
		this.configuration = configuration;
		getCompareConfiguration().setLeftLabel("original source code");
		getCompareConfiguration().setRightLabel("After generating code");
		// The root is shown only when there are zero or several differences, because prepareInput
		// otherwise returns its single child.
		rootNode = new DiffNode(Differencer.CHANGE){
			public String getName()
			{
				return "TODO Model name";
			}
			public Image getImage()
			{
				return CompareUI.getImage("IMG_OBJ_FOLDER");
			}
			public String getType()
			{
				return "FOLDER";
			}
		};
	}

	public void addDifference(final Difference difference)
	{
		final IFile file = difference.getFile();
		final AffectedFileDiffStream diffFile = new AffectedFileDiffStream(file, difference.getNewText());
		// A second difference for the same file replaces that file's attachment here, keeping the
		// earlier position, but it still adds another compare node.
		fileDiffs.put(file, diffFile);
		final ITypedElement left = new FileContentElement(file, difference.getOldText());
		final ITypedElement right = new FileContentElement(file, difference.getNewText());
		// the original contents also serve as ancestor
		new DiffNode(rootNode, Differencer.CHANGE, left, left, right){
			public String getName()
			{
				return difference.getFile().getFullPath().toOSString();
			}
		};
	}

	protected Object prepareInput(IProgressMonitor pm) throws InvocationTargetException, InterruptedException
	{
		// With exactly one difference the viewer opens directly on that file's comparison; with
		// none, the empty root is returned.
		if(getDifferenceCount() == 1)
		{
			// just return the single compare node
			return rootNode.getChildren()[0];
		}
		return rootNode;
	}

	public int getDifferenceCount()
	{
		return rootNode.getChildren().length;
	}

	public String getTitle()
	{
		return configuration.getTitle();
	}

	/**
	 * Always dirty, whatever the edits; both compare sides are read-only.
	 */
	public boolean isDirty()
	{
		return true;
	}

	public boolean okPressed()
	{

		owner.setResult(configuration.getOkResult());
		// Returning true lets the dialog close after the OK result has been stored.
		return true;
	}

	public void cancelPressed()
	{
		owner.setResult(configuration.getCancelResult());
	}

	public Control createContents(final Composite parent)
	{
  	final Composite container = new Composite(parent, SWT.NONE);
		// Three columns: the logo, description and toolbar share the first row, and later rows
		// span all three columns.
		container.setLayout(new GridLayout(3, false));

		final GridLayout layout = (GridLayout)container.getLayout();
		// A vertical spacing of 20 pixels separates the header row, the sash and the bug report
		// row.
		layout.verticalSpacing=20;

  	final Label logo = new Label(container, SWT.NONE);
  	logo.setImage(UmlLabPlugin.getInstance().getImageRegistry().get("IxvezaLogo_32x32.png"));
  	final Label description = new Label(container,SWT.WRAP);
  	description.setText(configuration.getDescription());
  	description.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		addToolBar(container);

		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		SashForm form = new SashForm(container, SWT.VERTICAL);
		form.setLayoutData(gridData);
		// Places the standard compare viewers in the first pane of the sash.
		super.createContents(form);

		// Unparsed content sources get a second sash pane that lists them; without any, the sash
		// holds only the compare pane.
		if(!changes.getContentSources().isEmpty())
		{
			final Composite composite = new Composite(form, SWT.BORDER);
			final GridData gridData2 = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData2.horizontalSpan = 3;
			composite.setLayoutData(gridData2);
			final GridLayout gridLayout = new GridLayout();
			composite.setLayout(gridLayout);

			final Label label = new Label(composite, SWT.NONE);
			label.setText("This is a list of files which couldn't be parsed.");
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

			final TableViewer tableViewer = new TableViewer(composite);
			final GridData gridData4 = new GridData(SWT.FILL, SWT.FILL, true, true);
			tableViewer.getTable().setLayoutData(gridData4);
			tableViewer.setContentProvider(new IStructuredContentProvider(){
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
				{
				}
				public void dispose()
				{
				}
				// Accepts the content source collection set as input below; any other input shows
				// an empty table.
				public Object[] getElements(Object inputElement)
				{
					if(inputElement instanceof Collection)
						return ((Collection)inputElement).toArray();
					return new Object[]{};
				}
			});
			tableViewer.setLabelProvider(new ILabelProvider(){
				public boolean isLabelProperty(Object element, String property)
				{
					return true;
				}
				public void dispose()
				{
				}
				public void addListener(ILabelProviderListener listener)
				{
				}
				public void removeListener(ILabelProviderListener listener)
				{
				}
				public Image getImage(Object element)
				{
					// Icons come from the element's workbench adapter and are resolved through the
					// model manager; elements without one show no icon.
					if(element instanceof IAdaptable)
					{
						final Object adapter = ((IAdaptable)element).getAdapter(IWorkbenchAdapter.class);
						if(adapter != null)
						{
							final ImageDescriptor imageDescriptor = ((IWorkbenchAdapter)adapter).getImageDescriptor(element);
							if(imageDescriptor != null)
							{
								return UmlLabPlugin.getInstance().getModelManager().getImage(imageDescriptor);
							}
						}
					}
					return null;
				}
				public String getText(Object element)
				{
					// Files show their full workspace path in OS form; other elements fall back to
					// toString.
					if(element instanceof IFile)
					{
						return ((IFile)element).getFullPath().toOSString();
					}
					return element.toString();
				}
			});
			tableViewer.setInput(changes.getContentSources());
		}

		if(configuration.hasDifferences())
		{
			// Offered only when the configuration reports a round trip.
			final Control bugReportControl = createReportBugButton(container);
			final GridData gridData3 = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData3.horizontalSpan = 3;
			bugReportControl.setLayoutData(gridData3);
		}
		// With nothing to compare but unparsed files listed, the compare pane is collapsed to zero
		// weight. The two weights match the sash's two children, which exist only in this case.
		if(changes.getDifferences().isEmpty() && !changes.getContentSources().isEmpty())
		{
			form.setWeights(new int[]{0, 100});
		}

		return container;
	}

	private void addToolBar(final Composite parent)
	{
		final ToolBarManager toolBarManager = new ToolBarManager();
		toolBarManager.createControl(parent);

		addIgnoreWhitespaceAction(toolBarManager);

		// Forces the tool items to be built for actions added after createControl.
		toolBarManager.update(true);
	}

	private void addIgnoreWhitespaceAction(final ToolBarManager toolBarManager)
	{
		// The action toggles the whitespace property on the shared compare configuration, which
		// the compare viewers read.
		final IAction ignoreWhiteSpaceAction = ChangePropertyAction.createIgnoreWhiteSpaceAction(CompareUI.getResourceBundle(), configuration);
		toolBarManager.add(ignoreWhiteSpaceAction);
	}

	private Control createReportBugButton(final Composite parent)
	{
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		final Button button = new Button(composite, SWT.PUSH);
		button.setText("Report Bug");
		button.setImage(ReportingPlugin.getInstance().getImageRegistry().get("ReportBug.gif"));

		final GridData buttonData = new GridData(SWT.END, SWT.BEGINNING, true, false);
		button.setLayoutData(buttonData);
		button.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e)
			{
				reportBug(parent.getShell());
			}
		});

		return composite;
	}

	public String getOKButtonLabel()
	{
		return configuration.getOkLabel();
	}

	public String getCancelButtonLabel()
	{
		return configuration.getCancelLabel();
	}

	private void reportBug(Shell shell)
	{
		// Starts with one diff attachment per affected file; templates and unparsed sources are
		// added below.
		final Collection attachedContent = new ArrayList(fileDiffs.values());
		final TemplateRegistry provider = OawPlugin.getInstance().getCore().getResourceManager().getLanguageRegistry();
		int numTemplatesAttached = 0;
		// A missing template registry is logged as a warning, and the report still opens, without
		// templates.
		if(provider != null)
		{
			final Set<String> templateNames = provider.getEntries().keySet();

			for(final String templateName : templateNames)
			{
				final URL templateURL = provider.getResourceUrl(templateName);
				try
				{
					// Resolves the bundle URL to a local file URL, then maps that location to a
					// workspace file to attach.
					final URL fileURL = FileLocator.toFileURL(templateURL);
					final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(fileURL.getPath()));
					attachedContent.add(new FileAttachment(file, "Template"));
					numTemplatesAttached++;
				}
				catch(IOException error)
				{
					// A template that cannot be resolved is logged and not counted in
					// numTemplatesAttached, so it is not subtracted from the file count.
					final String pluginId = "com.velmetia.codegen.ui";
					final IStatus status = new Status(IStatus.WARNING, pluginId, "Unable to attach workspace template:", error);
					UmlLabLogger.getInstance().logStatus(status);
				}
			}
		}
		else
		{
			final String pluginId = "com.velmetia.codegen.ui";
			final IStatus status = new Status(IStatus.WARNING, pluginId, "Unable to attach workspace template because no provider was found");
			UmlLabLogger.getInstance().logStatus(status);
		}
		
		// Each unparsed source is attached by its content, and any diff attachment for the same
		// workspace file is removed, so that file appears only once.
		for(final ContentSource resource : changes.getContentSources())
		{
			attachedContent.add(new WorkspaceResourceStream(resource));
			final Object adapter = resource.getAdapter(IFile.class);
			if(adapter instanceof IFile)
			{
				final AffectedFileDiffStream streamNode = fileDiffs.get(adapter);
				if(streamNode != null)
					attachedContent.remove(streamNode);
			}
		}
		final StringBuilder description = new StringBuilder();

		// Counts every attachment except templates. For example, 3 diffs, 2 templates and 1 source
		// matching one diff give 3+2+1-1 = 5 attachments, reported as 3 files.
		description.append("Round-trip differences occurred in ").append(attachedContent.size() - numTemplatesAttached).append(" file(s).");
		final BugReport report = new BugReport("Differences occurred while reverse engineering files", description.toString(), "Defect", "Reverse Engineering", null, attachedContent, null);
		ReportServiceLocator.getInstance().getDialogOpener().open(report, shell);
	}
}
