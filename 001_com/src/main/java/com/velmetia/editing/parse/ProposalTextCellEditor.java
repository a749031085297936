package com.velmetia.editing.parse;

import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.contentassist.ContentProposalCellEditor;
import com.velmetia.obf.contentassist.ProposalFactory;
import com.velmetia.obf.contentassist.TextTransformer;
import com.velmetia.obf.proposals.ElementProposal;
import com.velmetia.obf.edit.EditHandler;
import com.velmetia.obf.edit.StereotypeEditHandler;
import com.velmetia.obf.scope.ScopeRequest;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Direct cell editor with support for content assist.
 */
public abstract class ProposalTextCellEditor extends ContentProposalCellEditor {
	/**
	 * Reduces the text before the caret to the name fragment being typed. At most one leading
	 * visibility marker (+, -, # or ~) is dropped, then only what follows the last ':' is kept, or
	 * else what follows the last space. Example: "+count : In" with the caret at 11 gives "In".
	 */
	public static final class UnqualifiedNameExtractor extends TextTransformer {
		@Override
		public String transformText(String contents, int caretPosition) {
			// caretPosition must lie within 0..length of contents, or substring throws.
			contents = contents.substring(0, caretPosition);
			if (contents.startsWith("+")) { //$NON-NLS-1$
				contents = contents.substring("+".length());
				// The caret is shifted with the text so that it still marks the end of the
				// shortened string in the substring calls below.
				caretPosition = caretPosition - "+".length();
			} else if (contents.startsWith("-")) { //$NON-NLS-1$
				contents = contents.substring("-".length());
				caretPosition = caretPosition - "-".length();
			} else if (contents.startsWith("#")) { //$NON-NLS-1$
				contents = contents.substring("#".length());
				caretPosition = caretPosition - "#".length();
			} else if (contents.startsWith("~")) { //$NON-NLS-1$
				contents = contents.substring("~".length());
				caretPosition = caretPosition - "~".length();
			}
			final String sub;
			// A colon takes precedence over a space, so "a b:c" yields "c".
			if (contents.contains(":")) { //$NON-NLS-1$
				sub = contents.substring(contents.lastIndexOf(":") + 1, caretPosition);
			} else if (contents.contains(" ")) { //$NON-NLS-1$
				sub = contents.substring(contents.lastIndexOf(" ") + 1, caretPosition);
			} else {
				sub = contents;
			}
			return sub.trim();
		}
	}
	/**
	 * Returns the text before the cursor, trimmed, with one leading "<<" and one trailing ">>"
	 * removed. Null text is treated as empty and the cursor is clamped to 0..length. Example:
	 * "<<entity>>" with the cursor at 10 gives "entity".
	 */
	public static final class StereotypeStripper extends TextTransformer {
		@Override
		public String transformText(String text, int cursor) {
			if (text == null) {
				text = ""; //$NON-NLS-1$
			}
			if (cursor < 0) {
				cursor = 0;
			} else if (cursor > text.length()) {
				cursor = text.length();
			}
			text = text.substring(0, cursor);
			text = text.trim();
			if (text.startsWith("<<")) { //$NON-NLS-1$
				text = text.substring(2).trim();
			}
			if (text.endsWith(">>")) { //$NON-NLS-1$
				text = text.substring(0, text.length() - 2).trim();
			}
			return text != null ? text : text;
		}
	}
	/** Parsing cell editor associated with this editor */
	private final ParsingCellEditor handler;
	/**
	 * LinkedHashMap keeps registration order for iterateHandlers. Putting an existing key replaces
	 * the handler but keeps its original position.
	 */
	private final Map<ParseTarget, EditHandler> editHandlers;
	public Iterator<EditHandler> iterateHandlers() {
		return editHandlers.values().iterator();
	}
	/**
	 * While true, focusLost returns without committing or cancelling the edit.
	 */
	private boolean ignoringFocus = false;
	/** List of cell editor listeners. */
	private final ListenerList listeners;
	/**
	 * Construct a new parsing text cell editor for the given part, on the
	 * indicated handling cell editor.
	 * 
	 * @param part
	 *            the edit part that acts as a container for this cell editor
	 * @param handler
	 *            the handling cell editor, which parses any value entered
	 */
	public ProposalTextCellEditor(Composite composite, EditPart part, ParsingCellEditor handler) {
		super(composite, part, handler);
		if (handler == null) {
			throw new IllegalArgumentException(EditorMessages.CustomTextCellEditor_0);
		}
		this.handler = handler;
		this.editHandlers = new LinkedHashMap<ParseTarget, EditHandler>();
		listeners = new ListenerList();
	}
	/**
	 * {@inheritDoc}
	 * 
	 * @see org.eclipse.jface.viewers.TextCellEditor#handleDefaultSelection(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	protected void handleDefaultSelection(SelectionEvent event) {
		handler.handleDefaultSelection(event);
	}
	/**
	 * Apply changes made in this cell editor to the underlying model.
	 */
	public void applyListeners() {
		// Unlike fireApplyEditorValue, listeners are called directly here, so an exception from
		// one skips the rest and reaches the caller.
		Object[] array = listeners.getListeners();
		for (int i = 0; i < array.length; i++) {
			ICellEditorListener listener = (ICellEditorListener) array[i];
			listener.applyEditorValue();
		}
	}
	/**
	 * Default is no items. Subclasses may override this method to supply
	 * items.
	 */
	public ScopeRequest[] getNoItems() {
		return new ScopeRequest[] {};
	}
	/**
	 * this function will be called during a focus lost
	 */
	@Override
	protected void focusLost() {
		// The text is parsed before the ignoring-focus check, so parsing runs even when focus loss
		// is ignored.
		ParseNode node = handler.parseEditorText(false);
		if (isIgnoringFocus()) {
			return;
		}
		// Focus moving into an open proposal popup must not end the edit. Without a popup, an
		// unparsable text cancels the edit and a parsed one is committed.
		if (isActivated() && !getProposalAdapter().isProposalPopupOpen()) {
			if (node == null) {
				fireCancelEditor();
			} else {
				// The handler receives a null event on this path.
				handleDefaultSelection(null);
			}
		} else {
			super.focusLost();
			proposalAdapter.closeProposalPopup();
		}
	}
	@Override
	protected void keyReleaseOccured(KeyEvent e) {
		// With the popup open, Escape, ')' and '[' only close it and are not passed on to the
		// default key handling.
		if (e.character == '\u001b' && proposalAdapter.isProposalPopupOpen()) {// Escape
			proposalAdapter.closeProposalPopup();
			return;
		} else if (e.character == ')' && proposalAdapter.isProposalPopupOpen()) {
			proposalAdapter.closeProposalPopup();
			return;
		} else if (e.character == '[' && proposalAdapter.isProposalPopupOpen()) {
			proposalAdapter.closeProposalPopup();
			return;
		}
		super.keyReleaseOccured(e);
	}
	/**
	 * Creates the proposal factory for named elements.
	 */
	protected ProposalFactory createNamedElementProvider() {
		// The proposal replaces the identifier being typed before the caret and keeps the text
		// after the caret. Owned comment bodies, each followed by a newline, become the extra
		// info, or null if there are none.
		return new ProposalFactory(NamedElement.class) {
			@Override
			public ElementProposal createProposal(Element element, String prefix) {
				NamedElement item = (NamedElement) element;
				String comments = ""; //$NON-NLS-1$
				for (Iterator<?> it2 = item.getOwnedComments().iterator(); it2.hasNext();) {
					Comment comment = (Comment) it2.next();
					comments += comment.getBody() + "\n"; //$NON-NLS-1$
				}
				String name = item.getName();
				String description = item.getNearestPackage().getQualifiedName();
				if (description != null) {
					description = " - (" + description + ")"; //$NON-NLS-1$
				} else {
					description = ""; //$NON-NLS-1$
				}
				String contents = text.getText();
				String prefixString = null;
				int position = text.getCaretPosition();
				String prefixed = contents.substring(0, position);
				String typed = contents.substring(0, prefixed.lastIndexOf(":") + 1); //$NON-NLS-1$
				typed = prefixed;
				boolean isSpace = false;
				// isSpace is true if anything before the caret is not an identifier character.
				// Example: "x : Str" keeps "x : " as the prefix. Text made only of identifier
				// characters is replaced in full.
				for (int i = 0; i < typed.length(); i++) {
					char ch = typed.charAt(i);
					if (!Character.isJavaIdentifierPart(ch)) {
						isSpace = true;
						break;
					}
				}
				if (isSpace) {
					// strip the identifier being typed, keep the text before it
					char ch = typed.charAt(typed.length() - 1);
					// This loop always stops before typed becomes empty, because isSpace proved a
					// non-identifier character exists.
					while (Character.isJavaIdentifierPart(ch)) {
						typed = typed.substring(0, typed.length() - 1);
						ch = typed.charAt(typed.length() - 1);
					}
				} else {
					typed = ""; //$NON-NLS-1$
				}
				prefixString = typed;
				prefix = prefixString + name;
				NamedElement existing = proposalAdapter.getProposal(name);
				// The qualified name is inserted only when the bare name resolves to a different
				// element.
				if (existing != null && existing != element) {
					prefix = prefixString + item.getQualifiedName();
				}
				// The cursor goes right after the inserted name, before the untouched suffix.
				return new ElementProposal(element, prefix + contents.substring(position), prefix.length(), (comments.length() > 0) ? comments : null, name + description);
			}
		};
	}
	public void addStereotypeHandler() {
		// This replaces any handler registered earlier for STEREOTYPE.
		this.putHandler(ParseTarget.STEREOTYPE, new StereotypeEditHandler(this));
	}
	public void putHandler(ParseTarget key, EditHandler value) {
		this.editHandlers.put(key, value);
	}
	/**
	 * Fires an <code>applyEditorValue</code> message to all listeners. This
	 * method should be called when the user has changed the value of this cell
	 * editor in some way (for example, by typing at the keyboard or making a
	 * selection) and the listeners want to know about it.
	 * 
	 * @see ICellEditorListener#applyEditorValue()
	 */
	protected void fireApplyEditorValue() {
		Object[] array = listeners.getListeners();
		for (int i = 0; i < array.length; i++) {
			final ICellEditorListener l = (ICellEditorListener) array[i];
			// SafeRunnable reports a failing listener and still notifies the remaining ones.
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					l.applyEditorValue();
				}
			});
		}
	}
	/**
	 * Fires an <code>cancelEditor</code> message to all listeners. This method
	 * is called to cancel editing quietly.
	 * 
	 * @see ICellEditorListener#cancelEditor()
	 */
	protected void fireCancelEditor() {
		Object[] listeners = this.listeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			final ICellEditorListener l = (ICellEditorListener) listeners[i];
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					l.cancelEditor();
				}
			});
		}
	}
	/**
	 * Fires an <code>editorValueChanged</code> message to all listeners. This
	 * method is called when the value of this cell editor changes in some way
	 * (for example, by typing at the keyboard or making a selection).
	 * 
	 * @param oldValidState
	 *            if the previous editor state was valid
	 * @param newValidState
	 *            if the current editor state is valid
	 */
	protected void fireEditorValueChanged(boolean oldValidState, boolean newValidState) {
		Object[] listeners = this.listeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			final ICellEditorListener l = (ICellEditorListener) listeners[i];
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					l.editorValueChanged(oldValidState, newValidState);
				}
			});
		}
	}
	@Override
	public void addListener(ICellEditorListener listener) {
		listeners.add(listener);
	}
	@Override
	public void removeListener(ICellEditorListener listener) {
		listeners.remove(listener);
	}
	public boolean isIgnoringFocus() {
		return ignoringFocus;
	}
	public void setIgnoringFocus(boolean ignoringFocus) {
		this.ignoringFocus = ignoringFocus;
	}
	/**
	 * Notifies this editor that the associated cell editor has made a
	 * selection, so that any state synchronization can occur.
	 * 
	 * @param node
	 *            the current selection node, or {@code null} if it cannot be
	 *            identified
	 */
	public void onSelectionChanged(ParseNode node) {
		// pass
	}
}
