/*
 * Shows a wizard page where the user reviews the report's attachments, adds local files, and
 * decides whether any files are sent. The checkbox table is backed directly by the report's
 * attachment collection. Adding a file puts it into that collection and then refreshes the viewer,
 * so the table and the report stay in step. The two radio buttons only record a choice. Callers
 * read the result afterwards through getSelectedAttachments, isSubmitSelected and wasShown, and
 * those are meaningful only after createControl has built the widgets.
 */
package com.velmetia.feedback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.velmetia.obf.reporting.ErrorReporter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class AttachmentsPage extends WizardPage {

	/**
	 * Serves as both the wizard page name and the page title.
	 */
	private static final String	NAME	= "Attach files and further information";

	private Composite contentComposite;
	private CheckboxTableViewer attachmentViewer;
	private Button submitButton;
	private BugReport report;
	/**
	 * Becomes true the first time the page is made visible and is never reset.
	 */
	private boolean shown = false;

	public AttachmentsPage(BugReport report) {
		super(NAME);

		this.report = report;
	}

	@Override
	public void createControl(Composite parent) {
		setTitle(NAME);
		// The approval hint only appears when the report arrived with attachments; an empty list
		// leaves the default message.
		if (!report.getAttachments().isEmpty())
			setMessage("UML Lab asks you to submit files for narrowing down "
					+ "the issue being reported. Please approve the submission "
					+ "of these files below, otherwise the files won't be "
					+ "submitted.", IMessageProvider.INFORMATION);

		// The wrapper becomes the page control; all visible content sits in contentComposite
		// inside it.
		Composite wrapper = new Composite(parent, SWT.NONE);
		wrapper.setLayout(new GridLayout(2, false));

		contentComposite = new Composite(wrapper, SWT.NONE);
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true)
				.applyTo(contentComposite);
		contentComposite.setLayout(new GridLayout(2, false));

		// create the information label
		final Label label = new Label(contentComposite, SWT.WRAP);
		label.setText("These are the files that will be attached to this bug. "
				+ "Roundtrip differences can be revealed by double-clicking a "
				+ "file. Please review this list and deselect the files you don't want to submit. Note that all "
				+ "files will be transmitted and stored in an encrypted format and can only be accessed by Example Corp staff.");
		// The 600-pixel width hint makes the long text wrap instead of stretching the dialog.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1)
				.hint(600, SWT.DEFAULT).applyTo(label);
		attachmentViewer = CheckboxTableViewer.newCheckList(contentComposite,
				SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1)
				.hint(600, SWT.DEFAULT).applyTo(attachmentViewer.getTable());
		attachmentViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Only the first element of a multi-selection is opened.
				Object element = ((IStructuredSelection) event.getSelection())
						.getFirstElement();

				if (element instanceof Attachment) {
					final Attachment attachment = (Attachment) element;

					// Read the whole content to show it in a dialog
					BufferedReader reader = null;

					try {
						// Decodes with the platform default charset and reads the whole stream
						// line by line, so each line ends in a single newline whatever terminator
						// the source used.
						reader = new BufferedReader(new InputStreamReader(
								attachment.getContents()));
						String readLine = reader.readLine();
						StringBuilder sb = new StringBuilder();

						while (readLine != null) {
							sb.append(readLine + "\n");

							readLine = reader.readLine();
						}

						Shell shell = event.getViewer().getControl().getShell();

						// The anonymous dialog subclass needs a final reference to the collected
						// text.
						final StringBuilder copyOfSb = sb;

						// A read-only, scrollable text area is added as the custom area, with a
						// 600 by 400 size hint.
						MessageDialog dlg = new MessageDialog(shell, "Attachment Details", null, "These are the information which belong to the attachment", MessageDialog.INFORMATION, new String[] { "Ok" }, 0) {
							@Override
							protected Control createCustomArea(Composite parent) {
								Text t = new Text(parent, SWT.MULTI | SWT.V_SCROLL
										| SWT.H_SCROLL | SWT.READ_ONLY);
								t.setText(copyOfSb.toString());
								GridDataFactory.fillDefaults().grab(true, true)
										.hint(600, 400).applyTo(t);
								return t;
							}
						};
						
						dlg.open();
					} catch (Exception e1) {
						MessageDialog.openError(event.getViewer().getControl()
								.getShell(), "Error opening details",
								"An error occured while opening the attachment details. See error log for details.");
						ErrorReporter.getInstance().log(ReportError.FAIL_ATTACHMENT_READ, e1);
					} finally {
						// An error on close is ignored, because the contents were already read or
						// the failure was already reported.
						try {
							if (reader != null)
								reader.close();
						} catch (IOException e) {
							; // Who cares
						}
					}
				}
			}
		});

		attachmentViewer.setContentProvider(new AttachmentContentProvider());
		attachmentViewer.setLabelProvider(new AttachmentLabelProvider());
		// The live report collection is the input, so later additions through addAttachment appear
		// after a refresh.
		attachmentViewer.setInput(report.getAttachments());
		// Nothing starts checked, so no file is included unless the user checks it or picks the
		// submit option.
		attachmentViewer.setAllChecked(false);

		// add attachment button
		Button addAttachment = new Button(contentComposite, SWT.PUSH);
		addAttachment.setText("Add Attachment");
		addAttachment.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);

				// the next best file selection guess
				for (Attachment ac : report.getAttachments()) {
					if (ac instanceof LocalFileAttachment) {
						LocalFileAttachment lfa = (LocalFileAttachment) ac;

						fd.setFilterPath(lfa.getFile().getParent());
						break;
					}
				}

				// A null result means the user cancelled.
				if (fd.open() == null)
					return;

				String[] names = fd.getFileNames();

				if (names.length <= 0)
					return; // nothing selected

				for (String fileName : names) {
					// getFileNames returns bare names relative to getFilterPath, so the full path
					// is rebuilt from both; each file is added with type "File".
					IPath path = new Path(fd.getFilterPath()
							+ File.separatorChar + fileName);

					addAttachment(new LocalFileAttachment(path.toFile(), "File"));
				}
			}
		});
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING)
				.grab(true, false).applyTo(addAttachment);

  // The two radio buttons share this group, so picking one clears the other; "Don't submit" is the
  // default.
  Group buttonGroup = new Group(contentComposite, SWT.NONE);
  buttonGroup.setLayout(new RowLayout(SWT.HORIZONTAL));
  final Button dontSubmit = new Button(buttonGroup, SWT.RADIO);
  dontSubmit.setText("Don't submit any files");
  submitButton = new Button(buttonGroup, SWT.RADIO);
  submitButton.setText("Submit selected files");
  
  dontSubmit.setSelection(true);
  GridDataFactory.fillDefaults().align(SWT.END, SWT.BEGINNING)
		.applyTo(buttonGroup);


		setControl(wrapper);

		// Whenever the submit button fires a selection event while nothing is checked, every
		// attachment is checked.
		submitButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (attachmentViewer.getCheckedElements().length == 0)
					attachmentViewer.setAllChecked(true);
			}
		});
	}

	/**
	 * Adds an attachment to the report and checks it in the viewer, unless
	 * the report already contains it.
	 * 
	 * @param attachment
	 *            the attachment to add
	 */
	protected void addAttachment(LocalFileAttachment attachment) {
		// Duplicates are recognised through the collection's contains, which uses the attachment's
		// equals.
		if (!report.getAttachments().contains(attachment)) {
			report.getAttachments().add(attachment);
			// get viewer
			getAttachmentViewer().refresh();
			// A newly added file is checked at once, since the user chose it explicitly.
			getAttachmentViewer().setChecked(attachment, true);
		}
	}

	/**
	 * Returns a list of all <code>Attachment</code>s currently selected within
	 * the viewer
	 * 
	 * @return the currently selected <code>Attachment</code>s
	 */
	public List<Attachment> getSelectedAttachments() {
		List<Attachment> retval = new ArrayList<Attachment>();
		// Reads the checked items, not the highlighted selection. The result is empty when nothing
		// is checked and keeps the order the viewer returns.
		for (Object e : attachmentViewer.getCheckedElements()) {
			if (e instanceof Attachment)
				retval.add((Attachment) e);
		}
		return retval;
	}

	/**
	 * Queries the 'Submit selected files' radio button which lies next to the
	 * radio button "Don't submit any files"
	 * 
	 * @return <code>true</code> if <i>Submit selected files</i> is selected,
	 *         <code>false</code> otherwise or if the button is not available
	 */
	public boolean isSubmitSelected() {
		// Returns false before createControl has run or after the page's widgets are disposed.
		if ((submitButton != null) && !submitButton.isDisposed())
			return submitButton.getSelection();

		return false;
	}

	public CheckboxTableViewer getAttachmentViewer() {
		return attachmentViewer;
	}

	@Override
	public void setVisible(boolean visible) {
		// Check if the page was ever shown to the user
		if (visible)
			shown = true;
		super.setVisible(visible);
	}

	/**
	 * Returns a value indicating whether the user ever saw the contents of this page or not.
	 * @return <code>true</code> if the page was made visible, <code>false</code> if not.
	 */
	public boolean wasShown() {
		return shown;
	}

	/**
	 * Turns a Collection input into an array of table rows.
	 */
	private class AttachmentContentProvider implements
			IStructuredContentProvider {
		@Override
		public void dispose() {
			; // nothing to dispose
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			; // Nothing to do here
		}

		@Override
		public Object[] getElements(Object inputElement) {
			// Any input that is not a Collection yields null.
			Object[] retval = null; // Default is null

			if (inputElement instanceof Collection<?>) {
				@SuppressWarnings("unchecked")
				Collection<Object> col = (Collection<Object>) inputElement;

				retval = col.toArray();
			}

			return retval;
		}
	}

	/**
	 * Builds styled table labels from each attachment's name, type and location.
	 */
	private class AttachmentLabelProvider extends StyledCellLabelProvider
			implements ILabelProvider {
		@Override
		public void update(ViewerCell cell) {
			// Cells that already hold text are left unchanged; only empty cells get a label built.
			if (!"".equals(cell.getText()))
				return;
			
			if (cell.getElement() instanceof Attachment) {
				Attachment a = (Attachment) cell.getElement();

				// Example: name "log.txt", type "File", location "a/log.txt" gives "log.txt - File
				// (a/log.txt)", with the type in counter style and the location in qualifier
				// style.
				StyledString labelString = new StyledString();
				labelString.append(a.getName());
				if (a.getType() != null)
					labelString.append(" - " + a.getType(),
							StyledString.COUNTER_STYLER);
				String location = a.getLocation();
				if (location != null)
					labelString.append(" (" + location + ")",
							StyledString.QUALIFIER_STYLER);

				cell.setText(labelString.toString());
				cell.setStyleRanges(labelString.getStyleRanges());
				cell.setImage(getImage(a));
			}
		}

		@Override
		public Image getImage(Object element) {
			// Every element gets the same shared workbench file icon.
			Image i = PlatformUI.getWorkbench().getSharedImages()
					.getImage(ISharedImages.IMG_OBJ_FILE);

			return i;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof Attachment)
				return ((Attachment) element).getName();

			// Elements that are not attachments fall back to toString.
			return element.toString();
		}
	}
}
