/*
 * A queue order with no preference among parse nodes, whose isDone never signals that work is
 * finished.
 */
package com.velmetia.obf.order;

import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.queue.ParseQueue;

public class ZeroOrder extends ParseQueue {

	@Override
	public boolean isDone() {
		return false;
	}

	// Reports every pair as equal.
	@Override
	public int compare(ParseNode left, ParseNode right) {
		return 0;
	}

}
