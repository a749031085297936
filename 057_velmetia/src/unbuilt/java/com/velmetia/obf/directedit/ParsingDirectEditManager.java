package com.velmetia.obf.directedit;

import com.velmetia.obf.celleditors.CustomCellEditor;
import com.velmetia.obf.celleditors.TypeResolverProvider;
import com.velmetia.diagrams.editpolicies.DecoratedDirectEditManager;
import com.velmetia.diagram.editpolicies.TextDirectEditManager;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.parsing.ParseError;
import com.velmetia.obf.parsing.Parser;
import com.velmetia.obf.parsing.SyntaxError;
import com.velmetia.obf.proposals.TypeResolver;
import com.velmetia.obf.arrows.ControlTooltip;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.validation.ValidationRule;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.eclipse.uml2.uml.Type;

/**
 * Direct edit manager that re-parses the editor text on every feedback update and marks unknown
 * types as hints. It passes the latest parse result to the edit policy through the request's
 * extended data.
 */
public abstract class ParsingDirectEditManager extends DecoratedDirectEditManager {

	/**
	 * ParsingDirectEditPolicy reads the parse result from the request under this same key.
	 */
	public static final String LATEST_PARSE_RESULT_KEY = "latest parse result";

	/**
	 * Set before a command is requested. getDirectEditRequest consumes it once and then clears it.
	 */
	private ParsedElement latestParseResult;

	/**
	 * Created on the first parse and reset with the new text afterwards, so one parser serves the
	 * whole manager.
	 */
	private Parser parser;

	/**
	 * Makes commit return at once if it is entered again while its command is running.
	 */
	private boolean committing = false;

	public void setParseResult(ParsedElement parse) {
		latestParseResult = parse;
	}

	/**
	 * Constructor.
	 * 
	 * @param source
	 *             {@link GraphicalEditPart}.
	 * @param editorType
	 *             {@link Class} of the {@link TextCellEditor}.
	 * @param locator
	 *             {@link CellEditorLocator}.
	 */
	public ParsingDirectEditManager(GraphicalEditPart source,
		Class<? extends TextCellEditor> editorType, CellEditorLocator locator) {
		super(source, editorType, locator);
	}

	@Override
	protected void initCellEditor() {
		// Base initialisation runs first; the cast that follows requires a CustomCellEditor.
		super.initCellEditor();
		((CustomCellEditor) getCellEditor()).configure();
	}

	public ValidationRule[] getTargetItems(GraphicalEditPart host) {
		ValidationRule[] validators = TextDirectEditManager
			.createValidationRules(host);
		return validators;
	}

	/**
	 * Optionally called after showing the direct edit field. Injects the
	 * current typed text.
	 * 
	 * @param typedText
	 *             text to insert into the editor. CAN NOT BE NULL
	 */
	public void showWithText(String typedText) {
		super.show();
		if (getCellEditor() != null) {
			// typedText must not be null, because its length is read right after it is set.
			Text source = (Text) getCellEditor().getControl();
			source.setText(typedText);

			// put the cursor at the end
			source.setSelection(typedText.length());
		}
	}

	/**
	 * Optionally called after showing the direct edit field. Injects the
	 * current typed text.
	 * 
	 * @param typedText
	 *             text to insert into the editor. CAN NOT BE NULL
	 */
	public void showAt(String typedText, Point location) {
		showWithText(typedText);
		if (getCellEditor() != null) {
			Text source = (Text) getCellEditor().getControl();
			// A Point selection is start and end; it replaces the caret position set by
			// showWithText.
			source.setSelection(location);
		}
	}

