/*
 * Represents a link end spanning offsets in a source or template resource, keeping the fragment
 * text and the parsed start and end offsets in step. setFragment turns text into offsets, while
 * setRange, setStart and setEnd write offsets back as "start,end" text.
 */
package com.velmetia.linking;

import org.eclipse.core.resources.IFile;

import com.velmetia.logging.LogMessage;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.linking.ResourceUtil;

/**
 * Class for a link range object.
 * 
 */
public class LinkRange extends LinkEnd {
	private static final long serialVersionUID = 205394729243679047L;

	private int start;
	private int end;

	/**
	 * Only SOURCE, TEMPLATE or null are accepted; any other type throws IllegalArgumentException
	 * before the stored type changes.
	 */
	@Override
	public void setType(ElementType type) {
		if (type != null) {
			switch (type) {
			case SOURCE:
			case TEMPLATE:
				//type is OK
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		super.setType(type);
	}

	// a fragment is either "start" or "start,end"
	@Override
	public void setFragment(String fragment) {
		// The text is stored before parsing, so text that cannot be parsed is kept while both
		// offsets drop to 0: "10,25" gives 10 and 25, "abc" gives 0 and 0.
		super.setFragment(fragment);
		if (fragment == null) {
			start = 0;
			end = 0;
		} else {
			try {
				int tmp = fragment.indexOf(",");
				// A comma at index 0 falls to the single-number branch, where ",5" fails to parse
				// and zeroes both offsets.
				if (tmp > 0) {
					String s = fragment.substring(0, tmp);
					String e = fragment.substring(tmp + 1, fragment.length());

					start = Integer.parseInt(s);
					end = Integer.parseInt(e);
				} else {
					start = Integer.parseInt(fragment);
				}
			} catch (NumberFormatException e) {
				start = 0;
				end = 0;
			}
			catch (Exception e) {
				start = 0;
				end = 0;
			}
		}
	}

	@Override
	public IFile getFile() {
		// Template ends yield null; other ends are looked up as workspace files instead of through
		// the inherited lookup.
		if (ElementType.TEMPLATE.equals(getType())) {
			return null;
		}
		return ResourceUtil.getWorkspaceFile(getPath());
	}

	public void setRange(int initialStart, int finalEnd) {
		// Writes the text through the inherited setter so it is not parsed again, then sets the
		// offsets directly.
		super.setFragment(initialStart + "," + finalEnd);
		if (start != initialStart) {
			start = initialStart;
		}
		if (end != finalEnd) {
			end = finalEnd;
		}
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
		setRange(start, end);
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) throws IllegalArgumentException {
		// A negative end, or one before start, is logged and ignored, leaving the range unchanged.
		if (end < 0 || end < start) {
			StatusLog.getInstance().log3(LogMessage.Severity.ERROR,
					"Internal error in linking API. Range [" + start + ", " + end + "] ");
			return;
		}
		this.end = end;
		setRange(this.start, end);
	}

	public int getLength() {
		// An absolute difference, so start 8 and end 3 still report a length of 5.
		return Math.abs(end - start);
	}

	public boolean contains(int position) {
		if (position < 0) {
			return false;
		} else if (start <= position && position <= end) {
			return true;
		}
		return false;
	}

	@Override
	protected int compareFragments(LinkEnd end) {
		if (end instanceof LinkRange) {
			LinkRange range = (LinkRange) end;
			if (this.start != range.getStart()) {
				return this.start - range.getStart() > 0 ? 1 : -1;
			} else if (this.end != range.getEnd()) {
				return this.end - range.getEnd() > 0 ? 1 : -1;
			}
		}
		return 0;
	}

	public LinkRange copyRange() {
		LinkRange copy = new LinkRange();
		copy.setType(getType());
		copy.setPath(getPath());
		// Fragment text, start and end are copied as they are, unchecked, so the copy equals the
		// original even for a start-only fragment or an end before the start.
		copy.setFragment(getFragment());
		copy.start = start;
		copy.end = end;
		return copy;
	}

	@Override
	public LinkEnd copy() {
		return copyRange();
	}
}
