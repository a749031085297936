/*
 * Shows one project item's parse results as a filterable tree with two linked HTML panes: a detail
 * pane holding the source text and a summary pane holding the template layout. The constructor
 * builds the popup menu, collects the result nodes and fills the type combo box. init then creates
 * the tree model through the subclass and wires up the menu actions, filters and listeners, and it
 * must run before the tree is used. Selecting a result renders both panes, and clicking a numbered
 * link in one pane redraws the other with that hash highlighted. Carets recorded from mouse
 * movement keep each pane's position across redraws, and choosing a template in the combo box
 * opens it in a new tab.
 */
package com.velmetia.obf.display;

import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.compartment.NodeIndex;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.obf.action.CompareResultsAction;
import com.velmetia.obf.action.FilterElementAction;
import com.velmetia.obf.action.FilterTemplateNodeAction;
import com.velmetia.obf.action.ResultGraphAction;
import com.velmetia.obf.action.RetryParsingAction;
import com.velmetia.obf.action.SortResultsAction;
import com.velmetia.tree.sorting.SortByCountComparator;
import com.velmetia.tree.sorting.SortByIndexComparator;
import com.velmetia.tree.sorting.SortByLengthComparator;
import com.velmetia.tree.sorting.SortByStartComparator;
import com.velmetia.presenter.FilterMode;
import com.velmetia.presenter.RuleTreeModel;
import com.velmetia.presenter.TreeModel2;
import com.velmetia.obf.render.HtmlParseTreeVisitor;
import com.velmetia.obf.render.ResultGraph;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.TreePath;

public abstract class ResultTreeView extends TabView {

    private List<ResultNode> resultNodes;
    private final JPopupMenu popupMenu;
    protected final ResultsPane resultsPane;
    private final ProjectItem projectItem;
    /**
     * The path that the filter listeners select again after the tree is rebuilt; it is set from
     * outside through setSelectedPath.
     */
    private TreePath selectedPath;
    /**
     * Caret offsets that are applied again after each render, clamped to the new document's
     * length.
     */
    private int detailCaret;
    private int summaryCaret;
    private ResultNode selectedNode;
    /**
     * The last numeric hash read from a summary link event.
     */
    private int hoveredHash;
    /**
     * Costs per text node from the most recent summary render that had a layout; updateCosts reads
     * it.
     */
    private Map<TextNode, List<Integer>> depthMap;
    private RuleTreeModel treeModel;

    private boolean nonEmptyOnly = false;

    private FilterMode filterMode = FilterMode.ALL;
    private Object[] userData;