	/**
	 * Parses the current text and shows hints for unknown types or errors.
	 */
	public void validateAndShowHints() {
		// The cell editor must already exist; its Text control is read directly.
		String textContent = ((Text) getCellEditor().getControl()).getText();

		// we have to remove the hints when there is no text, otherwise there
		// would be hints displayed until an action happens.
		if (textContent == null || (textContent.length() == 0)) {
			finishValidation();
			return; // there can't be any parsing errors
		}
		try {
			// The parse result goes to the cell editor before any types are checked.
			ParsedElement parsed = parse(textContent).toElement(false);
			applyParse(parsed);
			// validate types to be known
			List<String> nonexistentTypes = new LinkedList<>();
			Type type = null;
			// Blank or whitespace-only type names are not looked up.
			if (parsed.getTypeName() != null && parsed.getTypeName().trim().length() > 0) {
				if (findTypeFor(parsed) == null) {
					nonexistentTypes.add(parsed.getTypeName());
				}
			}
			// Only direct children are checked; their own children are not.
			if (!parsed.copyChildren().isEmpty()) {
				for (ParsedElement child : parsed) {
					if (child.getTypeName() != null && child.getTypeName().trim().length() > 0) {
						type = findTypeFor(child);
						if (type == null) {
							nonexistentTypes.add(child.getTypeName());
						}
					}
				}
			}

			// Names are joined with ", ", for example "Foo, Bar". The plural label is used when
			// more than one name is listed, and a name missing twice appears twice.
			if (!nonexistentTypes.isEmpty()) {
				StringBuffer nonexistentTypeString = new StringBuffer();
				Iterator<String> t = nonexistentTypes.iterator();
				while (t.hasNext()) {
					nonexistentTypeString.append(t.next());
					if (t.hasNext()) {
						nonexistentTypeString.append(", ");
					}
				}
				ControlTooltip hintToolTip = getHintTooltip();

				// Without a hint tooltip, the list is built but nothing is shown.
				if (hintToolTip != null) {
					hintToolTip.setToolTipText(String.format(EditorMessages.DecorationAwareDirectEditManager_3,
						nonexistentTypes.size() > 1 ? EditorMessages.DirectEditTypeLabel_2 : EditorMessages.DirectEditTypeLabel_3,
						nonexistentTypeString.toString()));
					showHints();
				}

			} else {
				clearHints();
			}

			// Runs only after a successful parse. Its exceptions reach handleError the same way
			// parse errors do.
			onParsed(parsed);

			finishValidation();
		} catch (Throwable t) {
			// Catching Throwable sends every failure to the error tooltip, so none leaves this UI
			// call.
			handleError(t);
		}
	}

	/**
	 * Optional hook which will be called when some modeled syntax was
	 * successfully parsed.
	 * 
	 * @param parse
	 *             the parsed syntax object.
	 * @throws Exception
	 */
	protected void onParsed(ParsedElement parse) throws Exception {

	}

	protected void applyParse(ParsedElement parsed) {
		((ParsingCellEditor) getCellEditor()).applyParse(parsed);
	}

	/**
	 * A SyntaxError shows its own hint, or a default text, and returns early. Other failures are
	 * logged when they carry no hint.
	 */
	protected void handleError(Throwable t) {
		String message = null;
		// when a SyntaxError occurs, we just show the Hint of it in the Error
		// Tooltip.
		if (t instanceof SyntaxError) {
			// hide all hints, else there is hints and tooltips displayed which
			// are no longer relevant.
			hideHints();

			// set the message to be displayed, if there is one.
			message = ((SyntaxError) t).getHint();

			// if the message is null, displays an default error message.
			if (message == null || message.length() <= 0) {
				message = "Syntax Error, please check Hints View for instructions.";
			}

			ControlTooltip errorToolTip = getErrorTooltip();
			if (errorToolTip != null) {
				errorToolTip.setToolTipText(message);
			}
			return;
		}

		// hide all hints, else there is hints and tooltips displayed which are
		// no longer relevant.
		hideHints();

		// A NullPointerException is logged as well as reported in the tooltip.
		if (t instanceof NullPointerException) {
			UmlLabLogger.getInstance().log(EditorMessages.CustomTextCellEditor_1, t);
		}

		message = getErrorMessage(t, false);

		ControlTooltip errorToolTip = getErrorTooltip();

		// A missing hint marks the error as unexpected. It is logged and shown as the label
		// followed by the class name, for example java.lang.IllegalStateException.
		if (message == null) {
			UmlLabLogger.getInstance().log(
				EditorMessages.CustomEdit_UnexpectedException1, t);
			message = EditorMessages.CustomEdit_UnexpectedException1
				+ t.getClass().getName();
		}

		if (errorToolTip != null) {

			errorToolTip.setToolTipText(message);
		}
	}

	/**
	 * Only a ParseError yields a hint; this implementation does not read displayHint.
	 */
	protected String getErrorMessage(Throwable t, boolean displayHint) {
		String message = null;
		if (t instanceof ParseError) {
			message = ((ParseError) t).getHint();
		}
		return message;
	}

	/**
	 * Returns null for a blank type name or when the resolver finds nothing.
	 */
	private Type findTypeFor(ParsedElement parsed) {
		Type type;
		type = null;
		if (parsed.getTypeName() != null
			&& parsed.getTypeName().trim().length() > 0) {
			ParsingCellEditor cellEditor = (ParsingCellEditor) getCellEditor();

			IContentProposalProvider provider = cellEditor
				.getProposalAdapter().getContentProposalProvider();
			TypeResolver typeResolver = null;
			// A resolver supplied by the proposal provider takes precedence over the one from
			// DiagramUtils.
			if (provider instanceof TypeResolverProvider) {
				typeResolver = ((TypeResolverProvider) provider)
					.getTypeResolver();
			} else {
				typeResolver = DiagramUtils.getTypeResolver();
			}
			type = typeResolver.findType(
				parsed.getTypeName(), cellEditor
				.getProposalAdapter(), cellEditor
				.getContextItems());
		}
		return type;
	}

