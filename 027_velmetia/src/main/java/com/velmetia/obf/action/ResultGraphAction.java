package com.velmetia.obf.action;

import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.render.ResultGraph;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shows the result graph of the project in the given mode.
 */
public class ResultGraphAction extends AbstractAction {

	private static Boolean cachedFlag;

	private final ResultTreeView resultPanel;
    private final ResultGraph.PathMode mode;

	/**
	 * @param mode which part of the result graph to show
	 */
	public ResultGraphAction(ResultTreeView resultPanel, ResultGraph.PathMode mode) {
        this.mode = mode;

        // The action name depends on the mode; a mode without a case leaves the name unset.
        switch (mode) {
        case DEFAULT:
            putValue(NAME, "Show result graph");
            break;
        case CHOSEN_PATH_ONLY:
            putValue(NAME, "Show best matching path");
            break;
        case REACHABLE_GRAPH:
            putValue(NAME, "Show result graph containing only nodes that are reachable with the best match.");
           break; 
        }
        this.resultPanel = resultPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
        ProjectItem project = this.resultPanel.getProjectItem();
        // The graph instance is not kept.
        new ResultGraph(project, this.resultPanel.getViewer(), this.mode);
	}

}
