/*
 * Builds a wizard page that lists a bug report's attachments in a checkbox table. On it the user
 * can add local files, view an attachment's text, and choose between submitting the checked files
 * or none. The table's input is the report's own attachment collection, so files added with the
 * Add button go into that collection and the viewer is then refreshed. After the page is done,
 * callers read the outcome through getCheckedAttachments and isSubmitSelected, and wasShown tells
 * whether the page was ever made visible.
 */
package com.velmetia.bugreport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.DialogPage;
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

import com.velmetia.feedback.Attachment;
import com.velmetia.feedback.BugReport;
import com.velmetia.feedback.LocalFileAttachment;
import com.velmetia.obf.reporting.ErrorReporter;

public class AttachmentWizardPage extends WizardPage {
	private static final String ATTACHMENT_TITLE = "Attach files and further information";

	private Composite contentComposite;

	private class AttachmentContentProvider implements IStructuredContentProvider {

		public void dispose() { }

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}

		/**
		 * A Collection input is turned into the array of table rows; any other input yields null.
		 */
		public Object[] getElements(Object inputElement) {
			Object[] result = null;
			if (inputElement instanceof Collection) {
				return ((Collection<?>)inputElement).toArray();
			}
			return result;
		}

	}

	/**
	 * Each attachment is drawn as its name, then " - type" in counter style when a type is set,
	 * then " (location)" in qualifier style when a location is set. For example, name a.log, type
	 * File and location p/a.log give "a.log - File (p/a.log)".
	 */
	private class AttachmentLabelProvider extends StyledCellLabelProvider implements ILabelProvider {

		public void update(ViewerCell cell) {
			// Only a cell whose current text is the empty string is filled in; a cell that already
			// has text is left unchanged.
			if (!"".equals(cell.getText())) return;

			if (cell.getElement() instanceof Attachment) {
				Attachment attachment = (Attachment) cell.getElement();

				StyledString string = new StyledString();
				string.append(attachment.getName());
				if (attachment.getType() != null) {
					string.append(" - " + attachment.getType(), StyledString.COUNTER_STYLER);
				}
				String entryName = attachment.getLocation();
				if (entryName != null) {
					string.append(" (" + entryName + ")", StyledString.QUALIFIER_STYLER);
				}
				cell.setText(string.toString());
				cell.setStyleRanges(string.getStyleRanges());
				cell.setImage(getImage(attachment));
			}
		}

		/**
		 * Every element gets the workbench's shared file image, whatever its kind.
		 */
		public Image getImage(Object element) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE);
		}

		/**
		 * Attachments show their name here, and any other element shows its toString.
		 */
		public String getText(Object element) {
			if (element instanceof Attachment) {
				return ((Attachment)element).getName();
			}

			return element.toString();
		}

	}

	/**
	 * Set the first time the page becomes visible and never reset; read through wasShown.
	 */
	private boolean shown = false;

	private CheckboxTableViewer attachmentViewer;
	private Button submitSelectedButton;
	/**
	 * The attachment collection of this report is both the table's input and the target of
	 * addAttachment.
	 */
	private BugReport report;

	public AttachmentWizardPage(BugReport report) {
		// The title constant doubles as the page name; createControl sets it again as the visible
		// title.
		super(ATTACHMENT_TITLE);
		this.report = report;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		setTitle(ATTACHMENT_TITLE);

		// The request to approve files appears only if the report already has attachments when the
		// controls are built.
		if (!report.getAttachments().isEmpty())
		setMessage("UML Lab asks you to submit files for narrowing down the issue being reported. " +
				"Please approve the submission of these files below, otherwise the files won't be submitted.", DialogPage.INFORMATION);

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		contentComposite = new Composite(composite, SWT.NONE);
		// contentComposite spans both columns of the outer grid and grabs spare space, so the
		// table can grow with the dialog.
		GridDataFactory.fillDefaults().span(2, 1).grab(true, true).applyTo(contentComposite);
		contentComposite.setLayout(new GridLayout(2, false));

		Label label = new Label(contentComposite, SWT.WRAP);
		label.setText("These are the files that will be attached to this bug. " +
				"Roundtrip differences can be revealed by double-clicking a file. " +
				"Please review this list and deselect the files you don't want to submit. Note that all files will be transmitted and stored in an encrypted format and can only be accessed by Acme Software staff.");
		// The 600-pixel width hint makes the long label wrap instead of asking for its full
		// one-line width.
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).hint(600, SWT.DEFAULT).applyTo(label);

		attachmentViewer = CheckboxTableViewer.newCheckList(contentComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		GridDataFactory.fillDefaults().grab(true, true).span(2, 1).hint(600, SWT.DEFAULT).applyTo(attachmentViewer.getTable());
		// On a double-click, the first selected attachment is read as text line by line and shown
		// in a read-only scrollable text area inside an information dialog.
		attachmentViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				if (selection.getFirstElement() instanceof Attachment) {
					Attachment attachment = (Attachment) selection.getFirstElement();

					BufferedReader reader = null;
					try {
						// No charset is given, so the bytes are decoded with the platform's
						// default charset.
						reader = new BufferedReader(new InputStreamReader(attachment.getContents()));
						String line = null;

						final StringBuilder content = new StringBuilder();
						while ((line = reader.readLine()) != null) {
							// Each line gets a "\n" appended, so the text shown always uses "\n"
							// line endings.
							content.append(line + "\n");
						}

						Shell shell = event.getViewer().getControl().getShell();
						MessageDialog dialog = new MessageDialog(shell, "Attachment Details", null, "These are the information which belong to the attachment",
								MessageDialog.INFORMATION, new String[] { "Ok" }, 0) {

							@Override
							protected Control createCustomArea(Composite parent) {
								Text text = new Text(parent, SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
								text.setText(content.toString());
								GridDataFactory.fillDefaults().grab(true, true).hint(600, 400).applyTo(text);
								return text;
							}

						};

						dialog.open();
					} catch (Exception e) {
						// Any failure in reading or in building the dialog shows this error box
						// and logs FAIL_ATTACHMENT_READ. The finally block closes the reader in
						// every case and ignores close errors.
						MessageDialog.openError(event.getViewer().getControl().getShell(), "Error opening details", "An error occured while opening the attachment details. See error log for details.");
						ErrorReporter.getInstance().log(ReportingFailure.FAIL_ATTACHMENT_READ, e);
					} finally {
						if (reader != null) {
							try { reader.close(); } catch (IOException e) { }
						}
					}

				}

			}

		});

		attachmentViewer.setContentProvider(new AttachmentContentProvider());
		attachmentViewer.setLabelProvider(new AttachmentLabelProvider());
		// The report's live collection is the input, so later additions show up after a refresh
		// without resetting the input.
		attachmentViewer.setInput(this.report.getAttachments());

		// All rows start unchecked, so no file is marked for submission until the user checks one.
		attachmentViewer.setAllChecked(false);

		Button addButton = new Button(contentComposite, SWT.PUSH);
		addButton.setText("Add Attachment");
		addButton.addSelectionListener(new SelectionAdapter() {
			/*
			 * (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			public void widgetSelected(SelectionEvent e) {
				// The dialog allows picking several files at once.
				FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
				// The dialog opens in the folder of the first LocalFileAttachment, if there is one.
				for (Attachment a : report.getAttachments()) {
					if (a instanceof LocalFileAttachment) {
						fileDialog.setFilterPath(((LocalFileAttachment)a).getFile().getParent());
						break;
					}
				}

				// open returns null on cancel. getFileNames returns bare names relative to
				// getFilterPath, so each full path is rebuilt by joining the two; filter path /tmp
				// and name a.log give /tmp/a.log.
				if (fileDialog.open() != null) {
					String fileNames[] = fileDialog.getFileNames();
					if (fileNames.length > 0) {
						for (String s : fileNames) {
							File f = new Path(fileDialog.getFilterPath() + File.separatorChar + s).toFile();
							// Each picked file is added with the type "File" and is checked at
							// once by addAttachment.
							addAttachment(new LocalFileAttachment(f, "File"));
						}
					}
				}
			}
		});
		GridDataFactory.fillDefaults().align(SWT.BEGINNING, SWT.BEGINNING).grab(true, false).applyTo(addButton);

		Group submissionGroup = new Group(contentComposite, SWT.NONE);
		submissionGroup.setLayout(new RowLayout(SWT.HORIZONTAL));

		// Both radio buttons share one group, so selecting one clears the other; "Don't submit" is
		// the default.
		Button submitDontSubmitRadio = new Button(submissionGroup, SWT.RADIO);
		submitDontSubmitRadio.setText("Don't submit any files");

		submitSelectedButton = new Button(submissionGroup, SWT.RADIO);
		submitSelectedButton.setText("Submit selected files");

		submitDontSubmitRadio.setSelection(true);

		GridDataFactory.fillDefaults().align(SWT.END, SWT.BEGINNING).applyTo(submissionGroup);

		// The outer composite becomes the page's control.
		setControl(composite);

		submitSelectedButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Switching to "Submit selected" while no row is checked checks every row. If some
				// rows are already checked, they are kept as they are.
				if (attachmentViewer.getCheckedElements().length == 0) {
					attachmentViewer.setAllChecked(true);
				}
			}
		});
	}

	/**
	 * The attachment is added only if the collection has no equal element, judged by contains,
	 * which uses equals. A duplicate is silently ignored. A new attachment is shown after the
	 * refresh and then checked.
	 */
	protected void addAttachment(LocalFileAttachment attachment) {
		Collection<Attachment> attachments = this.report.getAttachments();
		if (!attachments.contains(attachment)) {
			attachments.add(attachment);
			getAttachmentViewer().refresh();
			getAttachmentViewer().setChecked(attachment, true);
		}
	}

	/**
	 * Collects the checked rows that are Attachments, in the order the viewer returns them; the
	 * list is empty if none are checked. createControl must have run first, since attachmentViewer
	 * is set there.
	 */
	public List<Attachment> getCheckedAttachments() {
		List<Attachment> result = new ArrayList<Attachment>();

		for (Object o : attachmentViewer.getCheckedElements()) {
			if (o instanceof Attachment) {
				result.add((Attachment)o);
			}
		}

		return result;
	}

	/**
	 * Shows whether the user chose to submit the selected files or not
	 * @return true if the selected files should be submitted
	 */
	public boolean isSubmitSelected() {
		// Returns false before the button exists or after it has been disposed; otherwise returns
		// the radio button's selection.
		if (submitSelectedButton != null && !submitSelectedButton.isDisposed()) {
			return submitSelectedButton.getSelection();
		}

		return false;
	}

	/**
	 * @return the attachmentViewer
	 */
	public CheckboxTableViewer getAttachmentViewer() {
		return attachmentViewer;
	}

	public void setVisible(boolean visible) {
		// Any call with visible true records the page as shown, before the superclass changes
		// visibility.
		if (visible) shown = true;
		super.setVisible(visible);
	}

	public boolean wasShown() {
		return shown;
	}
}
