/*
 * Direct-edit manager that parses the text typed into a content-proposal cell editor. It checks
 * the text while typing and turns it into a model edit on commit. On each feedback update it
 * parses the text, marks type names that do not resolve in an info tooltip and shows syntax errors
 * in an error tooltip. On commit it parses again, stores the result, puts it into the direct edit
 * request under LATEST_PARSE_RESULT and runs the edit part's command on the command stack, where
 * ParsingDirectEditPolicy picks the handler. Subclasses supply the parser through createParser,
 * which is called once; later parses reuse the same parser after resetting it with new text.
 */
package com.velmetia.editing.parse;

import com.velmetia.obf.contentassist.ContentProposalCellEditor;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.obf.decorations.ControlTooltip;
import com.velmetia.diagrams.editpolicies.DecoratedDirectEditManager;
import com.velmetia.diagrams.editpolicies.TextDirectEditManager;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.assist.ContentAssistException;
import com.velmetia.obf.assist.DescribedError;
import com.velmetia.obf.assist.ProposalSource;
import com.velmetia.obf.proposals.ElementTypeResolver;
import com.velmetia.diagram.ui.DiagramUtils;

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
 * A custom direct edit manager capable of parsing text.
 *
 */
public abstract class ParsingCellEditor
        extends DecoratedDirectEditManager {

    /**
     * Set while commit runs a command, so a nested commit call returns at once.
     */
    private boolean committing = false;

    /**
     * Latest committed parse result. getDirectEditRequest hands it over once and then clears it.
     */
    private ParseNode parseResult;

    /**
     * Created on first parse by createParser and then reused through reset.
     */
    private ProposalSource parser;

    public void setParseResult(ParseNode parseResult) {
        this.parseResult = parseResult;
    }

    public ParsingCellEditor(GraphicalEditPart source,
                             Class<? extends TextCellEditor> editorType,
                             CellEditorLocator locator) {
        super(source, editorType, locator);
    }

    /**
     * The adapter is created after the superclass sets up the cell editor, which must be a
     * ContentProposalCellEditor. Other methods also cast it to ProposalTextCellEditor.
     */
    protected void initCellEditor() {
        super.initCellEditor();
        ((ContentProposalCellEditor) getCellEditor()).createProposalAdapter();
    }

    /**
     * Returns the edit items for the given edit part.
     *
     * @param source the graphical edit part that hosts the location of the cell editor
     */
    public ScopeRequest[] createEditItems(GraphicalEditPart source) {
        return TextDirectEditManager.createEditItems(source);
    }

    /**
     * Shows the cell editor with the given text
     */

    public void showText(String value) {
        // After showing, the caret goes to the end of the text: for "int x" the selection is set
        // to position 5.
        super.show();
        if (getCellEditor() != null) {
            final Text control = (Text) getCellEditor().getControl();
            control.setText(value);
            control.setSelection(value.length());
        }
    }

    /**
     * pos is a selection range, so the text between pos.x and pos.y ends up selected.
     */
    public void showTextAt(String value, Point pos) {
        showText(value);

        if (getCellEditor() != null) {
            Text control = (Text) getCellEditor().getControl();
            control.setSelection(pos);
        }
    }

    /**
     * Re-parses the current text, updates the info tooltip about unresolved types and clears or
     * shows the error tooltip. Any exception goes to handleError.
     */
    public void updateHints() {

        final String value = ((Text) getCellEditor().getControl()).getText();

        // Empty text clears only the error marker; the info tooltip keeps its state.
        if (value == null || value.length() == 0) {
            hideError();
            return;
        }

        try {

            List<String> unresolved = new LinkedList<String>();
            // This local shadows the field, so hint updates never change the result kept for
            // commit.
            ParseNode parseResult = parseText(value).pollHandler(false);

            applyParseResult(parseResult);

            // Blank type names are skipped; only names that findType cannot resolve are collected.
            if (parseResult.getTypeName() != null
                    && parseResult.getTypeName().trim().length() > 0
                    && findType(parseResult) == null) {

                unresolved.add(parseResult.getTypeName());
            }

            // Only direct children are checked, not grandchildren.
            if (!parseResult.getChildren().isEmpty()) {
                for (ParseNode node : parseResult) {
                    if (node.getTypeName() != null
                            && node.getTypeName().trim().length() > 0
                            && findType(node) == null) {

                        unresolved.add(node.getTypeName());
                    }
                }
            }

            // The names are joined with ", " and the label switches on count. For example,
            // unresolved "Foo" and "Bar" give "Foo, Bar" with the plural label, and a single name
            // gets the singular label.
            if (!unresolved.isEmpty()) {
                StringBuffer unresolvedTypeNames = new StringBuffer();

                for (Iterator<String> names = unresolved.iterator(); names.hasNext();) {
                    unresolvedTypeNames.append(names.next());
                    if (names.hasNext()) {
                        unresolvedTypeNames.append(", "); //$NON-NLS-1$
                    }
                }
                // Without an info handle, neither the text nor the marker is shown.
                final ControlTooltip tip = getInfoHandle();
                if (tip != null) {
                    tip
                            .setTooltipText(String
                                    .format(
                                            EditorMessages.DecorationAwareDirectEditManager_3,
                                            (unresolved.size() > 1) ? EditorMessages.DirectEditTypeLabel_2
                                                    : EditorMessages.DirectEditTypeLabel_3,
                                            unresolvedTypeNames.toString()
                                    ));
                    showInfo();
                }
            } else {
                hideInfo();
            }
            // onParsed may throw to reject a parse result; that exception is caught below like a
            // syntax error.
            onParsed(parseResult);
            // general syntax can not be bad if we got here
            hideError();

        } catch (Throwable x) {
            // Throwable is caught, so errors from the parser or from onParsed never leave this
            // method.
            handleError(x);
        }
    }

    /**
     * Hook that allows tool validation after a successful parse.
     */
    protected void onParsed(ParseNode result)
            throws Exception {
        // noop
    }

    /**
     * Passes the parse results to the cell editor. This is just a callback method and does not
     * result in a generation of commands.
     *
     * @param node the parse results
     */
    protected void applyParseResult(ParseNode node) {
        ((ProposalTextCellEditor) getCellEditor()).onSelectionChanged(node);
    }

    /**
     * Shows the error marker and puts a description into the error tooltip, if one exists.
     */
    protected void handleError(Throwable x) {
        if (x instanceof DescribedError) {
            showError();
            String description = ((DescribedError) x).getDescription();

            // A DescribedError with no description gets a generic message pointing to the Hints
            // view.
            if (description != null && description.length() > 0) {
                ;
            } else {
                description = "Syntax Error, please check Hints View for instructions."; //$NON-NLS-1$
            }
            final ControlTooltip tip = getErrorHandle();
            if (tip != null) {
                tip.setTooltipText(description);
            }
        } else {
            showError();
            // A NullPointerException is logged here as well as being shown.
            if (x instanceof NullPointerException) {
                UmlLabLogger.getInstance().log(EditorMessages.CustomTextCellEditor_1, x, new Object[0]);
            }

            // Errors with no message from errorMessage are logged, and the tooltip then shows a
            // generic text with the full class name.
            String description = errorMessage(x, false);
            ControlTooltip tt = getErrorHandle();
            if (description == null) {
                UmlLabLogger.getInstance().log(EditorMessages.CustomEdit_UnexpectedException1, x,
                        new Object[0]
                );
                description = EditorMessages.CustomEdit_UnexpectedException1 + x.getClass()
                        .getName();
            }
            if (tt != null) {
                tt.setTooltipText(description);
            }
        }
    }

    /**
     * Override to format x.
     *
     * @param x the error
     *
     * @return a string describing the error
     */
    protected String errorMessage(Throwable x, boolean showStack) {
        // Only ContentAssistException supplies a description here; for anything else null makes
        // the callers use their fallback. showStack is not used in this version.
        if (x instanceof ContentAssistException) {
            return ((ContentAssistException) x).getDescription();
        }
        return null;
    }

    /**
     * Looks up the type named by the parse node, using the resolver of the proposal provider or
     * the shared registry.
     *
     * @param parseNode the result of parsing
     *
     * @return the type found; null, if no type can be found.
     */
    private Type findType(ParseNode parseNode) {
        Type retval = null;

        // Blank type names return null without a lookup.
        if (parseNode.getTypeName() != null && parseNode.getTypeName().trim().length() > 0) {
            ProposalTextCellEditor cellEditor = (ProposalTextCellEditor) getCellEditor();
            final ElementTypeResolver elementMapper = null;
            IContentProposalProvider proposalProvider = cellEditor.getProposalAdapter()
                    .getContentProposalProvider();
            // The resolver comes from the proposal provider when it is an ElementProposalProvider;
            // otherwise the shared registry is used.
            ElementTypeResolver reg =
                    (proposalProvider instanceof ElementProposalProvider) ? ((ElementProposalProvider) proposalProvider)
                            .getElementMapper() : DiagramUtils.getSharedRegistry();

            // resolveType receives the proposal adapter and the editor's no-items value along with
            // the name.
            retval = reg.resolveType(parseNode.getTypeName(), cellEditor.getProposalAdapter(),
                    cellEditor.getNoItems()
            );
        }

        return retval;
    }

    /**
     * Parses the text on default selection and applies it through the cell editor.
     */
    public void handleDefaultSelection(SelectionEvent event) {
        // Parses with errors shown and stores the result; a failed parse stores null, which clears
        // any earlier result.
        ParseNode node = parseEditorText(true);
        setParseResult(node);
        // On a parse failure the editor stays open with the error visible.
        if (node == null) {
            return;
        }

        ProposalTextCellEditor contentProposalCellEditor;
        try {
            contentProposalCellEditor = (ProposalTextCellEditor) getCellEditor();
            // Listeners are applied before the editor is deactivated and the proposal popup is
            // closed.
            contentProposalCellEditor.applyListeners();
            contentProposalCellEditor.deactivate();
            contentProposalCellEditor.getProposalAdapter().closeProposalPopup();
        } catch (ParseException pex) {
            final ControlTooltip tip = getErrorHandle();
            if (tip != null) {
                showError();
                tip.setTooltipText(pex.getMessage());
            }
        } catch (Exception ex) {
            final ControlTooltip tip = getErrorHandle();
            if (tip != null) {
                showError();
                String message = EditorMessages.CustomEdit_UnexpectedException1 + ex.getMessage();
                // Without an exception message, the tooltip shows only the class name.
                tip.setTooltipText(ex.getMessage() != null ? message : ex.getClass().getName());
            }
        }
    }

    /**
     * The first call builds the parser from the text; later calls reset the same parser with the
     * new text.
     */
    private ProposalSource parseText(String text) {
        if (parser == null) {
            parser = createParser(text);
        } else {
            parser.reset(text);
        }
        return parser;
    }

    /**
     * Called at most once per instance, with the first text that is parsed.
     */
    protected abstract ProposalSource createParser(String text);

    /**
     * Parses the trimmed editor text, runs onParsed and returns the result, or null on any
     * failure. With showErrors true, a failure sets and shows the error tooltip.
     */
    public ParseNode parseEditorText(boolean showErrors) {
        ParseNode parseResult = null;
        String errorMessage = null;

        ProposalTextCellEditor cellEditor = (ProposalTextCellEditor) getCellEditor();
        Text inputControl = (Text) cellEditor.getControl();

        try {
            // Focus handling is suspended while parsing and restored once the parse succeeds.
            cellEditor.setIgnoringFocus(true);

            parseResult = parseText(inputControl.getText().trim()).pollHandler(false);

            // reset the state before applying parse result
            cellEditor.setIgnoringFocus(false);

            onParsed(parseResult);
        } catch (Throwable t) {
            // errorMessage is asked with showStack true. If it gives nothing, the error is logged
            // and the message uses the simple class name.
            if ((errorMessage = errorMessage(t, true)) == null) {
                UmlLabLogger.getInstance().log(EditorMessages.CustomEdit_UnexpectedException1, t,
                        new Object[0]
                );
                errorMessage = EditorMessages.CustomEdit_UnexpectedException1 + t.getClass()
                        .getSimpleName();
            }
        }

        // With showErrors false, failures give only a null result and show nothing.
        if (showErrors && errorMessage != null) {
            final ControlTooltip tip = getErrorHandle();
            if (tip != null) {
                tip.setTooltipText(errorMessage);
                showError();
            }
        }

        // Null means the parse or onParsed failed.
        return parseResult;
    }

    /**
     * Attaches the pending parse result to the request under LATEST_PARSE_RESULT and clears the
     * field, so a result is handed on only once.
     */
    protected DirectEditRequest getDirectEditRequest() {
        DirectEditRequest answer = super.getDirectEditRequest();

        if (parseResult != null) {
            answer.getExtendedData().put(LATEST_PARSE_RESULT, parseResult);
            parseResult = null;
        }
        return answer;
    }

    /**
     * The type string must match the one ParsingDirectEditPolicy checks, or the policy returns no
     * command.
     */
    protected DirectEditRequest createDirectEditRequest() {
        // note: we're typing for our specific edit policy
        DirectEditRequest request = new DirectEditRequest();

        request.setType("CustomDirectEditPolicy");
        request.setCellEditor(getCellEditor());
        request.setDirectEditFeature(null); // nullify because no 'showCurrentEditValue'

        return request;
    }

    /**
     * Shows the content proposals and updates the hints.
     */
    public void showFeedback() {
        super.showFeedback();
        showContentProposal();
        this.updateHints();
    }

    /**
     * Parses the text and, if the editor is dirty, runs the edit part's command and closes the
     * editor.
     */
    protected void commit()
    {
        // Re-entry guard: a commit started while another is running does nothing.
        if (committing) {
            return;
        }

        // A failed parse leaves the editor open without running any command.
        ParseNode parseResult = parseEditorText(true);
        if (parseResult == null) {
            return;
        }
        setParseResult(parseResult);

        try {
            committing = true;

            // Unchanged text runs no command and leaves the feedback and editor as they are.
            if (isDirty()) {
                GraphicalEditPart cep = getEditPart();
                cep.getViewer().getEditDomain().getCommandStack().execute(
                        cep.getCommand(getDirectEditRequest()));

                eraseFeedback();
                bringDown();
            }
        } finally {
            committing = false;
        }
    }

    /**
     * Key shared with ParsingDirectEditPolicy for passing the parse result in the request's
     * extended data.
     */
    public static final String LATEST_PARSE_RESULT = "latest parse result";

}
