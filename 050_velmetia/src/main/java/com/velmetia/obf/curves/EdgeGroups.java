package com.velmetia.obf.curves;

import com.velmetia.obf.graph.PathList;

/**
 * The nodes whose edges are laid out, in groups taken in turn; each group lists its nodes.
 */
class EdgeGroups {
	private final PathList[] groups;

	EdgeGroups(PathList... groups) {
		this.groups = groups;
	}

	int size() {
		return groups.length;
	}

	Group getGroup(int index) {
		return new Group(groups[index]);
	}

	static final class Group {
		private final PathList nodes;

		Group(PathList nodes) {
			this.nodes = nodes;
		}

		PathList getEdges() {
			return nodes;
		}
	}
}
