package com.velmetia.obf.cache;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.queue.ParseQueue;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Decides whether a queued parse of a template at a position is needed, or whether an earlier
 * parse of the same template at the same position can stand in for it.
 */
public interface CacheStrategy {

	/**
	 * True when the node was taken over by an earlier parse and must not be parsed itself.
	 */
	boolean addElement(ParseNode parseNode, ParseQueue context, ReverseFrontendParser parser, ErrorReporter reporter);

	/**
	 * Records a parsed node that produced results, so later equal nodes can reuse them.
	 */
	void registerTemplate(ParseNode parseNode, ErrorReporter reporter);

	/**
	 * Writes the access counters into the statistics of the given result.
	 */
	void writeStatistics(ResultContainer result);
}
