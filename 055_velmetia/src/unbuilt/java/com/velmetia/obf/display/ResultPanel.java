/*
 * Drives one result tab that ties a result tree to two HTML panes: the source text with the chosen
 * result's links marked, and a graph of the convention's bindings. The constructor collects
 * results from the parse tree and fills the template combo. initialize then builds the tree model
 * before setupListeners wires the popup, filters and panes to it. Clicking a link in either pane
 * re-renders the other for that binding hash. Carets tracked from mouse movement are restored
 * after each re-render, and renderGraph supplies the costs that renderContent reports.
 */
package com.velmetia.obf.display;

import com.velmetia.obf.action.ClearAction;
import com.velmetia.obf.action.CollapseAction;
import com.velmetia.obf.action.DisplayModeAction;
import com.velmetia.obf.action.ExpandAction;
import com.velmetia.obf.action.ShowCostsAction;
import com.velmetia.obf.action.SortAction;
import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.BindingNode;
import com.velmetia.obf.binding.VariableBinding;
import com.velmetia.obf.collect.ResultCollector;
import com.velmetia.obf.convention.Convention;
import com.velmetia.obf.element.ElementInfo;
import com.velmetia.obf.element.LinkCollector;
import com.velmetia.obf.link.Link2;
import com.velmetia.obf.link.ReferenceLink;
import com.velmetia.obf.link.TerminalLink;
import com.velmetia.obf.treemodel.ElementTreeModel;
import com.velmetia.obf.treemodel.ParseTreeModel;
import com.velmetia.obf.model.TreeFilter;
import com.velmetia.obf.parse.ContainedItem;
import com.velmetia.obf.parse.ParseTree;
import com.velmetia.obf.sorting.SortByIndexComparator;
import com.velmetia.obf.sorting.SortByLengthComparator;
import com.velmetia.obf.sorting.SortByStartComparator;
import com.velmetia.obf.sorting.SortByTerminalCountComparator;
import com.velmetia.obf.viewer.ResultGraph;
import com.velmetia.obf.viewer.ResultRenderer;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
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

public abstract class ResultPanel extends TabView {
    private List<ContainedItem> results;
    private final JPopupMenu popupMenu;
    protected final TreePanel view;
    private final ParseTree source;
    /**
     * Last tree selection, reselected and scrolled to after each filter or compact-mode change
     * refreshes the model.
     */
    private TreePath selectedPath;
    /**
     * Offsets under the pointer in the content pane (mainCaret) and the graph pane (detailCaret),
     * updated on mouse move and reapplied, clamped to the document length, after each re-render so
     * the view stays where the user was.
     */
    private int mainCaret;
    private int detailCaret;
    private ContainedItem resultNode;
    /**
     * Binding hash of the last graph-pane link with a numeric href, parsed by the hover listener.
     */
    private int selectedIndex;
    /**
     * Cost lists per variable binding, replaced on each renderGraph that finds a root binding and
     * read by updateCosts.
     */
    private Map<VariableBinding,List<Integer>> costs;
    private ElementTreeModel model;
    private boolean compactMode = false;
    
