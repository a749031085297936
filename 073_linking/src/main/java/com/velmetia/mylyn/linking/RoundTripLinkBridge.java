/*
 * Plugs round-trip links into Mylyn's context model as their own content type, mapping a link to
 * its handle and a handle back to a link through the active index that LinkingManager supplies.
 * Links are flat here: they have no parent or children, are never landmarks or documents and have
 * no handle for an offset in a resource.
 */
package com.velmetia.mylyn.linking;

import java.util.Collections;
import java.util.List;

import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionElement;

public class RoundTripLinkBridge extends AbstractContextStructureBridge {

	public static final String CONTENT_TYPE = "umllab-roundtrip-link";
	
	public static final String BRIDGE_ID = "com.velmetia.mylyn.linking.umllab-roundtrip-link";
	
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public String getHandleIdentifier(final Object object) {
		return (object instanceof RoundTripLink) ? ((RoundTripLink)object).getHandleIdentifier() : null;
	}

	@Override
	public String getParentHandle(final String handle) {
		return null;
	}

	@Override
	public Object getObjectForHandle(final String handle) {
		final RoundTripLinkIndex index = LinkingManager.getInstance().getActiveIndex();
		// With no active index every handle resolves to null; a handle with the link prefix that
		// does not parse makes getOrParseLink throw IllegalArgumentException.
		return index == null ? null : index.getOrParseLink(handle);
	}

	@Override
	public List<String> getChildHandles(final String handle) {
		return Collections.emptyList();
	}

	@Override
	public String getLabel(final Object object) {
		if (object instanceof RoundTripLink) {
			final RoundTripLink link = (RoundTripLink)object;
			final IInteractionElement src = link.getSourceElement();
			final IInteractionElement target = link.getTargetElement();
			if (src == null || target == null) {
				// A generic label is used when either end element is missing from the link's
				// context.
				return "Round-Trip Link";
			}
			// Requires each end to have a registered bridge. Otherwise this
			// throws a NullPointerException.
			final AbstractContextStructureBridge srcBridge = ContextCore.getStructureBridge(src.getContentType());
			final AbstractContextStructureBridge targetBridge = ContextCore.getStructureBridge(target.getContentType());
			// Each end is labelled by asking its own structure bridge to resolve the element's
			// handle to an object.
			return "Round-Trip Link from "
				+ srcBridge.getLabel(srcBridge.getObjectForHandle(src.getHandleIdentifier()))
				+ " to "
				+ targetBridge.getLabel(targetBridge.getObjectForHandle(target.getHandleIdentifier()));
		} else {
			return null;
		}
	}

	@Override
	public boolean canBeLandmark(final String handle) {
		return false;
	}

	@Override
	public boolean acceptsObject(final Object object) {
		return object instanceof RoundTripLink;
	}

	@Override
	public boolean canFilter(final Object element) {
		return true;
	}

	@Override
	public boolean isDocument(final String handle) {
		return false;
	}

	@Override
	public String getHandleForOffsetInObject(final Object resourceObject, final int offset) {
		return null;
	}
	
	/**
	 * Every handle maps to the one link content type, without looking at the handle.
	 */
	public String getContentType(String elementHandle) {
		return getContentType();
	}

}
