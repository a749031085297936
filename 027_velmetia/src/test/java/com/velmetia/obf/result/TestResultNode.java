package com.velmetia.obf.result;

import com.velmetia.obf.compartment.Compartment;

import java.util.ArrayList;
import java.util.List;

/**
 * A result node for the viewer's tests, its values set by the test.
 */
public class TestResultNode implements ResultNode {

	private final String name;
	public int length, terminals, index, position;
	public boolean complete, retry;
	public Boolean valid;
	public final List<ResultNode> sequentials = new ArrayList<>();

	public TestResultNode(String name) {
		this.name = name;
	}

	public int getLength() { return length; }
	public int getTerminalCount() { return terminals; }
	public RuleElement getRuleElement() {
		return new RuleElement() {
			public int getIndex() { return index; }
			public int getPosition() { return position; }
		};
	}
	public int getSequentialChildCount() { return sequentials.size(); }
	public List<ResultNode> getSequentialChildren() { return sequentials; }
	public Compartment getCompartment() { return valid == null ? null : () -> valid; }
	public boolean isComplete() { return complete; }
	public boolean isRetry() { return retry; }
	public String toString() { return name; }
}
