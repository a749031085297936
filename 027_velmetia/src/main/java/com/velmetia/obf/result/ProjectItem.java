package com.velmetia.obf.result;

import com.velmetia.obf.frontend.ResultContainer;

import java.util.Iterator;
import java.util.List;

/**
 * A parsed item as the result viewer shows it: the top-level nodes of the reverse engine's parse
 * result.
 */
public class ProjectItem {

	private final List<ResultNode> nodes;

	public ProjectItem(ResultContainer result) {
		this.nodes = EngineResultNode.roots(result);
	}

	public Iterator<ResultNode> nodeIterator() {
		return nodes.iterator();
	}
}
