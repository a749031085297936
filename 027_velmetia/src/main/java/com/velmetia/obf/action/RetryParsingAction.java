package com.velmetia.obf.action;

import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultViewerFrame;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.obf.scan.Scanner;
import com.velmetia.obf.solution.SolutionDialog;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Performs a new parse of the selected failed result.
 */
public class RetryParsingAction extends AbstractAction {

	private final ResultTreeView resultPanel;

	public RetryParsingAction(ResultTreeView resultPanel) {
		super("Retry Parsing");
		this.resultPanel = resultPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		ResultViewerFrame window = this.resultPanel.getViewer().getFrame();
		// Only a ResultNode selection is accepted.
		Object selectedObject = this.resultPanel.getSelectedValue();
		ResultNode selectedNode = null;
		if (selectedObject instanceof ResultNode) {
			selectedNode = (ResultNode) selectedObject;
		}
		if (selectedNode == null) {
			JOptionPane.showMessageDialog(window,
					"You have to select a ResultNode first.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Only failed results are retried; the engine keeps no error, a node it matched did not fail.
		if (selectedNode.isComplete()) {
			JOptionPane.showMessageDialog(window,
					"The selected ResultNode did not fail.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Scanner scanner = new Scanner();
		scanner.setConfig(this.resultPanel.getViewer().getConfig());
		ProjectItem project = this.resultPanel.getProjectItem();
		// Scans the selected node alone.
		List<Assignment> solution = scanner.scan(project, selectedNode);

		// A solution is shown only when the project matches and at least one assignment was found.
		if (!project.isMatch() || solution.size() <= 0) {
			JOptionPane.showMessageDialog(window,
					" The handlers were unable to fix the error :-/.",
					"Fixing Failed.", JOptionPane.INFORMATION_MESSAGE);
		} else {
			new SolutionDialog(window, solution, "Scannend 1 result").setVisible(true);
			// The selection is cleared only after solutions were shown.
			this.resultPanel.setSelectedIndex(-1);
		}
        // A result tab for the project is added in both outcomes.
        this.resultPanel.getViewer().addResultTab(project);
	}

}
