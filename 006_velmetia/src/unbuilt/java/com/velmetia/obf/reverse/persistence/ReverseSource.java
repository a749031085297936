/*
 * Declares what a reverse source must supply: a name, file details and scope, a cache and a reader
 * for its detail data, a strategy step, and connection groups built either from an element tree or
 * as a default.
 */
package com.velmetia.obf.reverse.persistence;

import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.cluster.ReverseEngine;
import com.velmetia.obf.featuremapping.AnnotationSource;
import com.velmetia.obf.layout.DataProvider;
import com.velmetia.obf.layout.DetailsCache;
import com.velmetia.obf.mapping.MappingSet;
import com.velmetia.obf.project.ElementHolder;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * T ties getDetailsCache and getDetailsReader together, so both handle the same kind of detail
 * data.
 */
public interface ReverseSource<T> {
	String getName();
	
	MappingSet getFileDetails();
	
	ReverseEngine getFileScope();


	DetailsCache<T> getDetailsCache();
	AnnotationSource getStrategyStep();
	
	/**
	 * Unlike getDefaultResult, this takes the element root to build from and an error reporter for
	 * any messages raised while building.
	 */
	ConnectionGroup createResult(ElementHolder elementRoot, ErrorReporter messageLog);
	ConnectionGroup getDefaultResult();
	
	DataProvider<T> getDetailsReader();
	
}
