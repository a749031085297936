package com.velmetia.delimiter;

import com.velmetia.ast.TextNode;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.LiteralElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Delimiter information of a source: the delimited ranges found in the text, and the literals
 * that were matched right before an end delimiter of a template. An empty index knows no ranges,
 * so every end it is asked for is unknown.
 */
public class DelimiterIndex {

	/**
	 * Start offset of each delimited range mapped to the offset just past its end.
	 */
	private final TreeMap<Integer, Integer> ranges = new TreeMap<Integer, Integer>();

	private final List<LiteralElement> entries = new ArrayList<LiteralElement>();

	void addPair(int start, int end) {
		ranges.put(start, end);
	}

	public void addEntry(LiteralElement literal) {
		entries.add(literal);
	}

	/**
	 * Returns the end of the delimited range that follows the last match of the given text before
	 * the node's depth, or -1 when that end is unknown.
	 */
	public int resolveEnd(TextSource source, TreeNode node, TextNode previousText, WalkContext walkContext) {
		LiteralElement last = null;
		for (LiteralElement entry : entries) {
			if (entry.getLiteralNode() == previousText && entry.getPosition() <= node.getDepth()
					&& (last == null || entry.getPosition() > last.getPosition())) {
				last = entry;
			}
		}
		if (last == null) {
			return -1;
		}
		Map.Entry<Integer, Integer> range = ranges.ceilingEntry(last.getPosition() + last.length2());
		return range == null ? -1 : range.getValue();
	}
}
