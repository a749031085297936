package com.velmetia.obf.edgelabel;

/**
 * Times (ms) and counts of one compaction run.
 */
public class CompactionStats {
	public int splitTime;
	public int compactTime;
	public int applyTime;
	public int dummyNodes;
	public int edgeCount;
	public int labelCount;
	public int iterations;
	/** The summed lengths of the constraint edges after the run. */
	public int cost;
	public double maxShift;
	/** The mean shift of the split nodes. */
	public double deviation;
}
