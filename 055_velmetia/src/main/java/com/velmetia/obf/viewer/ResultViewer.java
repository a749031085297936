package com.velmetia.obf.viewer;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.compartment.NodeIndex;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reverseui.ReversePlugin;
import com.velmetia.obf.results.ResultViewerFactory.ResultView;
import com.velmetia.obf.display.ParsedResultPanel;
import com.velmetia.obf.display.HtmlResultView;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultTabBuilder;
import com.velmetia.obf.display.TabView;
import com.velmetia.obf.display.ResultViewerFrame;
import com.velmetia.obf.display.ResultsPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * The ResultViewer shows parse results, conventions and highlighted source code
 * in the tabs of its frame.
 */
public class ResultViewer implements ResultView {

    private static final String STYLE_CSS_NAME = "style.css";
    private static final String WARNING_GIF_NAME = "warning.gif";

    private static URL styleSheetUrl;
    private static URL warningIconUrl;

    private boolean embedded;
    private ResultViewerFrame frame;
    private final Map<Component, TabView> componentTabs = new LinkedHashMap<Component, TabView>();
    private final ErrorReporter.Configuration config = new ErrorReporter.Configuration();

    // disables Direct3D rendering for Java2D
    static {
        // Runs once at class load, before this class builds any frame, so Java2D already sees the
        // setting when the first window is rendered.
        System.setProperty("sun.java2d.d3d", "false");
    }

    /**
     * Every public constructor goes through here, so the frame exists before any tab is added; the
     * tab methods use frame without checks.
     */
    private ResultViewer(boolean embedded) {
        this.embedded = embedded;
        initFrame();
    }

    /**
     * Creates a new ResultViewer for the given result.
     *
     * @param result   the result from parsing the code
     * @param embedded <code>true</code>, if the viewer is presented as embedded view, otherwise
     * <code>false</code>
     */
    public ResultViewer(final ProjectItem result, boolean embedded) {

        this(embedded);
        // Unlike the convention constructors, this one does not show the frame; the caller must
        // call show().
        addResultTab(result);
    }

    /**
     * Opens a view for the given template.
     */
    public ResultViewer(final Template c, boolean embedded) {

        this(embedded);
        addNodeTab(c);

        frame.setVisible(true);
    }

    /**
     * Opens views for all the given templates.
     */
    public ResultViewer(final Collection<Template> nodes, boolean embedded) {

        this(embedded);

        for (final Template type : nodes) {

            addNodeTab(type);
        }

        frame.setVisible(true);
    }

    /**
     * Adds a new tab for the given result.
     */
    public void addResultTab(final ProjectItem result) {

        ResultTreeView converter = new ResultTabBuilder(this, result, new ResultsPane());
        ResultsPane treePanel = converter.getResultsPane();
        String title = result.getSource().getName();

        frame.getTabbedPane().addTab(title, treePanel);
        componentTabs.put(treePanel, converter);
    }

    /**
     * Adds a new tab for the given contained item in the parsed result.
     */
    public void addFeatureTab(final ProjectItem result, ResultNode item) {

        ResultsPane panel = new ResultsPane();
        ParsedResultPanel foundAnalysisPanel = new ParsedResultPanel(this, result, panel, item);

        frame.getTabbedPane().addTab(item.toString(),
                panel);
        componentTabs.put(panel, foundAnalysisPanel);
    }

    /**
     * Adds one tab per convention and recurses into the conventions of each element. A convention
     * that already has a tab, compared by identity, is skipped.
     */
    private void addNodeTab(final Template node) {

        boolean foundExisting = false;

        for (final TabView tabView : componentTabs.values()) {

            if (tabView instanceof HtmlResultView && tabView.getNode() == node) {

                foundExisting = true;
                break;
            }
        }

        if (foundExisting == false) {
            HtmlResultView nodePanel = new HtmlResultView(this, node);

            Component jPanel = nodePanel.getComponent();
            frame.getTabbedPane().addTab(node.getName(), jPanel);
            // Registered before recursing, so a convention met again further down finds this tab
            // and ends the recursion, even one that refers back to itself.
            componentTabs.put(jPanel, nodePanel);

            // create new tabs for all underlying nodes
            for (final Template child : node.getChildren()) {

                addNodeTab(child);
            }
        }
    }

