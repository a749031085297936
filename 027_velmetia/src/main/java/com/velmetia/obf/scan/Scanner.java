package com.velmetia.obf.scan;

import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.result.EngineResultNode;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans parse results for a solution: the assignments the engine's handlers made for the scanned
 * nodes (each node's assignment map). The engine parses no node again, so a scan retries nothing;
 * the reporter configuration it is given is kept for the scan's reports, which the engine makes
 * none of.
 */
public class Scanner {

	private ErrorReporter.Configuration config;

	public void setConfig(ErrorReporter.Configuration config) {
		this.config = config;
	}

	public List<Assignment> scan(ProjectItem project, ResultNode node) {
		return scan(project, Collections.singletonList(node));
	}

	public List<Assignment> scan(ProjectItem project, List<ResultNode> nodes) {
		List<Assignment> solution = new ArrayList<Assignment>();
		for (ResultNode node : nodes) {
			if (node instanceof EngineResultNode && ((EngineResultNode) node).getEngineNode().getSource() != null) {
				solution.addAll(((EngineResultNode) node).getEngineNode().getSource().unmodifiableAssignments());
			}
		}
		return solution;
	}
}
