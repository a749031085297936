/*
 * Lays out the result browsing panel as nested split panes: a left side holding the result tree
 * above two rows of filter controls, and a right side split between an HTML detail view and a
 * vertical split of an HTML summary over a plain text area. Each component is built lazily by its
 * getter on first call and cached, and the constructor's two calls assemble the whole hierarchy by
 * pulling the getters in turn. The public getters hand out the tree, editors, text area and filter
 * controls; the pane itself registers no listeners on them.
 */
package com.velmetia.obf.display;

import com.velmetia.obf.choice.ChoiceSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;

public class ResultsPane extends JSplitPane {

   
    private JEditorPane detailEditor = null;
    private JEditorPane summaryEditor = null;
    private JTree resultTree = null;
    private JScrollPane treeScrollPane = null;
    private JScrollPane detailScrollPane = null;
    private JScrollPane summaryScrollPane = null;
    private JPanel leftPanel = null;
        private JPanel radioPanel = null;
        private JPanel filterPanel = null;
            private JRadioButton completesRadio = null;
            private JRadioButton validsRadio = null;
            private JRadioButton allRadio = null;
            private JRadioButton filteredRadio = null;
    private JSplitPane rightSplit = null;
    private JComboBox typeComboBox = null;
    private JScrollPane textAreaScrollPane = null;
    private JTextArea textArea = null;
    private JSplitPane detailSplit = null;
    private JCheckBox nonEmptyCheckBox = null;
    public ResultsPane() {
        super();
        setLeftComponent(getLeftPanel());
        setRightComponent(getRightSplit());
        // The divider starts 240 pixels from the left, giving the tree side that width.
        setDividerLocation(240);
    }

    private JPanel getLeftPanel() {
        if(leftPanel == null) {
            // The minimum width is forced to 20 pixels so the divider can push the tree side
            // almost closed, rather than stopping at the width its contents would demand.
            leftPanel = new JPanel() {
                @Override
                public Dimension getMinimumSize() {
                    Dimension parMinDim=super.getMinimumSize();
                    parMinDim.width = 20;
                    return parMinDim;
                }
            };
            leftPanel.setLayout(new BorderLayout());
            leftPanel.add(getTreeScrollPane(), BorderLayout.CENTER);
            // Filter rows stack vertically: the radio buttons first, then the non-empty checkbox
            // beside the type box.
            JPanel filters=new JPanel();
            filters.setLayout(new BoxLayout(filters,BoxLayout.Y_AXIS));
            
                filters.add(getRadioPanel());
                filters.add(getFilterPanel());

            leftPanel.add(filters, BorderLayout.SOUTH);
            
        }
        return leftPanel;
    }

    private JScrollPane getTreeScrollPane() {
        if (treeScrollPane == null) {
            treeScrollPane = new JScrollPane();
            treeScrollPane.setViewportView(getResultTree());
        }
        return treeScrollPane;
    }

    public JTree getResultTree() {
        if (resultTree == null) {
            // The tree is a ResultTree, so nodes get its custom labels and numpad-star expansion,
            // though the getter's return type is plain JTree.
            resultTree = new ResultTree();
        }
        return resultTree;
    }

    private JScrollPane getDetailScrollPane() {
        if (detailScrollPane == null) {
            detailScrollPane = new JScrollPane();
            detailScrollPane.setViewportView(getDetailEditor());
        }
        return detailScrollPane;
    }

    public JEditorPane getDetailEditor() {
        if (detailEditor == null) {
            detailEditor = new JEditorPane();
            detailEditor.setContentType("text/html");
            detailEditor.setEditable(false);
            // The detail view starts out with an empty HTML body.
            detailEditor.setText("<html><body>                                             </body>  </html>");
        }
        return detailEditor;
    }

    public JEditorPane getSummaryEditor() {
        if (summaryEditor == null) {
            summaryEditor = new JEditorPane();
            summaryEditor.setContentType("text/html");
            summaryEditor.setEditable(false);
        }
        return summaryEditor;
    }

    private JScrollPane getSummaryScrollPane() {
        if (summaryScrollPane == null) {
            summaryScrollPane = new JScrollPane();
            summaryScrollPane.setViewportView(getSummaryEditor());
            this.setSize(400, 20);
        }
        return summaryScrollPane;
    }

