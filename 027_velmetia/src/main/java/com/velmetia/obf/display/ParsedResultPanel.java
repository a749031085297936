package com.velmetia.obf.display;

import com.velmetia.obf.result.ProjectItem;
import com.velmetia.obf.result.ResultNode;
import com.velmetia.presenter.NodeElementSource;
import com.velmetia.presenter.RuleTreeModel;
import com.velmetia.obf.viewer.ResultViewer;

/**
 * Panel showing a single parsed result.
 */
public class ParsedResultPanel extends ResultTreeView {

	/**
	 * Holds only the node passed to the constructor.
	 */
	private final CachedTreeModel treeModel;
	
	/**
	 * Tree model holding only the given result node.
	 */
	private final class CachedTreeModel extends RuleTreeModel {

		private ProjectItem	root;

		/**
		 * The node is sorted into every list whose flag it has, so it may land in several lists at
		 * once; the shown list starts as all nodes.
		 */
		private CachedTreeModel(ProjectItem project, ResultNode node) {
			this.root = project;
			this.detailCache.put(node, new NodeElementSource(node));
			this.allNodes.add(node);
			if(node.isComplete()) {
				this.completeNodes.add(node);
			}
			if(node.getCompartment().isValid()) {
				this.validNodes.add(node);
			}
			if(node.isRetry()) {
				this.filteredNodes.add(node);
			}
			this.current = this.allNodes;
			// Fired after the lists are filled so listeners see the node.
			fireStructureChanged();
		}

		@Override
		public Object getRoot() {
			return this.root;
		}
	}

	/**
	 * @param project root project item
	 */
	public ParsedResultPanel(ResultViewer context, ProjectItem project, ResultsPane owner, ResultNode pNode) {
		super(context, owner, project);
		// Assigned before initialize() so that createPresenter() returns this model and not null
		// if it is called from there.
		this.treeModel = new CachedTreeModel(project, pNode);
		init();
	}

	@Override
	protected RuleTreeModel createTreeModel() {
		return this.treeModel;
	}

}
