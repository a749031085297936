/*
 * Gathers child result nodes for a call and links an optional InitialAssignment to it both ways;
 * boolean conversion and both comparisons throw UnsupportedOperationException, and release drops
 * only the attachment, keeping the children.
 */
package com.velmetia.obf.lattice;

import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.logic.TriState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// A CallValue holds child result nodes and an optional attachment. It cannot
// be converted to a boolean or compared.

public class CallValue implements Value {
	private static final long serialVersionUID = 1L;
	private List<ResultNode> children;
	private InitialAssignment attachment;

	public void addChild(ResultNode child){
		// The list is created on first add, so a value with no children holds no list at all.
		if(this.children == null){
			children = new ArrayList<>();
		}
		this.children.add(child);
	}
	
	public List<ResultNode> getChildren(){
		if(this.children == null){
			// Empty case returns a shared immutable list; otherwise the live backing list is
			// returned, so a caller's edits change this value.
			return(Collections.emptyList());
		}else{
			return(this.children);
		}
	}

	@Override
	public boolean asBoolean() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String asString() {
		final int count = (this.children == null) ? 0 : this.children.size();
		return(new StringBuilder().append("<< call with").append(count).append(" children >>").toString());
	}

	@Override
	public TriState compareString(String string) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TriState compareValue(Value other) {
		throw new UnsupportedOperationException();
	}

	// Detaches the previous attachment and links the new one back to this value.
	public boolean setAttachment(InitialAssignment attachment) {
		boolean changed = false;
		if (this.attachment != attachment) {
			final InitialAssignment oldAttachment = this.attachment;
			if (this.attachment != null) {
				// Cleared before the old attachment is told, so a call back into
				// setAttachment(null) from it hits the identity check and stops.
				this.attachment = null;
				oldAttachment.setValue(null);
			}
			this.attachment = attachment;
			if (attachment != null) {
				attachment.setValue(this);
			}
			changed = true;
		}
		return changed;
	}
	
	public InitialAssignment getAttachment() {
		return this.attachment;
	}
	
	@Override
	public void release() {
		this.setAttachment(null);
	}
}
