package com.velmetia.obf.result;

import com.velmetia.obf.ast.Template;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.source.TextSource;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A parsed item as the result viewer shows it: the top-level nodes of the reverse engine's parse
 * result.
 */
public class ProjectItem {

	private final List<ResultNode> nodes;

	private final ResultContainer result;

	public ProjectItem(ResultContainer result) {
		this.nodes = EngineResultNode.roots(result);
		this.result = result;
	}

	/** The text the engine parsed (its result's target). */
	public TextSource getSource() {
		return result.getTarget();
	}

	/** The figures the engine keeps of the parse (its statistics). */
	public com.velmetia.obf.frontend.Statistics getProperties() {
		return result.getStatistics();
	}

	public Iterator<ResultNode> nodeIterator() {
		return nodes.iterator();
	}

	/** Whether the engine matched the parsed text. */
	public boolean isMatch() {
		return result.isMatch();
	}

	/** The number of nodes the engine matched. */
	public int getMatchCount() {
		return result.countMatched();
	}

	/** The templates the parse used: those its nodes were parsed with, in the order met. */
	public Set<Template> getTemplates() {
		Set<Template> templates = new LinkedHashSet<Template>();
		collectTemplates(nodes, templates);
		return templates;
	}

	private static void collectTemplates(List<ResultNode> nodes, Set<Template> templates) {
		for (ResultNode node : nodes) {
			if (node.getQueueElement().getTemplate() != null) {
				templates.add(node.getQueueElement().getTemplate());
			}
			collectTemplates(node.getChildren(), templates);
		}
	}
}
