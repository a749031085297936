/*
 * Renders a template's layout tree as HTML in a read-only editor pane and shows it above a plain
 * text area. The constructor stores the template and the warning set, builds the editor, fills it
 * once through render, which runs HtmlParseTreeVisitor over the layout, and then adds a hover
 * listener. Hovering a link whose target is "#" plus a number passes that number to
 * showDetailsFor. getComponent returns a panel that is built on first request.
 */
package com.velmetia.obf.display;

import com.velmetia.ast.TreeNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.render.HtmlParseTreeVisitor;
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

public class HtmlResultView extends TabView {

    private final JEditorPane editor;
    private final JScrollPane editorScrollPane;
    private JScrollPane scrollPane;
    private JTextArea textArea;
    private JPanel panel;

    private final Set<TreeNode> warnings;


    /**
     * @param owner the ResultViewer
     * @param node the template
     */
    public HtmlResultView(final ResultViewer owner, final Template node) {

        // No warnings are supplied, so the visitor gets an empty set that keeps insertion order.
        this(owner, node, new LinkedHashSet<TreeNode>());
    }

    public HtmlResultView(final ResultViewer owner, final Template node,
                          final Set<TreeNode> warnings) {

        super(owner);
        setNode(node);
        this.warnings = warnings;

        editor = new JEditorPane();
        // The content type must be HTML before render calls setText, or the markup would be shown
        // as plain text.
        editor.setContentType("text/html");
        editor.setEditable(false);
        editorScrollPane = new JScrollPane();
        editorScrollPane.setViewportView(editor);
        editor.addHyperlinkListener(new HtmlLinkListener(this, editor));

        // render needs both the editor built above and the template given to setNode, so it runs
        // after them.
        render();
        registerListeners();
    }

    private void render() {

        StringBuilder sb = new StringBuilder();

        sb.append("<html>\n<head>\n");
        sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        sb.append(ResultViewer.getStyleSheetUrl().toExternalForm());
        sb.append("\"/>\n");
        sb.append("</head>\n<body>\n");

        // A template without a layout leaves the body empty.
        TreeNode node = this.getNode().getLayout();
        // The visitor appends straight into sb, between the head written above and the closing
        // tags written below.
        HtmlParseTreeVisitor visitor =
            new HtmlParseTreeVisitor(this, sb, null, 0, warnings);

        if (node != null) {
            visitor.visit(node, null);
        }

        sb.append("</body>\n</html>\n");

        editor.setText(sb.toString());
    }

    public JScrollPane getEditorScrollPane() {

        return editorScrollPane;
    }

    /**
     * @return the scrollPane
     */
    public JScrollPane getScrollPane() {

        if (scrollPane == null) {
            scrollPane = new JScrollPane(getTextArea());
        }

        return scrollPane;
    }

    /**
     * @return the textArea
     */
    @Override
    public JTextArea getTextArea() {

        // Created lazily, since TabView may ask for it through this override.
        if (textArea == null) {
            textArea = new JTextArea();
            textArea.setEditable(false);
        }

        return textArea;
    }

    public JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel();
            panel.setLayout(new BorderLayout());
            // The rendered HTML fills the center, and the text area from getScrollPane sits below
            // it.
            panel.add(getEditorScrollPane(), BorderLayout.CENTER);
            panel.add(getScrollPane(), BorderLayout.SOUTH);
        }
        return panel;
    }

    private void registerListeners() {

        editor.addHyperlinkListener(new HyperlinkListener() {

            public void hyperlinkUpdate(HyperlinkEvent e) {

                if (e.getEventType()
                        == HyperlinkEvent.EventType.ENTERED) {

                    try {
                        int hash;
                        // The description is the link target, for example "#42"; dropping the
                        // first character leaves "42", which parses to 42, and a target that is
                        // not a number after that character is dropped by the catch below.
                        String href = e.getDescription().substring(1);
                        hash = Integer.parseInt(href);

                        showDetailsFor(hash);
                    } catch (NumberFormatException nfex) {

                        // nothing
                    }
                }
            }
        });
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velmetia.obf.display.TabView#getComponent()
	 */
    @Override
	public Component getComponent() {
		return getPanel();
	}
}
