package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.obf.decorations.OpenArrowDecoration;
import com.velmetia.diagram.locators.OffsetConnectionLocator;

import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;

/**
 * A labeled connection, differs from a {@link PolylineConnection} only by adding a
 * label to it.
 */
public class LabeledConnection extends PolylineConnection {

	private Label label;

	/**
	 * Creates a connection without a label.
	 */
	public LabeledConnection() {
		this(null);
	}

	/**
	 * Creates a connection with a label.
	 * 
	 * @param text
	 *            The label's text.
	 */
	public LabeledConnection(String text) {
		// arrows on target
		PolylineDecoration pd = new OpenArrowDecoration();
		// The arrow template is scaled 14 long and 6 each side, so the arrow is 12 across.
		pd.setScale(14, 6);
		setTargetDecoration(pd);

		label = new Label();
		// The no-argument constructor passes null here as the label text.
		setLabelText(text);
		add(label, new OffsetConnectionLocator(this, OffsetConnectionLocator.MIDDLE), 1);
	}

	/**
	 * Sets the text of the label of the connection.
	 * 
	 * @param s
	 *            Text to set.
	 */
	public void setLabelText(String s) {
		label.setText(s);
	}


}
