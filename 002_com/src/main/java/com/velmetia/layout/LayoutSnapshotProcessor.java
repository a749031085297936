/*
 * Declares a LayoutHandler that also keeps LayoutTracker snapshots under LayoutKey entries and
 * processes elements. It handles either one keyed source with its Loop rule and tracked item list,
 * or a whole Element2 list against an InfoNode, and reports problems to the given ErrorReporter.
 */
package com.velmetia.layout;

import com.velmetia.ast.Loop;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.tree.Element2;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * A container that supports the snapshot processing of layout details.
 *
 */
public interface LayoutSnapshotProcessor<T> extends LayoutHandler<T> {

void putSnapshot(final LayoutKey<T> key, final LayoutTracker value);

Map<LayoutKey<T>, LayoutTracker> getSnapshots();

void processElement(final LayoutKey<T> key, final EObject source, final Loop rule,
                    final ModelMapper.TrackedList<Object> itemList, ErrorReporter errorReporter);

void processAll(final List<Element2> elements, final InfoNode node, ErrorReporter errorReporter);
}