    public ResultPanel(ResultViewer viewer,TreePanel panel,ParseTree source) {
        super(viewer);
        view = panel;
        this.source = source;
        popupMenu = new JPopupMenu();
        // Before the popup shows, each menu item's enabled state is set to match its action's, so
        // actions whose state changed since the last popup are greyed out or re-enabled.
        popupMenu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent e) {}
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                for (MenuElement child : popupMenu.getSubElements()) {
                  if (child instanceof JMenuItem) {
                      JMenuItem menuItem = (JMenuItem) child;
                      if (menuItem.getAction().isEnabled()) {
                          menuItem.setEnabled(true);
                      } else {
                          menuItem.setEnabled(false);
                      }
                  }
                }
              }
        });
        ResultCollector collector = new ResultCollector();
        results = collector.collect(source);

        if (view != null) {
            // A plain string heads the combo; the combo listener acts only on Convention items, so
            // choosing this header does nothing.
            view.getTemplateCombo().addItem("Templates");
            List<Convention> nodes = viewer.collectNodes(source);
            // Conventions are listed by name using String.compareTo, so uppercase names sort
            // before lowercase ones.
            Collections.sort(nodes, new Comparator() {
                public int compare(Object obj1,Object obj2) {
                    return compareByName((Convention)obj1,(Convention)obj2);
                }
                public int compareByName(Convention o1,Convention o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });

            for (Convention node : nodes) {
                view.getTemplateCombo().addItem(node);
            }
        }
    }

    protected void initialize() {
        // createTreeModel must run first, because setupListeners hands model to the sort actions
        // and to the tree.
        model = createTreeModel();
        setupListeners();
    }

    protected abstract ElementTreeModel createTreeModel();

    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    public void setSelectedPath(TreePath path) {
        selectedPath = path;
    }

    /**
     * Rejects null, takes the convention of the result's first link as this tab's node, then
     * redraws both panes with -1 so no binding is selected.
     */
    public void setResultNode(ContainedItem linkNode) {
        if (linkNode == null) {
            throw new IllegalArgumentException("ResultNode may not be null,");
        }
        resultNode = linkNode;
        setNode(resultNode.getFirstLink().getConvention());
        renderContent(-1);
        selectResult(-1);
    }

    /**
     * Rebuilds the content pane as the whole source text with the result's links as anchors
     * between two "|" separators. Each link's href is "#" plus its binding's hashCode; the link
     * whose binding hash equals bindingHash is styled "selected" and has its costs shown, and the
     * rest are "visited".
     */
    public void renderContent(int bindingHash) {
        if (resultNode == null) {
            return;
        }
        String text = source.getSourceText().getContent();
        int sel = -1;
        // prefix and suffix below are cut at the first link's start and the last link's end in
        // this list.
        List<Link2> links = LinkCollector.linksOf(resultNode, Collections.emptyList());
        StringBuilder out = new StringBuilder();

        for (Link2 link : links) {
            Binding b = link.getBinding();

            // Every link must carry a binding, since its hash becomes the href.
            if (b == null) {
                throw new RuntimeException();
            }
            String selection;

            if (bindingHash == b.hashCode()) {
                selection = "selected";
                sel = link.getStart();
                // updateCosts reads the costs map filled by the latest renderGraph, so the graph
                // must already have been rendered for this node.
                updateCosts(b);
            } else {
                selection = "visited";
            }

            // Terminal links show their own span of the source text, and reference links show the
            // text they carry; other link kinds add nothing.
            if (link instanceof TerminalLink) {
                int start = link.getStart();
                appendLink(link, text.substring(start, start + link.getLength()), selection, out);
            } else if (link instanceof ReferenceLink) {
                appendLink(link, ((ReferenceLink) link).getText(), selection, out);
            }
        }
        String prefix = "";
        String suffix = "";

        // Example: in "abcdef" with the first link at 1 and the last at 3 with length 2, prefix is
        // "a", lastEnd is 3 + 2 = 5 and suffix is "f". A negative length counts as 0, a negative
        // end becomes 0, and an end at or past the text length leaves the suffix empty.
        if (out.length() > 0 && links.size() > 0) {
            Link2 first = links.get(0);
            Link2 last = links.get(links.size() - 1);

            prefix = ResultViewer.escapeHtml(text.substring(0, first.getStart()));
            int lastEnd = (last.getLength() > 0) ? last.getLength() : 0;

            lastEnd += last.getStart();
            if (lastEnd < 0) {
                lastEnd = 0;
            }
            if (lastEnd < text.length()) {
                suffix = ResultViewer.escapeHtml(text.substring(lastEnd));
            }
        } else {
            // When no anchor was written, the result's span from its first link's start to its
            // element's end is shown as plain escaped text instead.
            int start = resultNode.getFirstLink().getStart();
            int end = resultNode.getElementInfo().getEnd();

            prefix = ResultViewer.escapeHtml(text.substring(0, start));
            out.append(ResultViewer.escapeHtml(text.substring(start,end)));
            suffix = ResultViewer.escapeHtml(text.substring(end));
        }
        StringBuilder html = new StringBuilder(text.length());

        html.append("<html><head>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"")
            .append(ResultViewer.getStyleSheetUrl().toExternalForm()).append("\"/>\n</head>\n")
            .append("<body>\n");
        html.append("<span class=\"beforeBegin\">").append(prefix).append("</span>");
        html.append("<span class=\"separator\">|</span>").append(out);
        // The opening separator is always written; the closing one only when there is linked or
        // spanned text.
        if (out.length() > 0) {
            html.append("<span class=\"separator\">|</span>");
        }
        html.append("<span class=\"afterEnd\">").append(suffix).append("</span>");
        html.append("</body>\n</html>");

        JEditorPane comp = view.getContentPane();
        comp.setText(html.toString());

        if (sel != -1) {
            setDetailCaret(sel);
        }
        // The new document may be shorter than the old one, so mainCaret is clamped to its length;
        // setCaretPosition throws IllegalArgumentException for an offset past the end.
        int docLength = comp.getDocument().getLength();

        if (mainCaret > docLength) {
            setMainCaret(docLength);
        }
        comp.setCaretPosition(mainCaret);
    }

    /**
     * Writes one anchor, for example href '#42' with class 'selected-terminal' or
     * 'visited-reference'. A null or empty value writes nothing, so out can stay empty even when
     * links exist.
     */
    private void appendLink(Link2 link,String value,String selection,StringBuilder out) {
        if (value == null || value.length() == 0) {
            return;
        }
        out.append("<a href='#").append(link.getBinding().hashCode()).append("' class='").append(selection);
        if (link instanceof TerminalLink) {
            out.append("-terminal");
        } else {
            out.append("-reference");
        }
        out.append("'>");
        out.append(ResultViewer.escapeHtml(value));
        out.append("</a>");
    }

    public void setDetailCaret(int caret) {
        detailCaret = caret;
    }

    /**
     * Redraws the graph pane for the current result with the binding of this hash highlighted;
     * does nothing before setResultNode.
     */
    public void selectResult(int hash) {
        if (resultNode == null) {
            return;
        }
        renderGraph(hash,resultNode.getElementInfo());
    }

    /**
     * Renders the node's binding tree as HTML into the graph pane and keeps the renderer's cost
     * map. When hash is not -1, the caret moves to the start of the element with id "TN_" plus the
     * hash if the document has one; otherwise it stays at detailCaret, clamped to the new
     * document's length.
     */
    public void renderGraph(int hash,ElementInfo nodeOwner) {
        StringBuilder html = new StringBuilder();

        html.append("<html>\n<head>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"")
            .append(ResultViewer.getStyleSheetUrl().toExternalForm()).append("\"/>\n")
            .append("</head>\n<body>\n");
        ResultRenderer renderer = new ResultRenderer(this,html,nodeOwner,hash);
        BindingNode root = getNode().getRootBinding();

        if (root != null) {
            renderer.renderFrom(root,null);
            // Left unchanged when the node has no root binding, so costs from an earlier render
            // remain.
            costs = renderer.getCosts();
        }

        html.append("</body>\n</html>\n");

        JEditorPane comp = view.getGraphPane();
        comp.setText(html.toString());

        if (hash != -1) {
            HTMLDocument doc = (HTMLDocument)comp.getDocument();
            String id = "TN_" + hash;
            Element elem = doc.getElement(id);

            if (elem != null) {
                setDetailCaret(elem.getStartOffset());
            }
        }
        int docLength = comp.getDocument().getLength();
        if (detailCaret > docLength) {
            setDetailCaret(docLength);
        }
        comp.setCaretPosition(detailCaret);
    }

    /**
     * Only variable bindings report costs. Example: costs [2, 5, 3] put "Costs: min 2, max 5, sum
     * 10" in the status label, and a binding with no entry in the map shows 1 for all three.
     */
    private void updateCosts(Binding b) {
        if (b instanceof VariableBinding) {
            VariableBinding vb = (VariableBinding)b;
            int max = 0;
            int min = Integer.MAX_VALUE;
            int sum = 0;
            List<Integer> bindingCosts = costs.get(vb);

            if (bindingCosts != null) {
                for (Integer i : bindingCosts) {
                    sum += i;
                    max = Math.max(max,i);
                    min = Math.min(min,i);
                }
            } else {
                sum = max = min = 1;
            }
            StringBuilder message = new StringBuilder();

            message.append("Costs: min ").append(min);
            message.append(", max ").append(max).append(", sum ").append(sum);
            getViewer().getFrame().getStatusLabel().setText(message.toString());
        }
    }

    public void setMainCaret(int caret) {
        mainCaret = caret;
    }

    public TreePanel getPanel() {
        return view;
    }

    public Object getSelectedNode() {
        return (selectedPath == null) ? null : selectedPath.getLastPathComponent();
    }

    public ParseTree getSource() {
        return source;
    }

    public List<ContainedItem> getResults() {
        return results;
    }

    private TreeFilter filter = TreeFilter.ALL;

    public TreeFilter getFilter() {
        return filter;
    }

    /**
     * Adds the popup actions, then connects the tree, filter items, panes and template combo. The
     * sort actions are given the current model, so model must already be set.
     */
    protected void setupListeners() {
        popupMenu.add(new JMenuItem(new ExpandAction(this)));
        popupMenu.add(new JMenuItem(new CollapseAction(this)));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(new ClearAction(this)));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(new SortAction(model,new SortByStartComparator())));
        popupMenu.add(new JMenuItem(new SortAction(model,new SortByLengthComparator())));
        popupMenu.add(new JMenuItem(new SortAction(model,new SortByTerminalCountComparator())));
        popupMenu.add(new JMenuItem(new SortAction(model,new SortByIndexComparator())));
        popupMenu.addSeparator();
        popupMenu.add(new JMenuItem(new ShowCostsAction(this)));
        popupMenu.add(new JMenuItem(new DisplayModeAction(this,ResultGraph.DisplayMode.DEFAULT)));
        popupMenu.add(new JMenuItem(new DisplayModeAction(this,ResultGraph.DisplayMode.REACHABLE_GRAPH)));
        popupMenu.add(new JMenuItem(new DisplayModeAction(this,ResultGraph.DisplayMode.CHOSEN_PATH_ONLY)));
    
        // Show the popup menu on the tree and the graph pane
        PopupMouseListener listener = new PopupMouseListener(popupMenu);
        
        view.getTree().addMouseListener(listener);
        view.getGraphPane().addMouseListener(listener);
        // Tree selections go to TreeSelectionHandler, and the tree then shows this panel's model.
        view.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionHandler(this));
        view.getTree().setModel(model);
        view.getCompletesItem().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // Item events fire on both selection and deselection, so checking isSelected lets
                // only the newly chosen filter act. After the model refresh, the stored
                // selectedPath is reselected and scrolled to so the user's place in the tree is
                // kept.
                if (view.getCompletesItem().isSelected()) {
                    ResultPanel.this.filter = TreeFilter.COMPLETES;
                    ResultPanel.this.model.setFilter(TreeFilter.COMPLETES);
                    ResultPanel.this.model.refresh();
                    view.getTree().setSelectionPath(selectedPath);
                    view.getTree().scrollPathToVisible(selectedPath);
                }
            }
        });
        // Same steps as the COMPLETES item, with the VALIDS filter; the ALL and FILTERED items
        // below follow the same pattern.
        view.getValidsItem().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (view.getValidsItem().isSelected()) {
                    ResultPanel.this.filter = TreeFilter.VALIDS;
                    ResultPanel.this.model.setFilter(TreeFilter.VALIDS);
                    ResultPanel.this.model.refresh();
                    view.getTree().setSelectionPath(selectedPath);
                    view.getTree().scrollPathToVisible(selectedPath);
                }
            }
        });
        view.getAllItem().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (view.getAllItem().isSelected()) {
                    ResultPanel.this.filter = TreeFilter.ALL;
                    ResultPanel.this.model.setFilter(TreeFilter.ALL);
                    ResultPanel.this.model.refresh();
                    view.getTree().setSelectionPath(selectedPath);
                    view.getTree().scrollPathToVisible(selectedPath);
                }
            }
        });
        view.getFilteredItem().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if (view.getFilteredItem().isSelected()) {
                    ResultPanel.this.filter = TreeFilter.FILTERED;
                    ResultPanel.this.model.setFilter(TreeFilter.FILTERED);
                    ResultPanel.this.model.refresh();
                    view.getTree().setSelectionPath(selectedPath);
                    view.getTree().scrollPathToVisible(selectedPath);
                }
            }
        });
        view.getCompactItem().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                // Compact mode is a toggle, so both selection and deselection are applied.
                boolean selected = view.getCompactItem().isSelected();

                ResultPanel.this.compactMode = selected;
                ResultPanel.this.model.setCompactMode(selected);
                ResultPanel.this.model.refresh();
                view.getTree().setSelectionPath(selectedPath);
                view.getTree().scrollPathToVisible(selectedPath);
            }
        });
        
        view.getContentPane().addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent evt) {
                
            }
            // Keeps the source offset under the pointer so renderContent can put the caret back
            // there after replacing the text.
            public void mouseMoved(MouseEvent evt) {
                int caret = view.getContentPane().viewToModel(evt.getPoint());
                setMainCaret(caret);
            }
        });
        view.getGraphPane().addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent evt) {
                
            }
            public void mouseMoved(MouseEvent evt) {
                // Keeps the graph offset under the pointer so renderGraph can restore it after
                // replacing the page.
                int caret = view.getGraphPane().viewToModel(evt.getPoint());
    
                setDetailCaret(caret);
            }
        });
        // The graph pane gets three more hyperlink listeners after this handler, and each of them
        // receives every event.
        view.getGraphPane().addHyperlinkListener(new HyperlinkHandler(this,view.getGraphPane()));
        view.getContentPane().addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                // A click in the source text redraws the graph with that binding highlighted.
                if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        int hash = Integer.parseInt(evt.getDescription().substring(1));
    
                        selectResult(hash);
                    } catch (NumberFormatException nfe) {}
                }
            }
        });
        view.getGraphPane().addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                // A click in the graph redraws the source text with that binding's link selected
                // and its costs shown.
                if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    try {
                        int hash = Integer.parseInt(evt.getDescription().substring(1));
    
                        renderContent(hash);
                    } catch (NumberFormatException nfe) {}
                }
            }
        });
        // Details follow the hovered link; each click switches this on or off
        view.getGraphPane().addHyperlinkListener(new HyperlinkListener() {
            private boolean toggle = true;
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                try {
                    // Runs for entered, exited and activated events alike, so selectedIndex holds
                    // the last link with a numeric href. Example: toggle starts true, so hovering
                    // shows details; the first click flips it to false before the check, so
                    // neither that click nor later hovers show anything until a second click turns
                    // it back on and shows details at once.
                    String hash = evt.getDescription().substring(1);
    
                    selectedIndex = Integer.parseInt(hash);
                } catch (NumberFormatException nfe) {}
                if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    toggle = !toggle;
                }
                if (toggle) {
                    showDetailsFor(selectedIndex);
                }
            }
        });
        view.getTemplateCombo().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JComboBox combo = (JComboBox)evt.getSource();
                Object selected = combo.getSelectedItem();
    
                // Only Convention entries open a tab. A new TemplatePanel for that convention gets
                // its own TreePanel, which is added as a tab titled with the convention name and
                // registered with the viewer against that panel.
                if (selected instanceof Convention) {
                    Convention node = (Convention)selected;
                    String name = node.getName();
                    TreePanel panel = new TreePanel();
                    ResultPanel resultPanel = new TemplatePanel(getViewer(),panel,getSource(),node);
    
                    panel = resultPanel.getPanel();
                    ResultViewer viewer = getViewer();

                    viewer.getFrame().getTabbedPane().addTab(name,panel);
                    viewer.getComponentTabs().put(panel,resultPanel);
                }
            }
        });
    }

    /**
     * Replaces only the field: the tree and the sort actions keep the model they were given in
     * setupListeners, while the filter and compact listeners use the new one.
     */
    public void setModel2(ParseTreeModel model) {
        this.model = model;
    }
    
    @Override
    protected JTextArea getDetailArea() {
        // Details go to the TreePanel's text area rather than to one owned here.
        return getPanel().getDetailArea();
    }

    private Object[] extras;

    public void setExtras(Object[] extras) {
        this.extras = extras;
    }

    public Object[] getExtras() {
        return extras;
    }

    public boolean isCompactMode() {
        return compactMode;
    }
    
    @Override
    public Component createComponent() {
        return getPanel();
    }
}
