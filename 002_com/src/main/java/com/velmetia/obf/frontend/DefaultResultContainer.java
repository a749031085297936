/*
 * Holds a root flag and its own list of result nodes, and passes element adding, template
 * registration and statistics writing to an ElementCache it creates per instance. The base class's
 * linked child list is kept apart from the node list returned here.
 */
package com.velmetia.obf.frontend;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.cache.CacheStrategy;
import com.velmetia.obf.cache.ElementCache;
import com.velmetia.obf.queue.ParseQueue;
import com.velmetia.obf.reporting.ErrorReporter;

public class DefaultResultContainer extends ResultContainer implements
		CacheStrategy {
	private final CacheStrategy cacheStrategy;
	private final List<ResultNode> nodes;
	private final boolean root;

	/**
	 * Uses the plugin's shared preferences and marks the container as not cacheable.
	 */
	public DefaultResultContainer(boolean root, boolean complete) {
		this(root, complete, false, ReversePlugin.getInstance()
				.getPreferences());
	}

	public DefaultResultContainer(boolean root, boolean complete,
			boolean cacheable, IEclipsePreferences node) {
		super(complete, cacheable, node);
		this.root = root;
		// Each container gets its own cache, so caching never spans two containers.
		this.cacheStrategy = new ElementCache();
		this.nodes = new ArrayList();
	}

	@Override
	public boolean isRoot() {
		return this.root;
	}

	@Override
	public List<ResultNode> getNodes() {
		// Returns the live list, so callers' changes are seen by this container; adding children
		// through addChild does not touch it.
		return this.nodes;
	}

	@Override
	public boolean addElement(ParseNode parseNode, ParseQueue context,
			ReverseFrontendParser parser, ErrorReporter reporter) {
		return this.cacheStrategy
				.addElement(parseNode, context, parser, reporter);
	}

	@Override
	public void writeStatistics(ResultContainer result) {
		this.cacheStrategy.writeStatistics(result);
	}

	@Override
	public void registerTemplate(ParseNode parseNode, ErrorReporter reporter) {
		this.cacheStrategy.registerTemplate(parseNode, reporter);
	}
}
