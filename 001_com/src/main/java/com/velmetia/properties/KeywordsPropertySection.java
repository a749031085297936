/*
 * Edits the keywords of the selected UML elements through one text field. doRefresh shows the
 * keywords that every selected element has, joined with ", ". On commit, createCommand delegates
 * to buildCommand, which keeps each element's unshared keywords in front of the typed text and
 * bundles a set-keywords command with an editor revalidation.
 */
package com.velmetia.properties;

import com.velmetia.commands.RevalidateEditors;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.umllab.operation.SetKeywordsCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.Element;

public class KeywordsPropertySection extends TextPropertySection<Element> {

	public KeywordsPropertySection() {
		super(EditorMessages.KeywordsPropertySection_0);
	}

	protected UmlCommandArguments buildCommand(Element element) {

		// A command is built only when the text differs from the shown shared keywords. The
		// element's keywords that are not shared are kept and the raw text is added after them,
		// then the editors are revalidated. Null means nothing to do.
		if (!keywordsText().equals(text.getText())) {
			String kept = joinKeywords(unsharedKeywords(element));
			String value = text.getText();
			// Example: kept "a, b" with text "x" gives "a, b, x", and blank text gives "a, b";
			// with nothing kept, the raw text is used as typed.
			if (kept.length() > 0)
				value = value.trim().length() == 0 ? kept : kept + ", " + value;
			return new CompositeOperation.Data("Set " + sectionTitle,
					new UmlCommandArguments[] { new SetKeywordsCommand.Arguments(element, value), new RevalidateEditors.Parameters(null) });
		} else
			return null;

	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, Element.class, Element.class);
	}

	@Override
	public void doRefresh() {

		if (!text.isDisposed())
			text.setText(keywordsText());

	}

	private String keywordsText() {
		List<String> common = null;

		for (Element element : elements) {
			if (common == null) {
				// The first element's keywords seed a copy that later elements narrow by
				// retainAll; with no elements, common stays null and the text is "".
				common = new ArrayList(element.getKeywords());
			} else {
				common.retainAll(element.getKeywords());
			}
		}
		return joinKeywords(common);

	}

	private List<String> unsharedKeywords(Element element) {
		List<String> kept = new ArrayList<String>();
		for (String keyword : element.getKeywords()) {
			for (Element other : elements) {
				// A keyword is kept as soon as one selected element lacks it. With elements {x, y}
				// and {x}, only y is kept for the first element; a single selection keeps nothing.
				if (!other.getKeywords().contains(keyword)) {
					kept.add(keyword);
					break;
				}
			}
		}
		return kept;
	}

	private String joinKeywords(List<String> keywords) {
		if (keywords == null)
			return "";
		StringBuffer buf = new StringBuffer();

		for (String keyword : keywords) {
			if (buf.length() > 0)
				buf.append(", ");
			buf.append(keyword);
		}

		return buf.toString();
	}

	@Override
	protected UmlCommandArguments createCommand(Element element) {
		return buildCommand(element);
	}
}
