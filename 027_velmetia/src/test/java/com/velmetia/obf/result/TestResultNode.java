package com.velmetia.obf.result;

import com.velmetia.obf.choice.ChoiceSet;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.directive.MacroCallDirective;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A result node for the viewer's tests, its values set by the test.
 */
public class TestResultNode implements ResultNode {

	private final String name;
	public int length, terminals, index, position;
	public boolean complete, retry;
	public Compartment compartment;
	public MacroCallDirective macro;
	public final List<ResultNode> children = new ArrayList<>();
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
			public MacroCallDirective getMacroCall() { return macro; }
			public ChoiceSet getChoices() { return ChoiceSet.NONE; }
		};
	}
	public RuleElement getDefinition() { return getRuleElement(); }
	public Compartment getContent() { return compartment; }
	public Compartment getDetail() { return null; }
	public int getChildCount() { return children.size(); }
	public List<ResultNode> getChildren() { return children; }
	public int getSequentialChildCount() { return sequentials.size(); }
	public List<ResultNode> getSequentialChildren() { return sequentials; }
	public Compartment getCompartment() { return compartment; }
	public boolean isComplete() { return complete; }
	public boolean isRetry() { return retry; }
	public com.velmetia.obf.queue.ParserQueueElement getQueueElement() { return null; }
	public Compartment getState() { return compartment; }
	public String toString() { return name; }

	/** A compartment for the viewer's tests. */
	public static class TestCompartment implements Compartment {
		public boolean valid;
		public Compartment parent;
		public final List<Object> elements = new ArrayList<>();
		public int end;

		public boolean isValid() { return valid; }
		public Compartment getParent() { return parent; }
		public Iterator<?> elementIterator() { return elements.iterator(); }
		public int getChildCount() { return 0; }
		public Iterator<Compartment> children() { return java.util.Collections.emptyIterator(); }
		public int getEndPosition() { return end; }
	}
}
