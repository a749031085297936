package com.velmetia.obf.action;

import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.display.TabView;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultViewerFrame;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.viewer.ResultViewer;
import com.velmetia.obf.scan.Scanner;
import com.velmetia.obf.solution.SolutionDialog;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Retries parsing of all considered results of the selected tab.
 */
public class AutoRetryAllAction extends AbstractAction {

    private final ResultViewer context;

	public AutoRetryAllAction(ResultViewer context) {
		super("Auto Retry All Considered Results");
        this.context = context;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
        ResultViewerFrame window = this.context.getFrame();
        // The selected tab is found through the component map; any tab that is not a
        // ResultTreeView makes the action do nothing.
        TabView tab = this.context.getComponentTabs().get(this.context.getFrame().getTabbedPane().getSelectedComponent());
        if (!(tab instanceof ResultTreeView)) {
            return;
        }

        ResultTreeView panel = (ResultTreeView) tab;
        List<ResultNode> resultList = panel.getResultList();
        // Null and empty lists both report an error and stop before any scan.
        if (resultList == null || resultList.size() == 0) {
            JOptionPane.showMessageDialog(window,
                "There are no results that are considered to be parsed again.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Scanner scanner = new Scanner();
        // The config must be set before scanning.
        scanner.setConfig(this.context.getConfig());
        ProjectItem project = panel.getProjectItem();
        List<Assignment> solution = scanner.scan(project, resultList);

        StringBuilder buf = new StringBuilder("Scanned ").append(resultList.size()).append(" result(s)");
        // A solution is shown only when the project matches and the list is non-null and
        // non-empty.
        if (!project.isMatch() || solution == null || solution.size() <= 0) {
            buf.append(", did not find any solution :-/.");
            JOptionPane.showMessageDialog(window, buf.toString(), "Solution(s)", JOptionPane.INFORMATION_MESSAGE);
        } else {
            new SolutionDialog(window, solution, buf.toString()).setVisible(true);
            // The selection is cleared only after solutions were shown.
            panel.setSelectedIndex(-1);
        }

        // A result tab for the project is added in both outcomes.
        this.context.addResultTab(project);
	}

}
