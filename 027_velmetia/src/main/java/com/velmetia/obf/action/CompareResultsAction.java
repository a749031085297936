package com.velmetia.obf.action;

import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.display.HtmlResultView;
import com.velmetia.obf.display.ResultTreeView;
import com.velmetia.obf.display.ResultViewerFrame;
import com.velmetia.obf.compartment.NodeIndex;
import com.velmetia.obf.result.ResultNode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Compares the selected results by indexing their elements and shows the
 * elements that are different. Uses LinkedHashSets to preserve the order.
 */
public class CompareResultsAction extends AbstractAction {

	private final ResultTreeView resultPanel;

	public CompareResultsAction(ResultTreeView resultPanel) {
		super("Compare two results");
		this.resultPanel = resultPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		ResultViewerFrame window = this.resultPanel.getViewer().getFrame();
		// Guards the casts below: exactly two ResultNodes sharing one choice set.
		if (!isEnabled()) {
			JOptionPane.showMessageDialog(window,
					"You have to select two ResultNodes (that belong to the same template) first.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		Object[] items = this.resultPanel.getUserData();

		ResultNode node1 = (ResultNode) items[0];
		ResultNode node2 = (ResultNode) items[1];
		
		NodeIndex i1 = new NodeIndex(node1);
		NodeIndex i2 = new NodeIndex(node2);
		
		// Signatures of differing elements, in first-seen order, each kept once.
		Set visited = new LinkedHashSet();
		
		int i2pos = 0;
	    // Elements are compared by position using toString plus signature. With 3 and 5 elements,
	    // three pairs are compared here and the last two of the second list go to the loop below;
	    // if the first list is longer, its extra elements are compared against "null".
	    List<Element2> is1 = i1.getElements();
	    List<Element2> is2 = i2.getElements();
	    int i2size = is2.size();
		for (Element2 e1 : is1) {
			String s1 = e1.toString() + e1.getSymbol();
			String s2;
		    Element2 e2;
		    if (i2size>i2pos) {
		         e2 = is2.get(i2pos++);
			    s2 = e2.toString() + e2.getSymbol();
		    } else {
		        e2 = null;
		        s2 = "null";
		    }
			if (!s1.equals(s2)) {
				System.out.println(s1 + " vs " + s2);
				visited.add(e1.getSymbol());
				if (e2 != null)
					visited.add(e2.getSymbol());
			}
		}
		
		// remaining elements of the second result
		for (int i = i2pos; i < i2size; i++) {
	        // These elements have no partner in the first list, so their signatures are always
	        // recorded.
	        Element2 e1 = null;
	        Element2 e2 = is2.get(i);
		    System.out.println(e1 + " vs " + e2.toString());
            visited.add(e2.getSymbol());
            if (e2 != null)
                visited.add(e2.getSymbol());
		}
		// An empty set means every position matched.
		if (visited.size() == 0) {
			JOptionPane.showMessageDialog(window,
					"The results are identical.", "Comparison result", JOptionPane.INFORMATION_MESSAGE);

		} else {
		String title = "Comparing two results";
		    
		    // The first node's choices are enough because isEnabled requires both nodes to share
		    // the same instance.
		    Template set = node1.getQueueElement().getTemplate();
            HtmlResultView view = new HtmlResultView(this.resultPanel.getViewer(), set, visited);
            Component component = view.getComponent();
            this.resultPanel.getViewer().getFrame().getTabbedPane().addTab(title, component);

            // Registered so actions can find the view by its tab component.
            this.resultPanel.getViewer().getComponentTabs().put(component, view);
		}
	}

	private String formatAssignment(SingleAssignment as) {
		StringBuilder buf = new StringBuilder();
		// the engine's assignment names its target's literal and holds the values assigned to it
		buf.append(as.getTarget().getCache());
		buf.append(" := ");
		buf.append(as.firstAssignment().asString());
		return buf.toString();
	}

	/**
	 * Only if the 2 results belong to the same template (Rule)
	 * 
	 * @return true if enabled
	 */
	@Override
	public boolean isEnabled() {
		// True only for exactly two selected ResultNodes whose rules hold the identical choice set
		// instance.
		Object[] items = this.resultPanel.getUserData();
		if (items == null || items.length != 2)
			return false;

		ResultNode node1 = null;
		if (items[0] instanceof ResultNode) {
			node1 = (ResultNode) items[0];
		} else {
			return false;
		}
		ResultNode node2 = null;
		if (items[1] instanceof ResultNode) {
			node2 = (ResultNode) items[1];
		} else {
			return false;
		}

		// Reference comparison, not equals.
		// the template rule each node was parsed with
		if (node1.getQueueElement().getTemplate() == node2.getQueueElement().getTemplate()) {
			return true;
		}
		return false;
	}
}
