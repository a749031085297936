/*
 * Describes a typed, directed link between two interaction elements of a Mylyn context, given by
 * their handles and content types, and derives one handle string that identifies the link itself
 * in that context. The link's own element, its interest, the two end elements and the resolved end
 * objects are all looked up on demand, so they follow the context's current state and may be null.
 */
package com.velmetia.mylyn.linking;

import org.eclipse.core.runtime.Assert;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IDegreeOfInterest;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionElement;

public class RoundTripLink {

	private final String sourceHandle;
	
	private final String sourceContentType;
	
	private final String targetHandle;
	
	private final String targetContentType;

	private final IInteractionContext context;
	
	private final String linkType;
	
	private final String handleIdentifier;
	
	/**
	 * Fails with Eclipse's assertion exception on null and otherwise returns the value, so checks
	 * can run inside the this(...) argument list before the other constructor is reached.
	 */
	private static <T> T checkNotNull(final T obj) {
		Assert.isNotNull(obj);
		return obj;
	}
	
	public RoundTripLink(final String sourceHandle, final String targetHandle, final String linkType, final IInteractionContext context) {
		// Content types are read from the context's elements for both handles, so both ends must
		// already be in the context; the context itself is checked before its first use.
		this(checkNotNull(sourceHandle), checkNotNull(checkNotNull(context).get(sourceHandle)).getContentType(),
				checkNotNull(targetHandle), checkNotNull(context.get(targetHandle)).getContentType(), linkType, context);
	}
	
	public RoundTripLink(final String sourceHandle, final String sourceContentType,
			final String targetHandle, final String targetContentType, final String linkType,
			final IInteractionContext context) {
		
		Assert.isNotNull(sourceHandle);
		Assert.isNotNull(targetHandle);
		Assert.isNotNull(sourceContentType);
		Assert.isNotNull(targetContentType);
		Assert.isNotNull(linkType);
		Assert.isNotNull(context);
		this.sourceHandle = sourceHandle;
		this.targetHandle = targetHandle;
		this.sourceContentType = sourceContentType;
		this.targetContentType = targetContentType;
		this.linkType = linkType;
		this.context = context;
		// The handle is computed once from all five parts, so two links that differ only in link
		// type get distinct handles.
		this.handleIdentifier = RoundTripLinkIndex.buildHandle(sourceHandle, sourceContentType, targetHandle, targetContentType, linkType);
	}
	
	public IDegreeOfInterest getInterest() {
		final IInteractionElement element = getElement();
		return element == null ? null : element.getInterest();
	}
	
	public IInteractionElement getElement() {
		// Null until the context holds an element under the link's own handle.
		return context.get(handleIdentifier);
	}
	
	public String getSourceHandle() {
		return sourceHandle;
	}
	
	public String getTargetHandle() {
		return targetHandle;
	}

	public String getLinkType() {
		return linkType;
	}
	
	public String getHandleIdentifier() {
		return handleIdentifier;
	}

	public IInteractionContext getContext() {
		return context;
	}
	
	public IInteractionElement getSourceElement() {
		return context.get(sourceHandle);
	}

	public String getSourceContentType() {
		return sourceContentType;
	}

	public IInteractionElement getTargetElement() {
		return context.get(targetHandle);
	}
	
	public String getTargetContentType() {
		return targetContentType;
	}
	
	public AbstractContextStructureBridge getSourceBridge() {
		return ContextCore.getStructureBridge(sourceContentType);
	}
	
	public AbstractContextStructureBridge getTargetBridge() {
		return ContextCore.getStructureBridge(targetContentType);
	}
	
	public Object getSourceObject() {
		return resolveObject(getSourceBridge(), sourceHandle);
	}
	
	public Object getTargetObject() {
		return resolveObject(getTargetBridge(), targetHandle);
	}
	
	private Object resolveObject(final AbstractContextStructureBridge bridge, final String handle) {
		// A content type with no registered structure bridge resolves to null rather than failing.
		return bridge == null ? null : bridge.getObjectForHandle(handle);
	}
	
	public boolean exists() {
		return getSourceObject() != null && getTargetObject() != null;
	}
}
