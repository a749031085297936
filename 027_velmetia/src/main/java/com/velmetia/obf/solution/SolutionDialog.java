package com.velmetia.obf.solution;

import com.velmetia.obf.assignment.Assignment;

import java.awt.Frame;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the assignments a scan found, one a line, under the scan's title.
 */
public class SolutionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public SolutionDialog(Frame owner, List<Assignment> solution, String title) {
		super(owner, title, true);
		add(new JScrollPane(new JList<Object>(solution.toArray())));
		setSize(400, 300);
		setLocationRelativeTo(owner);
	}
}
