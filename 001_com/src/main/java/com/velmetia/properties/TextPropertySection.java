/*
 * Provides a labelled text field for editing one value across all selected elements.
 * createControls lays out a title label and the field, and attaches a handler to the field's focus
 * and key events. When the input changes, the handler asks the subclass's createCommand for each
 * element and runs either that single command or a composite of them. refresh is final: it
 * silences the handler while the subclass's doRefresh writes model values into the field.
 */
package com.velmetia.properties;

import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract class TextPropertySection<T> extends ElementPropertySection<T> {

	/**
	 * Built during field initialization through the overridable createHandler, so an override runs
	 * before subclass fields are set and must not rely on them.
	 */
	private final InputChangeListener handler = createHandler();

	protected TabbedPropertySheetPage sheetPage;
	protected String sectionTitle;
	protected CLabel titleLabel;
	protected Text text;
	/**
	 * SWT style of the text field; the one-argument constructor passes SWT.SINGLE.
	 */
	private int style = 0;

	protected class TextEditHandler extends InputChangeListener {

		/**
		 * Any style with the SWT.MULTI bit counts as multi-line here.
		 */
		@Override
		public void handleInputChanged() {
			// In multi-line mode Enter inserts a line break instead of committing.
			if (((TextPropertySection.this.style & SWT.MULTI) != 0)
					&& (getLastEvent() instanceof KeyEvent)
					&& (((KeyEvent) getLastEvent()).character == '\r')) {
				return;
			}

			// With one element, its command is passed through as is, possibly null. With several
			// elements, null commands are dropped and the rest go into one composite, which is
			// built even if every element returned null.
			UmlCommandArguments command = null;

			if (!elements.isEmpty()) {
				if (elements.size() == 1) {
					command = createCommand(elements.get(0));
				}

				else {
					List<UmlCommandArguments> commands = new ArrayList<UmlCommandArguments>();

					for (T next : elements) {
						UmlCommandArguments cmd = createCommand(next);

						if (cmd != null) {
							commands.add(cmd);
						}
					}

					command = new CompositeOperation.Data("Set " + sectionTitle, commands);
				}
			}
			executeCommandFor(command);
		}

		@Override
		public void onCancelKey() {
			// Cancelling discards the typed text by reloading the model values into the field.
			TextPropertySection.this.refresh();
		}
	}

	protected abstract UmlCommandArguments createCommand(T element);

	protected abstract void doRefresh();

	protected TextPropertySection(String title) {
		this(title, SWT.SINGLE);
	}

	protected TextPropertySection(String title, int style) {
		super();

		sectionTitle = title;
		this.style = style;
	}

	protected InputChangeListener createHandler() {
		return new TextEditHandler();
	}

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {

		super.createControls(parent, tabbedPropertySheetPage);

		sheetPage = tabbedPropertySheetPage;

		Composite composite = getWidgetFactory().createFlatFormComposite(
				parent);
		FormData data;

		titleLabel = getWidgetFactory().createCLabel(composite, sectionTitle + ":");
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		titleLabel.setLayoutData(data);

		text = getWidgetFactory().createText(composite, "", style);

		data = new FormData();
		// The text starts 85 pixels from the left edge, leaving room for the title label, and
		// stretches to the right edge.
		data.left = new FormAttachment(0, 85);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 2);
		data.bottom = new FormAttachment(100, 0);
		text.setLayoutData(data);
		((FormData) titleLabel.getLayoutData()).top = new FormAttachment(text, 0, SWT.CENTER);
		text.addFocusListener(handler);
		text.addKeyListener(handler);
	}

	@Override
	public final void refresh() {
		// Without deactivating the handler, setting the text here could be taken as user input and
		// commit a command.
		handler.deactivate();
		doRefresh();
		refreshLabels();
		handler.activate();
	}
}