    /**
     * Resolved lazily and cached in a static field. Inside an OSGi runtime the bundle supplies the
     * resource, otherwise the class loader does. A null result is not cached, so the lookup
     * repeats on the next call.
     */
    public static URL getStyleSheetUrl() {

        if (styleSheetUrl == null) {
            Bundle bundle = ReversePlugin.getDefault().getBundle();
            if (bundle != null) {
                styleSheetUrl = bundle.getResource(STYLE_CSS_NAME);
            } else {
                styleSheetUrl = ResultViewer.class.getClassLoader().getResource(STYLE_CSS_NAME);
            }
        }

        return styleSheetUrl;
    }

    /**
     * Same lookup and caching as getStyleSheetUrl, for the warning icon.
     */
    public static URL getWarningIconUrl() {

        if (warningIconUrl == null) {
            Bundle bundle = ReversePlugin.getDefault().getBundle();
            if (bundle != null) {
                warningIconUrl = bundle.getResource(WARNING_GIF_NAME);
            } else {
                warningIconUrl = ResultViewer.class.getClassLoader().getResource(WARNING_GIF_NAME);
            }
        }

        return warningIconUrl;
    }

    /**
     * Escapes the given String to be displayed in HTML.
     *
     * @param str the String to escape
     * @return the escaped String, suitable for a HTML component (e.g. JTextPane)
     */
    public static String escapeHtml(final String str) {

        // Ampersands must go first; replaced later, they would re-escape the entities made by the
        // other steps, e.g. '<' would end as '&amp;lt;'. Spaces become &nbsp; so runs of blanks
        // survive HTML whitespace collapsing. A tab becomes the two characters backslash and t.
        // Example: 'a <b>' gives 'a&nbsp;&lt;b&gt;'.
        if (str != null) {
            return str
                    .replaceAll("&", "&amp;")
                    .replaceAll("\\\"", "&quot;")
                    .replaceAll("'", "&#039;")
                    .replaceAll("<", "&lt;")
                    .replaceAll(">", "&gt;")
                    .replaceAll(" ", "&nbsp;")
                    .replaceAll("\n", "<br>")
                    .replaceAll("\t", "\\\\t");
        }

        // Null input yields null, not an empty string.
        return null;
    }

