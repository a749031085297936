package com.velmetia.obf.render;

import com.velmetia.obf.ast.Engine;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.cluster.ElementId;
import com.velmetia.codegen.frontend.matching.ResultGroup;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.parsetree.ParseElement;
import com.velmetia.obf.util.Log;
import com.velmetia.obf.util.ReferenceUtils;
import com.velmetia.obf.walker.ElementCollector;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;

/**
 * Writes a {@link com.velmetia.obf.ast.Engine} out into a set of files under a given root directory.
 * 
 * Note that this writer doesn't take care that there are already files in that directory. 
 *
 */
public class TemplateWriter {

    private static final Log log = Log.getInstance();
    
    /**
     * One registry per template; insertion order is the order in which writeAll writes them.
     */
    private final Map<ConnectionGroup, ReferenceRegistry> writersByTemplate;

    public TemplateWriter() {
        this.writersByTemplate = new LinkedHashMap<ConnectionGroup, ReferenceRegistry>();
    }

    /**
     * Writes the files associated with the given results, if any, into the given root directory, if it can be found.
     * @param trees the results to be written
     * @param root the root directory of the store destination
     */
    public static void saveTemplates(List<ResultGroup> trees, String root) {

        // A null root and a non-directory root give the same warning and write nothing.
        if (root == null) {
            log.warn(TemplateWriter.class, "Need a directory to store the updated templates to. Check the preferences.");
            return;
        }

        File file = new File(root);
        if (!file.isDirectory()) {
            log.warn(TemplateWriter.class, "Need a directory to store the updated templates to. Check the preferences.");
            return;
        }

        // actually write out the templates
        TemplateWriter writer = new TemplateWriter();
        for (ResultGroup tree : trees) {
            // Null entries, non-matches and groups with nothing selected are skipped; the
            // remaining groups are still written.
            if (tree == null || !tree.isMatch() || tree.countSelected() == 0) {
                log.warn(TemplateWriter.class, "Need a complete match to process.");
            } else {
                writer.addMatch(tree);
            }
        }
        // Runs even if no group was added, in which case nothing is written.
        writer.writeAll(file);
    }

    /**
     * Shared by all callers; a call made while a chooser is open returns at once.
     */
    private static boolean chooserOpen = false;

    /**
     *
     * @param component the parent component to open the dialog on
     * @param writer the template writer to retrieve data from
     */
    public static void promptAndSave(Component component, TemplateWriter writer) {
        if (!chooserOpen) {
            // open dialog and ask
            chooserOpen = true;
            // The starting folder "src/" is resolved against the working directory.
            JFileChooser fileChooser = new JFileChooser(new File("src/"));
            fileChooser.setDialogTitle("Select a folder to save the new templates to");
            fileChooser.setApproveButtonText("store");
            fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
            int result = fileChooser.showOpenDialog(component);
            if (result == JFileChooser.APPROVE_OPTION) {
                
                File root = fileChooser.getSelectedFile();
                // Only an existing directory is accepted as the target.
                if (root != null && root.isDirectory()) {
                    writer.writeAll(root);
                }
            }
            chooserOpen = false;
        }
        
    }

    /**
     * Adds the given result to the set of changes to be written out.
     *
     * @param match the result to add.
     */
    public void addMatch(ResultGroup match) {

        Iterator iterator = match.nodeIterator();
        while (iterator.hasNext()) {
            // only the first selected node is taken.
            ResultNode selected = (ResultNode)iterator.next();
            if (selected.isSelected()) {
                // map all directives from that node down to the template writer
                collectTemplates(selected);
                // we dont' accept more selected root candidates
                break;
            }
        }
    }

