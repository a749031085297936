package com.velmetia.obf.layout;

import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PointList;
import com.velmetia.labels.GraphLayoutBase;

/**
 * Merges the items of one layer into another layer according to an alignment.
 */
public class Aligner implements ComponentsMerger {

	/**
	 * Low bits of an alignment.
	 */
	private static final byte ALIGN_NONE_A = 0;
	/**
	 * Only the two low bits set the order. When both are set, the nodes go in front of a target
	 * item's nodes; any other low value appends them.
	 */
	private static final byte ALIGN_NONE_B = 1;
	
	private static final byte ALIGN_TWO = 2;
	
	/**
	 * Mask of the low bits; if all of them are set, the nodes are put in front of the
	 * nodes already in a target item.
	 */
	private static final byte ALIGN_MASK = ALIGN_NONE_A | ALIGN_NONE_B | ALIGN_TWO;

	private static final byte ALIGN_EIGHT = 8;
	
	/**
	 * Position bit: align with the start of the target.
	 */
	private static final byte ALIGN_SIXTEEN = 16;
	
	/**
	 * Position bit: align with the end of the target.
	 */
	private static final byte ALIGN_THIRTYTWO = 32;
	
	/**
	 * Position bit: center within the target.
	 */
	private static final byte ALIGN_SIXTYFOUR = 64;
	
	private static final byte ALIGN_MASK_SHIFT = 3;
	
	/**
	 * Mask of the position bits.
	 */
	private static final byte ALIGN_LIMIT = (ALIGN_SIXTYFOUR | ALIGN_THIRTYTWO | ALIGN_SIXTEEN | ALIGN_EIGHT);
	
	/**
	 * Puts new items for all components in front of the items of the target.
	 */
	public final static byte START = (byte) (ALIGN_NONE_B | ALIGN_NONE_A);
	
	/**
	 * Puts new items for all components after the items of the target.
	 */
	public final static byte START_ALT = ALIGN_NONE_A;
	
	/**
	 * Aligns all components with the start of the target.
	 */
	public final static byte LEFT = (byte) (ALIGN_TWO | ALIGN_SIXTEEN);
	
	/**
	 * Centers all components within the target.
	 */
	public final static byte CENTER = (byte) (ALIGN_TWO | ALIGN_SIXTYFOUR);
	
	/**
	 * Aligns all components with the end of the target.
	 */
	public final static byte END = (byte) (ALIGN_TWO | ALIGN_THIRTYTWO);
	
	/**
	 * Like {@link #LEFT}, but puts the nodes in front of the nodes already in each target item.
	 */
	public final static byte LEFT_FILL = (byte) (ALIGN_MASK | ALIGN_SIXTEEN);
	
	/**
	 * Like {@link #CENTER}, but puts the nodes in front of the nodes already in each target item.
	 */
	public final static byte CENTER_FILL = (byte) (ALIGN_MASK | ALIGN_SIXTYFOUR);
	
	/**
	 * Like {@link #END}, but puts the nodes in front of the nodes already in each target item.
	 */
	public final static byte END_FILL = (byte) (ALIGN_MASK | ALIGN_THIRTYTWO);

	/**
	 * The type of alignment to apply.
	 */
	private byte alignment;
	
	/**
	 * Defaults to LEFT, which appends the nodes of each source item to the target item at the same
	 * index.
	 */
	public Aligner()
	{
		this(LEFT);
	}

	/**
	 * Creates an instance of this class that is aligned with the given alignment.
	 * @param alignment The alignment to be performed.
	 */
	public Aligner(byte alignment) 
	{
		this.alignment = alignment;
	}
	
	/**
	 * @return Returns the alignment.
	 */
	public byte getAlignment() {
		return alignment;
	}
	
	/**
	 * @param alignment The alignment to set.
	 */
	public void setAlignment(byte alignment) {
		this.alignment = alignment;
	}

