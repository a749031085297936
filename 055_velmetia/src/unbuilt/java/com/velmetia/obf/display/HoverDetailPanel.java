/*
 * Shows a convention's binding tree as read-only HTML and reports details for whatever link the
 * pointer enters. The constructor stores the node and visited set, builds the editor pane and
 * renders once, so the page is fixed after construction. Hovered links carry "#<hash>" hrefs,
 * whose number is parsed and passed to showDetailsFor. getMainPanel lazily stacks the HTML view
 * above the detail text area returned by getDetailArea.
 */
package com.velmetia.obf.display;

import com.velmetia.obf.binding.Binding;
import com.velmetia.obf.binding.BindingNode;
import com.velmetia.obf.convention.Convention;
import com.velmetia.obf.viewer.ResultRenderer;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HoverDetailPanel extends TabView {
    private final JEditorPane editorPane;
    private final JScrollPane scrollPane;
    private JScrollPane textScrollPane;
    private JTextArea textArea;
    private JPanel mainPanel;
    /**
     * Handed to the ResultRenderer when rendering; the two-argument constructor gives each panel a
     * new empty LinkedHashSet, while the three-argument one lets callers share one set between
     * panels.
     */
    private final Set<Binding> visitedNodes;
    
    public HoverDetailPanel(ResultViewer viewer,Convention node) {
        this(viewer,node,new LinkedHashSet());
    }
    
    public HoverDetailPanel(ResultViewer viewer,Convention node,Set<Binding> visited) {
        super(viewer);
        setNode(node);
        visitedNodes = visited;
        editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        scrollPane = new JScrollPane();
        scrollPane.setViewportView(editorPane);
        editorPane.addHyperlinkListener(new HyperlinkHandler(this,editorPane));
        // setNode and visitedNodes must be assigned before this call, because renderHtml reads
        // getNode().getRootBinding() and hands visitedNodes to the renderer.
        renderHtml();
        setupListeners();
    }
    
    private void renderHtml() {
        StringBuilder html = new StringBuilder();

        html.append("<html>\n<head>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"").
            append(ResultViewer.getStyleSheetUrl().toExternalForm()).append("\"/>\n").
            append("</head>\n<body>\n");

        BindingNode root = getNode().getRootBinding();
        ResultRenderer renderer = new ResultRenderer(this,html,null,0,visitedNodes);

        // A convention with no root binding yields a page with an empty body.
        if (root != null) {
            renderer.renderFrom(root,null);
        }
        html.append("</body>\n</html>\n");
        editorPane.setText(html.toString());
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    private void setupListeners() {
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                    try {
                        // Hrefs have the form "#<hash>", so dropping the first character leaves
                        // the number: "#1234" gives 1234. Links whose remainder is not an integer
                        // are ignored by the catch.
                        int hash = Integer.parseInt(evt.getDescription().substring(1));
                        showDetailsFor(hash);
                    } catch (NumberFormatException nfe) {}
                }
            }
        });
    }

    public JScrollPane getTextScrollPane() {
        if (textScrollPane == null) {
            textScrollPane = new JScrollPane(getDetailArea());
        }
        return textScrollPane;
    }

    @Override
    public JTextArea getDetailArea() {
        if (textArea == null) {
            textArea = new JTextArea();
            textArea.setEditable(false);
        }
        return textArea;
    }

    public JPanel getMainPanel() {
        // Built on the first call and reused after that, so its two scroll panes are added only
        // once.
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.add(getScrollPane(),BorderLayout.CENTER);
            mainPanel.add(getTextScrollPane(),BorderLayout.SOUTH);
        }
        return mainPanel;
    }
    
    @Override
    public Component createComponent() {
        return getMainPanel();
    }
}
