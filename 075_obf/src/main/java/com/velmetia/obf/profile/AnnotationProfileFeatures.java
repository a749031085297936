package com.velmetia.obf.profile;

import com.velmetia.obf.accessor.AccessorFactory;
import com.velmetia.obf.annotation.AnnotationFeature;
import com.velmetia.obf.annotation.AnnotationParameterFeature;
import com.velmetia.obf.contribution.FeatureContribution;

import java.util.List;

public class AnnotationProfileFeatures extends FeatureContribution {

	public void contributeAccessors(List<AccessorFactory> registry) {
		// Inserting at index 0 twice leaves the parameter factory first, then the annotation
		// factory, ahead of all earlier entries.
		registry.add(0, new AnnotationFeature());
		registry.add(0, new AnnotationParameterFeature());
	}
}
