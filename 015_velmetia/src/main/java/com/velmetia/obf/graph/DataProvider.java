package com.velmetia.obf.graph;

/**
 * The values a graph holds under a key (see {@link Graph#getDataProvider(Object)}); it can be
 * used under each name of {@link DataMap2}.
 */
public interface DataProvider extends DataMap, AttributeMap, EdgeFilter, DataAcceptor, SelectionMap, IntSink {
}