    public ResultTreeView(final ResultViewer owner,
                          final ResultsPane resultsPane, final ProjectItem projectItem) {
        super(owner);
        this.resultsPane = resultsPane;
        this.projectItem = projectItem;

        // build the pop up menu
        popupMenu = new JPopupMenu();
        popupMenu.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuCanceled(PopupMenuEvent e) {}

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

            // Just before the menu shows, each item's enabled state is copied from its Action's
            // isEnabled. Separators are not JMenuItem and are skipped.
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                MenuElement[] elements = popupMenu.getSubElements();

                for (MenuElement menuElement : elements) {
                    if (menuElement instanceof JMenuItem) {
                        JMenuItem menuItem = (JMenuItem) menuElement;

                        if (menuItem.getAction().isEnabled()) {
                            menuItem.setEnabled(true);
                        } else {
                            menuItem.setEnabled(false);
                        }
                    }
                }
            }
        });

        resultNodes = new ArrayList<ResultNode>();
        // Holds the item's nodes in iteration order; getResultList filters this list.
        projectItem.nodeIterator().forEachRemaining(resultNodes::add);

        // Without a results pane, no combo entries are added.
        if (resultsPane != null) {
            // This is a plain String entry, so the combo listener ignores it. Only template
            // entries open a new tab.
            resultsPane.getTypeComboBox().addItem("Templates");

            List<Template> choiceSets = owner.collectNodes(projectItem);

            // Sorted by name so the templates follow "Templates" in alphabetical order.
            Collections.sort(choiceSets, new Comparator<Template>() {

                public int compare(Template o1, Template o2) {

                    return o1.getName().compareTo(o2.getName());
                }
            });

            for (Template choiceSet : choiceSets) {
                resultsPane.getTypeComboBox().addItem(choiceSet);
            }
        }
    }

    /**
     * registerListeners reads treeModel for the sort actions and hands it to the tree, so the
     * model has to be created first.
     */
    protected void init() {
        treeModel = createTreeModel();
        registerListeners();
    }

    protected abstract RuleTreeModel createTreeModel();

    public int getHoveredHash() {

        return hoveredHash;
    }

    public void setSelectedPath(TreePath p) {
        this.selectedPath = p;
    }

    /**
     * Both panes are redrawn with -1 as the highlight hash, the detail pane first.
     */
    public void setSelectedNode(ResultNode node) {

        if (node == null) {
            throw new IllegalArgumentException("ResultNode may not be null,");
        }

        selectedNode = node;
        // the template rule the node was parsed with
        setNode(selectedNode.getQueueElement().getTemplate());
        renderDetail(-1);
        renderSummaryFor(-1);
    }

    /**
     * Builds the detail page from the source text in three parts: the text before the match, the
     * match itself as one link per element, and the text after it. The parts are joined by "|"
     * separators. An element whose symbol hash equals highlightedHash gets the "selected" style,
     * and its symbol's costs are shown.
     */
    public void renderDetail(int highlightedHash) {

        if (selectedNode == null) {
            return;
        }

        String fullText = projectItem.getSource().getContent();
        int hashHit = -1;

        // the elements of the node's compartment
        List<Element2> codegenElements = new ArrayList<Element2>();
        // A node without a compartment has no elements, which sends it to the fallback branch
        // below.
        if (selectedNode.getCompartment() != null) {
            codegenElements = new NodeIndex(selectedNode).getElements();
        }
        StringBuilder centralText = new StringBuilder();

        for (Element2 element : codegenElements) {
            String style = "visited";
            TreeNode node = element.getSymbol();

            if (node == null) {
                // Every element must have a symbol, because the symbol's hash becomes the link
                // target; a missing one stops rendering.
                throw new RuntimeException();
            }

            // If several elements match, hashHit keeps the position of the last one.
            if (highlightedHash == node.hashCode()) {
                style = "selected";
                hashHit = element.getPosition();
                updateCosts(node);
            }

            // Literal text is cut from the source over [position, position + length2), so
            // positions are offsets into fullText; for example, position 10 and length 4 give
            // characters 10 to 13. Terminal elements carry their own text, and any other kind of
            // element adds nothing.
            if (element instanceof LiteralElement) {
                int begin = element.getPosition();
                int end = begin + element.length2();
                String sub = fullText.substring(begin, end);

                appendElement(element, sub, style, centralText);
            } else if (element instanceof TerminalElement) {
                String sub = ((TerminalElement) element).getText();

                appendElement(element, sub, style, centralText);
            }
        }

        String before = "";
        String after = "";

        // With at least one element producing text, before runs up to the first element's position
        // and after starts at the end of the last element.
        if ((centralText.length() > 0) && (codegenElements.size() > 0)) {

            Element2 firstNode = codegenElements.get(0);
            Element2 lastNode =
                codegenElements.get(codegenElements.size() - 1);

            before = fullText.substring(0, firstNode.getPosition());
            before = ResultViewer.escapeHtml(before);

            // A negative length counts as 0, so position 20 with length -1 gives an end of 20.
            int length = lastNode.length2() > 0 ? lastNode.length2()
                    : 0;
            int endPos = lastNode.getPosition() + length;

            if (endPos < 0) {
                endPos = 0;
            }

            int docEnd = fullText.length();

            // If the last element reaches the end of the source, after stays empty.
            if (endPos < docEnd) {
                after = fullText.substring(endPos);
                after = ResultViewer.escapeHtml(after);
            }
        } else {
            // With no rendered elements, the match is shown without links, from the rule element's
            // position to the compartment's end. With no compartment the range is empty, and only
            // the before and after text appear.
            int begin = selectedNode.getRuleElement().getPosition();
            int end = selectedNode.getCompartment() != null
                ? selectedNode.getCompartment().getEndPosition() : begin;

            before = fullText.substring(0, begin);
            before = ResultViewer.escapeHtml(before);

            String sub = fullText.substring(begin, end);

            sub = ResultViewer.escapeHtml(sub);
            centralText.append(sub);
            after = fullText.substring(end);
            after = ResultViewer.escapeHtml(after);
        }

        // we have all parts, plod together the html page
        StringBuilder detailText = new StringBuilder(fullText.length());

        detailText.append("<html><head>\n");
        detailText.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        detailText.append(ResultViewer.getStyleSheetUrl().toExternalForm());
        detailText.append("\"/>\n");
        detailText.append("</head>\n<body>\n");
        detailText.append("<span class=\"beforeBegin\">");

        // append text before begin of results
        detailText.append(before);
        detailText.append("</span>");
        detailText.append("<span class=\"separator\">|</span>");

        detailText.append(centralText);

        // The closing separator is written only when there is a match for it to close.
        if (centralText.length() > 0) {
            detailText.append("<span class=\"separator\">|</span>");
        }

        detailText.append("<span class=\"afterEnd\">");
        detailText.append(after);
        detailText.append("</span>");
        detailText.append("</body>\n</html>");

        final JEditorPane textArea = resultsPane.getDetailEditor();

        textArea.setText(detailText.toString());

        // The highlighted element's source position becomes the summary caret for the next summary
        // render.
        if (hashHit != -1) {
            setSummaryCaret(hashHit);
        }

        int docLength = textArea.getDocument().getLength();

        // setText replaced the document, so a caret from the old page may lie past its end; it is
        // clamped here because setCaretPosition rejects an offset beyond the document length.
        if (detailCaret > docLength) {
            setDetailCaret(docLength);
        }

        textArea.setCaretPosition(detailCaret);
    }


    /**
     * Wraps the text in a link to "#" plus the symbol's hash, the form the hyperlink listeners
     * parse back. The class is the style plus "-terminal" for literals and "-reference" otherwise,
     * for example "selected-terminal". Null or empty text adds no link.
     */
    private void appendElement(Element2 element, String textElement,
                               String style, StringBuilder detailText) {

        if ((textElement == null) || (textElement.length() == 0)) {
            return;
        }

        int elementHash = element.getSymbol().hashCode();

        detailText.append("<a href='#");
        detailText.append(elementHash);
        detailText.append("' ");
        detailText.append("class='");
        detailText.append(style);

        if (element instanceof LiteralElement) {
            detailText.append("-terminal");
        } else {
            detailText.append("-reference");
        }

        detailText.append("'>");
        detailText.append(ResultViewer.escapeHtml(textElement));
        detailText.append("</a>");
    }

    public void setSummaryCaret(int position) {
        summaryCaret = position;
    }

    /**
     * With no selected result, nothing is drawn.
     */
    public void renderSummaryFor(int hashToHighlight) {

        if (selectedNode == null) {
            return;
        }

        renderSummary(hashToHighlight, selectedNode.getCompartment());
    }

    /**
     * The visitor writes the layout using the compartment and the highlight hash. Its depth map is
     * kept for updateCosts, and the previous map stays when the template has no layout.
     */
    public void renderSummary(int hashToHighlight, Compartment compartment) {

        StringBuilder sb = new StringBuilder();

        sb.append("<html>\n<head>\n");
        sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        sb.append(ResultViewer.getStyleSheetUrl().toExternalForm());
        sb.append("\"/>\n");
        sb.append("</head>\n<body>\n");

        HtmlParseTreeVisitor visitor = new HtmlParseTreeVisitor(this, sb,
            compartment, hashToHighlight);
        TreeNode node = this.getNode() == null ? null : this.getNode().getLayout();

        if (node != null) {
            visitor.visit(node, null);
            depthMap = visitor.getDepthMap();
        }

        sb.append("</body>\n</html>\n");

        JEditorPane editor = resultsPane.getSummaryEditor();

        editor.setText(sb.toString());

        Element ele;

        // getElement finds the element whose id attribute is "TN_" followed by the hash, for
        // example "TN_42"; when it is found, the caret moves to its start so the highlighted part
        // comes into view.
        if (hashToHighlight != -1) {
            HTMLDocument doc = (HTMLDocument) editor.getDocument();

            ele = doc.getElement("TN_" + hashToHighlight);

            if (ele != null) {
                setSummaryCaret(ele.getStartOffset());
            }
        }

        int docLength = editor.getDocument().getLength();

        // The same clamp as in renderDetail, since setText replaced the document.
        if (summaryCaret > docLength) {
            setSummaryCaret(docLength);
        }

        editor.setCaretPosition(summaryCaret);
    }

    /**
     * For a text node, shows the min, max and sum of its recorded costs in the frame's cost label;
     * costs [2, 5, 3] give min 2, max 5 and sum 10. A node with no entry shows 1 for all three, an
     * empty list shows Integer.MAX_VALUE, 0 and 0, and any other kind of node leaves the label
     * unchanged.
     */
    private void updateCosts(TreeNode node) {

        if (node instanceof TextNode) {
            TextNode textNode = (TextNode) node;

            int min = Integer.MAX_VALUE;
            int max = 0;
            int sum = 0;

            List<Integer> costs = depthMap.get(textNode);

            if (costs != null) {
                for (Integer cost : costs) {
                    sum += cost;
                    max = Math.max(max, cost);
                    min = Math.min(min, cost);
                }
            } else {
                min = max = sum = 1;
            }

            getViewer().getFrame().getCostLabel().
                setText("Costs: min " + min + ", max " + max + ", sum " +
                        sum);

        }
    }

    public void setDetailCaret(int position) {
        detailCaret = position;
    }

    public ResultsPane getResultsPane() {

        return resultsPane;
    }

    /**
     * The last component of the remembered path, or null when no path has been set.
     */
    public Object getSelectedValue() {

        return selectedPath == null ? null : selectedPath.getLastPathComponent();
    }

    public ProjectItem getProjectItem() {

        return projectItem;
    }

    public List<ResultNode> getResultNodes() {

        return resultNodes;
    }

    /** The results considered to be parsed again: those the engine marks for a retry. */
    public List<ResultNode> getResultList() {

        List<ResultNode> retries = new ArrayList<ResultNode>();
        for (ResultNode node : resultNodes) {
            if (node.isRetry()) {
                retries.add(node);
            }
        }
        return retries;
    }

    /** Selects the tree's row at the index; a negative index clears the selection. */
    public void setSelectedIndex(int index) {

        if (index < 0) {
            resultsPane.getResultTree().clearSelection();
        } else {
            resultsPane.getResultTree().setSelectionRow(index);
        }
    }

    public FilterMode getFilterMode() {

        return filterMode;
    }

    /**
     * Adds the popup actions in groups separated by lines, then attaches the popup, the selection
     * handler, the model, the filter controls, the caret trackers and the link listeners to the
     * results pane. It needs treeModel to be set already.
     */
    protected void registerListeners() {

        // FILTER
        popupMenu.add(
            new JMenuItem(new FilterElementAction(this)));
        popupMenu.add(
            new JMenuItem(new FilterTemplateNodeAction(this)));
        popupMenu.addSeparator();

        // COMPARE
        popupMenu.add(
            new JMenuItem(new CompareResultsAction(this)));
        popupMenu.addSeparator();

        // SORT
        popupMenu.add(
            new JMenuItem(
                new SortResultsAction(
                    treeModel, new SortByStartComparator())));

        popupMenu.add(
            new JMenuItem(
                new SortResultsAction(
                    treeModel, new SortByLengthComparator())));
        popupMenu.add(
            new JMenuItem(
                new SortResultsAction(
                    treeModel, new SortByCountComparator())));
        popupMenu.add(
            new JMenuItem(
                new SortResultsAction(
                    treeModel, new SortByIndexComparator())));
        popupMenu.addSeparator();

        // RETRY and result graphs
        popupMenu.add(new JMenuItem(new RetryParsingAction(this)));
        popupMenu.add(
            new JMenuItem(new ResultGraphAction(this, ResultGraph.PathMode.DEFAULT)));
        popupMenu.add(
            new JMenuItem(new ResultGraphAction(this, ResultGraph.PathMode.REACHABLE_GRAPH)));
        popupMenu.add(
            new JMenuItem(new ResultGraphAction(this, ResultGraph.PathMode.CHOSEN_PATH_ONLY)));

        // attach mouse listeners
        PopupMouseListener popupListener = new PopupMouseListener(popupMenu);

        // The same popup opens from both the tree and the summary pane.
        resultsPane.getResultTree().addMouseListener(popupListener);
        resultsPane.getSummaryEditor().addMouseListener(popupListener);
        resultsPane.getResultTree().getSelectionModel().
            addTreeSelectionListener(new TreeSelectionHandler(this));
        resultsPane.getResultTree().setModel(treeModel);

        // attach filter listeners
        resultsPane.getCompletesRadio().addItemListener(new ItemListener() {

            // Each filter control stores its mode, refilters the model and fires a structure
            // change. It then selects and scrolls to the remembered path again, so the rebuilt
            // tree keeps the user's place.
            public void itemStateChanged(ItemEvent e) {

                if (resultsPane.getCompletesRadio().isSelected()) {
                    filterMode = FilterMode.COMPLETES;
                    treeModel.setFilter(FilterMode.COMPLETES);
                    treeModel.fireStructureChanged();
                    resultsPane.getResultTree().setSelectionPath(selectedPath);
                    resultsPane.getResultTree().scrollPathToVisible(selectedPath);
                }
            }
        });

        resultsPane.getValidsRadio().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (resultsPane.getValidsRadio().isSelected()) {
                    filterMode = FilterMode.VALIDS;
                    treeModel.setFilter(FilterMode.VALIDS);
                    treeModel.fireStructureChanged();
                    resultsPane.getResultTree().setSelectionPath(selectedPath);
                    resultsPane.getResultTree().scrollPathToVisible(selectedPath);
                }
            }
        });

        resultsPane.getAllRadio().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (resultsPane.getAllRadio().isSelected()) {
                    filterMode = FilterMode.ALL;
                    treeModel.setFilter(FilterMode.ALL);
                    treeModel.fireStructureChanged();
                    resultsPane.getResultTree().setSelectionPath(selectedPath);
                    resultsPane.getResultTree().scrollPathToVisible(selectedPath);
                }
            }
        });

        resultsPane.getFilteredRadio().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {

                if (resultsPane.getFilteredRadio().isSelected()) {
                    filterMode = FilterMode.FILTERED;
                    treeModel.setFilter(FilterMode.FILTERED);
                    treeModel.fireStructureChanged();
                    resultsPane.getResultTree().setSelectionPath(selectedPath);
                    resultsPane.getResultTree().scrollPathToVisible(selectedPath);
                }
            }
        });

        resultsPane.getNonEmptyCheckBox().addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // The check box does not change filterMode; its state goes to refresh, and the
                // tree is then reselected as it is for the radio buttons.
                boolean selected = resultsPane.getNonEmptyCheckBox().isSelected();

                nonEmptyOnly = selected;
                treeModel.refresh(selected);
                treeModel.fireStructureChanged();
                resultsPane.getResultTree().setSelectionPath(selectedPath);
                resultsPane.getResultTree().scrollPathToVisible(selectedPath);
            }
        });


        resultsPane.getDetailEditor().addMouseMotionListener(
            new MouseMotionListener() {

                public void mouseDragged(MouseEvent event) {}

                // The model offset under the pointer becomes the detail caret, so the next
                // renderDetail puts the caret back at that spot.
                public void mouseMoved(MouseEvent event) {
                    int pos =
                        resultsPane.getDetailEditor().viewToModel(event.
                            getPoint());

                    setDetailCaret(pos);
                }
            });

        resultsPane.getSummaryEditor().addMouseMotionListener(
            new MouseMotionListener() {

                public void mouseDragged(MouseEvent event) {}

                // The model offset under the pointer becomes the summary caret, so the next
                // renderSummary puts the caret back at that spot unless a highlight moves it.
                public void mouseMoved(MouseEvent event) {
                    int pos =
                        resultsPane.getSummaryEditor().viewToModel(event.
                            getPoint());

                    setSummaryCaret(pos);
                }
            });

        resultsPane.getSummaryEditor().addHyperlinkListener(
            new HtmlLinkListener(this, resultsPane.getSummaryEditor()));

        resultsPane.getDetailEditor().addHyperlinkListener(
            new HyperlinkListener() {

                // Clicking a link in the detail pane redraws the summary with that hash
                // highlighted; for example, "#42" looks for the element with id TN_42.
                public void hyperlinkUpdate(HyperlinkEvent e) {

                    if (e.getEventType()
                            == HyperlinkEvent.EventType.ACTIVATED) {

                        try {
                            int hash;
                            String href = e.getDescription().substring(1);
                            hash = Integer.parseInt(href);

                            renderSummaryFor(hash);
                        } catch (NumberFormatException nfex) {
                            // nothing
                        }
                    }
                }
            });

        resultsPane.getSummaryEditor().addHyperlinkListener(
            new HyperlinkListener() {

                // Clicking a summary link redraws the detail pane with the matching elements
                // highlighted, which also sets the summary caret and updates the cost label.
                public void hyperlinkUpdate(HyperlinkEvent e) {

                    if (e.getEventType()
                            == HyperlinkEvent.EventType.ACTIVATED) {

                        try {
                            int hash;
                            String href = e.getDescription().substring(1);
                            hash = Integer.parseInt(href);

                            renderDetail(hash);
                        } catch (NumberFormatException nfex) {
                            // nothing
                        }
                    }
                }
            });

        // summary links - remember the hovered hash, clicks toggle showing the match
        resultsPane.getSummaryEditor().addHyperlinkListener(
            new HyperlinkListener() {

                private boolean enabled = true;

                // Every event, entering and exiting included, records the hash when the target
                // parses, and a target that does not parse leaves the previous hash in place. Each
                // click flips enabled, so the first click stops showDetailsFor from following the
                // pointer and the second click starts it again.
                public void hyperlinkUpdate(HyperlinkEvent e) {

                    try {
                        String href = e.getDescription().substring(1);

                        hoveredHash = Integer.parseInt(href);
                    } catch (NumberFormatException nfex) {
                        // nothing
                    }

                    if (e.getEventType()
                            == HyperlinkEvent.EventType.ACTIVATED) {
                        enabled = !enabled;
                    }

                    if (enabled) {
                        showDetailsFor(hoveredHash);
                    }
                }
            });

        // attach listener to combo-box
        resultsPane.getTypeComboBox().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                Object selectedItem =
                    ((JComboBox) e.getSource()).getSelectedItem();

                // Each chosen template opens a new tab with its own results pane, and the new view
                // is registered under that pane in the viewer's component map.
                if (selectedItem instanceof Template) {
                    Template choiceSet = (Template) selectedItem;
                    String entryName = choiceSet.getName();
                    ResultsPane pane = new ResultsPane();
                    ResultTreeView resultView = new TemplateResultPanel(
                        getViewer(), pane, getProjectItem(), choiceSet);
                    // The tab and the map entry both use the pane that the new view reports.
                    ResultsPane realPane = resultView.getResultsPane();

                    getViewer().getFrame().getTabbedPane().
                        addTab(entryName, realPane);
                    getViewer().getComponentTabs().put(realPane, resultView);
                }

            }
        });
    }

    public void setTreeModel(TreeModel2 model) {

        this.treeModel = model;
    }

    /**
     * The text area belongs to the results pane, not to this view.
     */
    @Override
    protected JTextArea getTextArea() {

        return getResultsPane().getTextArea();
    }

    public void setUserData(Object[] userData) {

        this.userData = userData;
    }

    public Object[] getUserData() {

        return userData;
    }

    public boolean isNonEmptyOnly() {

        return nonEmptyOnly;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.velmetia.obf.display.TabView#getComponent()
     */
    @Override
    public Component getComponent() {

        return getResultsPane();
    }
}
