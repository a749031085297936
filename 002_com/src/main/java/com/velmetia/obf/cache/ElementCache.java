package com.velmetia.obf.cache;

import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.frontend.Statistics;
import com.velmetia.obf.queue.ParseQueue;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the parsed nodes by template, start node, invocation and position. A node equal to a
 * registered one becomes its dependent and its child (its parent element): it shares the
 * registered node's results instead of being parsed again.
 */
public class ElementCache implements CacheStrategy {

	private final Map<List<Object>, ParseNode> parsed = new HashMap<List<Object>, ParseNode>();

	private int newScopeAccesses;

	private int parentScopeAccesses;

	private int templateScopeAccesses;

	private static List<Object> keyOf(ParseNode parseNode) {
		Template rule = parseNode.getRule();
		TreeNode handler = parseNode.getHandler();
		MacroInvocation invocation = parseNode.getIncludedRootNode();
		return Arrays.<Object>asList(rule, handler, invocation, parseNode.getPosition());
	}

	@Override
	public boolean addElement(ParseNode parseNode, ParseQueue context, ReverseFrontendParser parser, ErrorReporter reporter) {
		ParseNode earlier = this.parsed.get(keyOf(parseNode));
		if (earlier == null || earlier == parseNode) {
			this.newScopeAccesses++;
			return false;
		}
		// A hit below the same parent result counts for the parent scope, any other for the
		// template scope.
		if (earlier.getParentNode() == parseNode.getParentNode()) {
			this.parentScopeAccesses++;
		} else {
			this.templateScopeAccesses++;
		}
		earlier.addDependent(parseNode);
		earlier.addChild(parseNode);
		// An equal expansion's call gets the earlier node's results, as createChildNode links them.
		if (parseNode.getPredecessorNode() == null && parseNode.getParentNode() != null) {
			for (Iterator<ResultNode> iterator = earlier.resultNodeIterator(); iterator.hasNext();) {
				parser.linkNodes(parseNode.getParentNode(), iterator.next());
			}
		}
		// The child's caller goes on after each end the earlier node already reached.
		for (ResultNode end : earlier.getEnds()) {
			parser.resumeAfter(parseNode, end, context, reporter);
		}
		return true;
	}

	@Override
	public void registerTemplate(ParseNode parseNode, ErrorReporter reporter) {
		this.parsed.putIfAbsent(keyOf(parseNode), parseNode);
	}

	@Override
	public void writeStatistics(ResultContainer result) {
		Statistics statistics = result.getStatistics();
		statistics.put(Statistics.CACHE_NEW_SCOPE_ACCESSES, this.newScopeAccesses);
		statistics.put(Statistics.CACHE_PARENT_SCOPE_ACCESSES, this.parentScopeAccesses);
		statistics.put(Statistics.CACHE_TEMPLATE_SCOPE_ACCESSES, this.templateScopeAccesses);
	}
}