    private void initFrame() {
        try {
            // A failure to set the system look and feel is only printed; the frame is then built
            // with the current one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        frame = new ResultViewerFrame(this, embedded);

        // Close handling is set only when no contribution is active; otherwise it is left as
        // ResultViewerFrame sets it.
        if (!PlatformUI.isWorkbenchRunning()) {

            frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

            if (embedded == false) {

                frame.addWindowListener(new WindowAdapter() {

                    public void windowClosing(WindowEvent evt) {
                        // A standalone viewer ends the whole JVM when its window closes, not just
                        // this frame.
                        System.exit(0);
                    }
                });
            }
        }
    }

    public ResultViewerFrame getFrame() {
        return frame;
    }

    /** The configuration of the viewer's scans: the reporter's categories. */
    public ErrorReporter.Configuration getConfig() {
        return config;
    }

    public Map<Component, TabView> getComponentTabs() {
        return componentTabs;
    }

    /**
     * Returns every convention reachable from the result's convention set, each once, depth-first
     * with a parent before its element conventions. Empty when the result has no convention set.
     */
    public List<Template> collectNodes(ProjectItem result) {

        final List<Template> nodes = new ArrayList<Template>();
        final Set<Template> types = result.getTemplates();

        if (types == null) {

            return nodes;
        }

        for (final Template type : types) {

            if (nodes.contains(type) == false) {

                collectNodesInto(type, nodes);
            }
        }

        return nodes;
    }

    /**
     * Shows the view.
     */
    public void show() {

        frame.setVisible(true);
    }

    private void collectNodesInto(Template node, List<Template> nodes) {

        // Added before the children are visited, so the contains checks also stop cycles. contains
        // is a linear scan, which makes collection quadratic in the number of conventions.
        nodes.add(node);

        for (final Template d : node.getChildren()) {

            if (nodes.contains(d) == false) {
                collectNodesInto(d, nodes);
            }
        }
    }

    public void addHighlightedSource(ProjectItem result, Map<ClassHandler, Color> foundTypesColor) {
        final String source = result.getSource().getContent();
        JScrollPane mainScrollPane = new JScrollPane();

        JEditorPane pathPane = new JEditorPane();
        pathPane.setContentType("text/html");
        pathPane.setEditable(false);

        final Set<ResultNode> visited = new HashSet<ResultNode>();
        final StringBuilder highlightedCode = new StringBuilder(source.length());
        // accept rejects nodes already marked visited and non-traversable nodes, so a shared child
        // is expanded only once.
        class PathWalker {

            // walks the edges from the root down, each accepted node once
            void walk(ResultNode p) {
                for (ResultNode c : p.getChildren()) {
                    if (accept(c)) {
                        visitEdge(p, c);
                        walk(c);
                    }
                }
            }

            public boolean accept(ResultNode node) {

                if (visited.contains(node)) {
                    return false;
                } else if (!node.isComplete()) {
                    return false;
                }

                return true;
            }

            public void visitNode(ResultNode node) {

            }

            public void visitEdge(ResultNode p, ResultNode c) {

                visited.add(c);

                String color = "000000";

                // the class handler bound to the node's template element
                TreeNode element = c.getQueueElement().getTemplateNode();
                ClassHandler type = element instanceof Variable && ((Variable) element).getKind() != null
                        ? ((Variable) element).getKind().getClassHandler() : null;
                if (type != null) {

                    final Color col = foundTypesColor.get(type);
                    if (col != null) {
                        // Masking drops the alpha byte. Example: opaque Color(255,128,0) has RGB
                        // 0xFFFF8000 and yields 'ff8000'. The format pads to six digits.
                        color = String.format("%06x", col.getRGB() & 0xFFFFFF);
                    }
                }

                int start = c.getRuleElement().getPosition();
                int end = start + c.getLength();

                // Offsets index the document content, so they need 0 <= start <= end <=
                // source.length(); otherwise substring throws.
                String tokenAnnotation = source.substring(start, end);

                // segments are appended in the order the walker visits the edges
                highlightedCode.append("<font style=\"background-color:#" + color + "\">");

                highlightedCode.append(escapeHtml(tokenAnnotation));
                highlightedCode.append("</font>");
            }
        }
        PathWalker walker = new PathWalker();
        for (Iterator<ResultNode> roots = result.nodeIterator(); roots.hasNext(); ) {
            walker.walk(roots.next());
        }

        StringBuilder pathCode = new StringBuilder("<html><head>\n"
                + "<link rel=\"stylesheet\" type=\"text/css\" href=\"");

        // The head is built back to front. This tail goes in first, then the opening tags and the
        // style sheet URL are inserted before it, giving <html><head><link ...
        // href="URL"/></head><body>.
        highlightedCode.insert(0, "\"/>\n"
                + "</head>\n"
                + "<body>\n");
        // The style sheet URL must resolve; the result is dereferenced without a null check.
        pathCode.append(getStyleSheetUrl().toExternalForm());

        highlightedCode.insert(0, pathCode);
        highlightedCode.append("</body></html>");

        // Segments appear in the order in which the walker visited the edges.
        pathPane.setText(highlightedCode.toString());

        mainScrollPane.setViewportView(pathPane);
        frame.getTabbedPane().addTab("Chosen Path", mainScrollPane);
    }
}
