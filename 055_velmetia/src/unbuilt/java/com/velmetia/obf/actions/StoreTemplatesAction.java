/*
 * Exports the parse tree of the selected result tab as templates. It looks up the view for the
 * selected tab component. Only a ResultPanel whose tree is complete and holds at least one match
 * is added to a fresh TemplateExporter and stored.
 */
package com.velmetia.obf.actions;

import com.velmetia.obf.parse.ParseTree;
import com.velmetia.obf.templates.TemplateExporter;
import com.velmetia.obf.display.ResultPanel;
import com.velmetia.obf.display.TabView;
import com.velmetia.obf.display.TemplateEditor;
import com.velmetia.obf.viewer.ResultViewer;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * This class is responsible for the Store Templates action.
 */
public class StoreTemplatesAction extends AbstractAction {
  private final ResultViewer workspace;

  public StoreTemplatesAction(ResultViewer anWorkspace) {
    super("Store Templates");
    workspace = anWorkspace;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    TemplateEditor tf = workspace.getFrame();
    Component tabSelected = workspace.getFrame().getTabbedPane().getSelectedComponent();
    // A null view fails the instanceof test below, so the action then ends without any message.
    TabView p = (TabView) workspace.getComponentTabs().get(tabSelected);
    if (!(p instanceof ResultPanel)) {
      return;
    }
    ParseTree tree = ((ResultPanel) p).getSource();
    // A missing tree, an incomplete tree or one with no matches gets an error dialog instead of an
    // export.
    if (tree == null || !tree.isComplete() || tree.getMatchCount() == 0) {
      JOptionPane.showMessageDialog(tf, "This is only working if there is a complete match.",
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return;
    }
    TemplateExporter aExporter = new TemplateExporter();
    aExporter.addParseTree(tree);
    TemplateExporter.store(tf, aExporter);
  }
}
