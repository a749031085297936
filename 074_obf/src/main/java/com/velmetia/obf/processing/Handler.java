package com.velmetia.obf.processing;

import com.velmetia.linking.ElementType;
import com.velmetia.linking.LinkEnd;

/**
 * A handler should process each {@link LinkEnd}.
 */
public abstract class Handler {

	public abstract ElementType getCategory();

	/**
	 * Process the particular {@link LinkEnd}, if accepted.
	 * 
	 * @param end The {@link LinkEnd} to process.
	 */
	public final void process(final LinkEnd end) {
		// Rejected ends are skipped silently, so perform only sees ends that accepts approved.
		// accepts runs anew on every call and nothing is cached.
		boolean accepts = accepts(end);
		if (!accepts) {
			return;
		}
		perform(end);
	}

	/**
	 * Check if this handler accepts this {@link LinkEnd}.
	 * 
	 * @param end The {@link LinkEnd} to check.
	 * @return true if it accepts, false else.
	 */
	protected abstract boolean accepts(LinkEnd end);

	/**
	 * Process the given {@link LinkEnd}
	 * 
	 * @param end The {@link LinkEnd} to process.
	 */
	protected abstract void perform(LinkEnd end);
}