	/* (non-Javadoc)
	 * @see com.velmetia.obf.layout.ComponentsMerger#arrange(com.velmetia.labeling.GraphLayoutBase, com.velmetia.obf.layout.LayoutContext, com.velmetia.obf.layout.Layer, com.velmetia.obf.layout.Layer)
	 */
	public void arrange(GraphLayoutBase graph, LayoutContext context, Layer source, Layer target) 
	{
		// fill is false only when both low bits are set. LEFT is 2|16 = 18 and 18 & 3 = 2, so it
		// appends. LEFT_FILL is 19 and 19 & 3 = 3, so its nodes go in front.
		boolean fill = (getAlignment() & ALIGN_MASK) != ALIGN_MASK;
		
		// Matches the whole byte, so any combination not listed here falls to the default branch.
		switch (getAlignment()) {
		
			case LEFT:
			case LEFT_FILL:
				shiftElements(source, target, 0, fill);
				break;
			case END:
			case END_FILL:		
				shiftElements(source, target, target.size() - source.size(), fill);
				break;		
			case CENTER:
			case CENTER_FILL:
				// Integer division truncates toward zero. Target 5 and source 2 give shift 1.
				// Target 2 and source 5 give -1, which creates one new item in front.
				shiftElements(source, target, (target.size() - source.size()) / 2, fill);
				break;
			case START:
				// A shift of minus the source size gives each source item its own new item in
				// front of the existing ones.
				shiftElements(source, target, -source.size(), true);
				break;
			default:
				// Reached by START_ALT and by any unlisted value: each source item gets a new item
				// after the last existing one.
				shiftElements(source, target, target.size(), true);
				break;
		}
	}
	
	/**
	 * Moves the nodes of each item of the source layer into the item of the target layer
	 * at the same index plus the given shift. Missing target items are created.
	 * @param source the layer whose nodes are moved
	 * @param target the layer that receives the nodes
	 * @param positionShift the amount to move elements on the cross-side axis
	 * @param fill whether the nodes are appended after the nodes of each target item
	 *        instead of being put in front of them
	 */
	private void shiftElements(Layer source, Layer target, int positionShift, boolean fill)
	{
		int i;
		
		// A negative shift inserts new items in front of the items of the target
		int inserted = 0;
		// A negative shift must be no larger in size than source.size(), because
		// source.get(inserted) is read for each new item. After this loop the shift is 0.
		while (positionShift < 0) {
			target.insert(source.get(inserted).getType(), inserted);
			inserted++;
			positionShift++;
		}

		for (i = 0; i < source.size(); i++) {
			LayerItem vertTiny = source.get(i);
			
			// create enough elements to be able to index all of these given the shift
			LayerItem copy;

			// Existing items are reused; new ones are appended only while the target is too short
			// for the shifted index.
			while (target.size() <= i + positionShift) {
				target.insert(vertTiny.getType(), target.size());
			}

			copy = target.get(i + positionShift);
			if (fill) {
				// Appends the nodes of the source item in their order
				ChainLink currentLink = vertTiny.getPoints().head();
				while (currentLink != null) {
					copy.addNode(currentLink.getNode());
					currentLink = currentLink.getNext();
				}
			}
			else {
				// Walks the source backwards and moves each added node to the front,
				// so the nodes keep their order in front of the existing ones
				ChainLink currentLink;
				// Fetched once. It must be the list addNode extends, because its tail is taken as
				// the link just added.
				PointList points = copy.getPoints();

				for (currentLink = vertTiny.getPoints().tail(); currentLink != null; currentLink = currentLink.getPrev()) {
					copy.addNode(currentLink.getNode());
					ChainLink secondLink = points.tail();
					// Example: existing [x, y], source [a, b]. b gives [b, x, y], then a gives [a,
					// b, x, y].
					points.detach(secondLink);
					points.attach(secondLink);
				}
			}
		}
	}
}
