/*
 * Adds the annotation and annotation-parameter matchers at index 0 of the registry. The second
 * insert leaves the parameter matcher first, ahead of the annotation matcher and any existing
 * entries.
 */
package com.velmetia.obf.profile;

import com.velmetia.adapters.ReverseProviderBase;
import com.velmetia.obf.annotation.AnnotationFeature;
import com.velmetia.obf.annotation.AnnotationParameterFeature;
import com.velmetia.uml.mapping.HandlerFactory;

import java.util.List;

public class AnnotationProfileFeatures extends ReverseProviderBase {

	public void setDescriptors(List<HandlerFactory> registry) {
		registry.add(0, new AnnotationFeature());
		registry.add(0, new AnnotationParameterFeature());
	}
}
