/*
 * Declares one lookup returning the Xpand resources related to a given resource.
 */
package com.velmetia.codegen.oaw.extensions;

import java.util.Set;

import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.xtend.expression.Resource;

public interface XpandResourceProvider {

	Set<XpandResource> getRelatedResources(final Resource resource);
}