    /**
     * Registers this node, then its selected children, then its origin. The id set is local to
     * each call, so it only drops repeats among one node's children.
     */
    private void collectTemplates(ResultNode node) {
        // record mapping to writer afterwards
        registerDirectives(node);
        // now go down the tree to take any further associated nodes into account
        Set<ElementId> uuids = new LinkedHashSet<ElementId>();
        if (node.getChildCount() > 0) {

            for (ResultNode child : node.getChildren()) {
                if (!child.isSelected()) {
                    continue;
                }
                // keep track of the visited nodes and have to follow the node
                ElementId currentId = child.getMapping().getElement().getId();

                // prevent double visits of the same nodes
                if (uuids.contains(currentId)) {
                    continue;
                }
                uuids.add(currentId);

                // visit the node.
                collectTemplates(child);
            }
        }
        // follow the nodes origin.
        ResultNode source = ReferenceUtils.getOrigin(node);
        if (source != null) {
            collectTemplates(source);
        }
    }

    public void registerDirectives(ResultNode node) {
        // Nodes whose mappings share a template share one registry.
        ConnectionGroup template = node.getMapping().getTemplate();
        ReferenceRegistry registry = this.writersByTemplate.get(template);
        if (registry == null) {
            registry = new ReferenceRegistry();
            this.writersByTemplate.put(template, registry);
        }

        for (ParseElement element : ElementCollector.collect(node)) {

            // Only LiteralElements are recorded; all other collected elements are ignored.
            if (element instanceof LiteralElement) {
                registry.addDirective((LiteralElement)element);
            }
        }
    }

    public void writeAll(File file) {
        for (Map.Entry<ConnectionGroup, ReferenceRegistry> entry : writersByTemplate.entrySet()) {
            writeTemplate(entry.getKey(), entry.getValue(), file);
        }
    }

    public void writeTemplate(ConnectionGroup template, ReferenceRegistry registry, File file) {
        Engine node = template.getRootNode();
        // A template with no root is logged and skipped; the other templates are still written.
        if (node == null) {
            log.warn(this.getClass(), "Strange, got a template without rootnode: '" + template.getName()+ "'.");
            return;
        }

        // The serializer's output map may hold buffers keyed by templates other than this one, and
        // each buffer becomes its own file.
        TemplateSerializer serializer = new TemplateSerializer(registry);
        serializer.visitChildren(node, null);

        Map<ConnectionGroup, StringBuilder> templateContentMap = serializer.getOutputByTemplate();

        for (Map.Entry<ConnectionGroup, StringBuilder> entry : templateContentMap.entrySet()) {
            ConnectionGroup key = entry.getKey();
            StringBuilder value = entry.getValue();

            writeTemplateEntry(file, key, value);
        }

    }

    private void writeTemplateEntry(File file, ConnectionGroup key, StringBuilder value) {
        writeFile(file, key.getName(), value);
    }

    private void writeNamespacedFile(File file, String resourceNamespace, String templateNamespace, String entryName, StringBuilder content) {
        // For example, "res", "tpl" and "x.vm" give "res/tpl:x.vm", which writeFile turns into
        // res/tpl/x.vm.
        String namespaceDirectoryPrefix =  resourceNamespace + "/";
        if (templateNamespace != null && templateNamespace.length() != 0) {
            namespaceDirectoryPrefix+= templateNamespace + ":";
        }
        writeFile(file, namespaceDirectoryPrefix + entryName, content);
    }

    private void writeFile(File file, String entryName, StringBuilder content) {
        String namespaceDirectoryPrefix;
        // Colons become directory separators, e.g. "ns:sub:a.vm" gives "ns/sub/a.vm".
        namespaceDirectoryPrefix = entryName.replaceAll(":", "/");
        // ensure that there are sub directories available
        File target =  new File(file, namespaceDirectoryPrefix);
        // Parents are created first so that FileWriter can open the target in a new subdirectory.
        target.getParentFile().mkdirs();
        // Empty content is still written as an empty file; only the log level differs.
        if (content.length() == 0) {
            log.warn(this.getClass(), "Error Writing template data to file: '"+ target+  "': No data available :-/ !");
        } else {
            log.info(this.getClass(), "Writing template data to file: '"+ target+  "'");
        }
        BufferedWriter writer = null;
        try {
            // FileWriter replaces any existing file and uses the platform default encoding. Write
            // errors are printed and not rethrown, so the remaining templates are still written.
            writer = new BufferedWriter(new FileWriter(target));
            writer.write(content.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException E) {
                // ignore that.
            }

        }
    }

}
