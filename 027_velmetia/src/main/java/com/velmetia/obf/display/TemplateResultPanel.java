package com.velmetia.obf.display;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.result.ProjectItem;
import com.velmetia.presenter.RuleTreeModel;
import com.velmetia.presenter.FilteredTreeModel;
import com.velmetia.obf.viewer.ResultViewer;

/**
 * Panel displaying parses related to a template.
 */
public class TemplateResultPanel extends ResultTreeView {

	/**
	 * Model filtered by the given choice set.
	 */
	private final FilteredTreeModel resultTreeView;

	/**
	 * @param key the choice set used as filter key
	 */
	public TemplateResultPanel(ResultViewer context, ResultsPane owner, ProjectItem project, Template key) {
		super(context, owner, project);
		// Created before initialize() so that createPresenter() returns this model.
		this.resultTreeView = new FilteredTreeModel(project, key);
		init();
	}

	@Override
	protected RuleTreeModel createTreeModel() {
		return this.resultTreeView;
	}

}
