/*
 * Keeps a list of AnnotationEntry objects per key in an Event map from GraphFactory. If a parent
 * graph is given, it publishes that map, wrapped, under ANNOTATION_KEY. The add methods differ
 * only in the byte passed to AnnotationEntry (1, -1, 0, 2 or -2) and in the numbers after the
 * marker. They all go through addAnnotation, which creates a key's list on first use and appends
 * to it. dispose unregisters from the parent and drops the map, so no add or remove call may
 * follow it.
 */
package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Event;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.util.DataProviders;
import com.velmetia.obf.util.GraphFactory;

/**
 * Stores lists of annotation entries per key and exposes them as a data provider.
 */
class EdgeAnnotationMap implements AnnotationProvider {

    /**
     * Caches the graph to which the {@link #getDataProvider() data provider} is added.
     */
    private Graph parentGraph;

    /**
     * The map holding the annotation entries.
     */
    private Event annotations;

    /**
     * Creates a new instance of this class.
     *
     * @param parentGraph Graph to which the resulting data provider is to be added. May be <code>null</code>.
     */
    EdgeAnnotationMap(Graph parentGraph) {
        this.parentGraph = parentGraph;
        this.annotations = GraphFactory.createEvent();
        if (parentGraph != null) {
            // Without a parent graph nothing is published, and getDataProvider is the only way to
            // reach the map.
            parentGraph.put(AnnotationProvider.ANNOTATION_KEY, DataProviders.wrap(annotations));
        }
    }

    public Object getDataProvider() {
        // Returns the unwrapped map, not the wrapper put into the parent graph; null after
        // dispose.
        return annotations;
    }

    public void dispose() {
        // Clearing parentGraph makes a second dispose skip the removal.
        if (parentGraph != null) {
            parentGraph.remove(AnnotationProvider.ANNOTATION_KEY);
            parentGraph = null;
        }
        annotations = null;
    }

    public Annotation addSourceEdge(Object marker, Object edge) {
        // Source entries pass 1 as the last argument and neutral entries pass 0, while target
        // variants pass the caller's nodeId.
        AnnotationEntry entry = new AnnotationEntry((byte) 1, marker, 1);
        addAnnotation(edge, entry);
        return entry;
    }

    public Annotation addTargetEdge(Object marker, Object edge, int nodeId) {
        AnnotationEntry entry = new AnnotationEntry((byte) 1, marker, nodeId);
        addAnnotation(edge, entry);
        return entry;
    }

    public Annotation addTargetEdgeRanged(Object marker, Object edge, int start, int end) {
        // Ranged variants pass a start and end pair to the four-argument AnnotationEntry
        // constructor.
        AnnotationEntry entry = new AnnotationEntry((byte) 1, marker, start, end);
        addAnnotation(edge, entry);
        return entry;
    }

    public Annotation addNegativeSourceEdge(Object marker, Object edge) {
        // Negative variants mirror the positive ones with -1 as the first argument.
        AnnotationEntry entry = new AnnotationEntry((byte) -1, marker, 1);
        addAnnotation(edge, entry);
        return entry;
    }

    public Annotation addNegativeTargetEdge(Object marker, Object edge, int nodeId) {
        AnnotationEntry entry = new AnnotationEntry((byte) -1, marker, nodeId);
        addAnnotation(edge, entry);
        return entry;
    }

    public Annotation addNegativeTargetEdgeRanged(Object marker, Object edge, int start, int end) {
        AnnotationEntry entry = new AnnotationEntry((byte) -1, marker, start, end);
        addAnnotation(edge, entry);
        return entry;
    }

    public Annotation addNeutralEdge(Object marker, Object edge) {
        AnnotationEntry entry = new AnnotationEntry((byte) 0, marker, 0);
        addAnnotation(edge, entry);
        return entry;
    }

    public Annotation addStartMarker(Object marker) {
        // Markers are stored under the marker itself as key with a null second argument: 2 for
        // start, -2 for end.
        AnnotationEntry entry = new AnnotationEntry((byte) 2, null, 0);
        addAnnotation(marker, entry);
        return entry;
    }

    public Annotation addEndMarker(Object marker) {
        AnnotationEntry entry = new AnnotationEntry((byte) -2, null, 0);
        addAnnotation(marker, entry);
        return entry;
    }

    public void removeEntry(Object edge) {
        // Drops the whole list for the key, not a single entry; the next add starts a new list.
        annotations.set(edge, null);
    }

    /**
     * Helper method to add annotation entries to the {@link #annotations}.
     */
    private void addAnnotation(Object edge, AnnotationEntry entry) {
        // Entries keep insertion order: two addSourceEdge calls on edge e yield one list holding
        // both.
        PointList list = (PointList) annotations.get(edge);
        if (list == null) {
            list = new PointList();
            annotations.set(edge, list);
        }
        list.add(entry);
    }
}