	/**
	 * Handles default selection in the text field. The result is stored even when it is null,
	 * which clears any older result.
	 */
	public void handleDefaultSelection(SelectionEvent se) {
		// parse the input and set it to this edit manager
		ParsedElement parsed = parseEditorText(true);
		setParseResult(parsed);
		if (parsed == null) {
			return;
		}
		try {
			// The value is committed, the editor deactivated and the pending proposal applied, in
			// that order. A ParseFailureException shows its own message; other exceptions show the
			// label plus their message or class name.
			ParsingCellEditor cellEditor = (ParsingCellEditor) getCellEditor();
			cellEditor.commitValue();
			cellEditor.deactivate();
			cellEditor.getProposalAdapter().applyProposal();
		} catch (ParseFailureException ex) {
			ControlTooltip errorToolTip = getErrorTooltip();
			if (errorToolTip != null) {
				hideHints();
				errorToolTip.setToolTipText(ex.getMessage());
			}
		} catch (Exception e) {
			ControlTooltip errorToolTip = getErrorTooltip();
			if (errorToolTip != null) {
				hideHints();
				String msg = EditorMessages.CustomEdit_UnexpectedException1
					+ (e.getMessage() != null ? e.getMessage() : e.getClass().getName());
				errorToolTip.setToolTipText(msg);
			}
		}
	}

	/**
	 * Lazily creates the parser with the first text and resets it for every later text.
	 */
	private Parser parse(String textContent) {
		if (parser == null) {
			parser = createParser(textContent);
		} else {
			parser.reset(textContent);
		}
		return parser;
	}

	protected abstract Parser createParser(String input);

	/**
	 * Parses the text of the cell editor.
	 * 
	 * @param showError
	 *             if true an error tooltip will be displayed
	 * @return the parse result or <code>null</code> if the text could not be
	 *         parsed.
	 */
	public ParsedElement parseEditorText(boolean showError) {
		ParsedElement element = null;
		String errorMessage = null;
		// Requires a ParsingCellEditor whose control is a Text.
		ParsingCellEditor cellEditor = (ParsingCellEditor) getCellEditor();
		Text source = (Text) cellEditor.getControl();

		try {
			cellEditor.setParsing(true);
			// The text is trimmed here, whereas validateAndShowHints parses it untrimmed.
			String textContent = source.getText().trim();

			element = parse(textContent).toElement(false);
			cellEditor.setParsing(false);
			onParsed(element);
		} catch (Throwable e) {
			// Any failure, including one thrown by onParsed, yields null so that callers stop.
			element = null;
			errorMessage = getErrorMessage(e, true);

			if (errorMessage == null) {
				UmlLabLogger.getInstance().log(
					EditorMessages.CustomEdit_UnexpectedException1,
					e);
				errorMessage = EditorMessages.CustomEdit_UnexpectedException1
					+ e.getClass().getSimpleName();
			}
		}
		// Without showError the message is worked out but not displayed.
		if (showError && errorMessage != null) {
			ControlTooltip errorToolTip = getErrorTooltip();
			if (errorToolTip != null) {
				errorToolTip.setToolTipText(errorMessage);
				hideHints();
			}
		}
		return element;
	}

	@Override
	protected DirectEditRequest getDirectEditRequest() {
		DirectEditRequest request = super.getDirectEditRequest();
		// The result is attached once and then cleared, so a later request does not carry a stale
		// result.
		if (latestParseResult != null) {
			request.getExtendedData().put(LATEST_PARSE_RESULT_KEY, latestParseResult);
			latestParseResult = null;
		}
		return request;
	}

	@Override
	protected DirectEditRequest createDirectEditRequest() {
		DirectEditRequest req = new DirectEditRequest();
		// ParsingDirectEditPolicy matches on this type string, so the two must agree.
		req.setType("CustomDirectEditPolicy");
		req.setCellEditor(getCellEditor());
		req.setDirectEditFeature(null);
		return req;
	}

	@Override
	public void showFeedback() {
		// Every feedback update clears the old hints and revalidates the current text.
		super.showFeedback();
		resetHints();
		validateAndShowHints();
	}

	@Override
	protected void commit() {
		if (committing) {
			return;
		}
		// A failed parse stops the commit and leaves the editor open with the error shown.
		ParsedElement parsed = parseEditorText(true);
		if (parsed == null) {
			return;
		}
		setParseResult(parsed);
		try {
			committing = true;
			// A command runs only when the text has changed; otherwise the editor stays up.
			if (isDirty()) {
				getEditPart().getViewer().getEditDomain()
					.getCommandStack().execute(
						getEditPart().getCommand(
							getDirectEditRequest()));
				eraseFeedback();
				bringDown();
			}
		} finally {
			// Reset in finally, so a command that throws does not block later commits.
			committing = false;
		}
	}
}
