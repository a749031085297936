/*
 * Callback that filter controls use to make their owner reapply filtering.
 */
package com.velmetia.diagrams.filter;

public interface Refreshable
{
	void refresh();
}