    private JPanel getRadioPanel() {
        if(radioPanel == null) {
            radioPanel = new JPanel();
            radioPanel.setLayout(new BoxLayout(radioPanel,BoxLayout.X_AXIS));
            radioPanel.add(getCompletesRadio(), null);
            radioPanel.add(getValidsRadio(), null);
            radioPanel.add(getFilteredRadio(), null);
            radioPanel.add(getAllRadio(), null);
            // The group lets at most one of the four radios be selected; none is selected until
            // one is clicked or set.
            ButtonGroup bgroup=new ButtonGroup();
            bgroup.add(getCompletesRadio());
            bgroup.add(getValidsRadio());
            bgroup.add(getFilteredRadio());
            bgroup.add(getAllRadio());
        }
        return radioPanel;
    }

    private JPanel getFilterPanel() {
        if (filterPanel == null) {
            filterPanel = new JPanel();
            filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
            filterPanel.add(getNonEmptyCheckBox(), null);
            filterPanel.add(getTypeComboBox(), null);
        }
        return filterPanel;
    }

    /**
     * Radio and checkbox getters create the control with its label once; the panels and every
     * caller share that same instance.
     */
    public JRadioButton getCompletesRadio() {
        if (completesRadio == null) {
            completesRadio = new JRadioButton();
            completesRadio.setText("completes");
        }
        return completesRadio;
    }

    public JRadioButton getValidsRadio() {
        if (validsRadio == null) {
            validsRadio = new JRadioButton();
            validsRadio.setText("valids");
        }
        return validsRadio;
    }

    public JCheckBox getNonEmptyCheckBox() {
        if (nonEmptyCheckBox == null) {
            nonEmptyCheckBox = new JCheckBox();
            nonEmptyCheckBox.setText("only non-empty");
        }
        return nonEmptyCheckBox;
    }

    public JRadioButton getAllRadio() {
        if (allRadio == null) {
            allRadio = new JRadioButton();
            allRadio.setText("all");
        }
        return allRadio;
    }

    public JRadioButton getFilteredRadio() {
        if (filteredRadio == null) {
            filteredRadio = new JRadioButton();
            filteredRadio.setText("filtered");
        }
        return filteredRadio;
    }

    private JSplitPane getRightSplit() {
        if (rightSplit == null) {
            rightSplit = new JSplitPane();
            rightSplit.setLeftComponent(getDetailScrollPane());
            rightSplit.setRightComponent(getDetailSplit());
            // The detail view gets the first 400 pixels of the right side; the summary and text
            // area share the rest.
            rightSplit.setDividerLocation(400);
        }
        return rightSplit;
    }

    public JComboBox getTypeComboBox() {
        if (typeComboBox == null) {
            typeComboBox = new JComboBox();
            // The renderer shows a choice set's name instead of its toString; other values keep
            // the default text.
            typeComboBox.setRenderer(new DefaultListCellRenderer(){
                @Override
                public Component getListCellRendererComponent(JList list,
                        Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    Component comp=super.getListCellRendererComponent(
                            list, value, index, isSelected, cellHasFocus);
                    if (value instanceof ChoiceSet) {
                        this.setText(((ChoiceSet)value).getName());
                    }
                    return comp;
                }
                
            });
        }
        return typeComboBox;
    }

    private JScrollPane getTextAreaScrollPane() {
        if (textAreaScrollPane == null) {
            textAreaScrollPane = new JScrollPane(getTextArea());
        }
        return textAreaScrollPane;
    }

    public JTextArea getTextArea() {
        if (textArea == null) {
            textArea = new JTextArea();
            textArea.setEditable(false);
        }
        return textArea;
    }

    public JSplitPane getDetailSplit() {
        if(detailSplit == null) {
            detailSplit = new JSplitPane();
            detailSplit.setLayout(new BorderLayout());
            detailSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
            // A resize weight of 0.8 gives the summary above 80 percent of any extra height and
            // the text area below the remaining 20 percent.
            detailSplit.setResizeWeight(0.8);
            detailSplit.setLeftComponent(getSummaryScrollPane());
            detailSplit.setRightComponent(getTextAreaScrollPane());
        }
        return detailSplit;
    }

}
