/*
 * Declares a tree node for layout files, keyed by an origin id of type T. It offers parent and
 * child access, attached TextNode objects, a start position and a name, plus a method that takes
 * and returns a CodeLayout store.
 */
package com.velmetia.layout;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.obf.annotations.Keep;
import com.velmetia.ast.TextNode;

import java.util.Collection;
import java.util.Set;

/**
 * Defines the basic interface of a node for layout files.
 *
 */
public interface LayoutNode<T> extends com.velmetia.obf.layout.LayoutNode<T> {

@Keep LayoutNode<T> getUniqueParent();

void softAddToChildren(LayoutNode<T> VLayoutNode);

LayoutNode<T> addToChildren(T originId);

LayoutNode<T> getFromChildren(T originId);

@Keep Set<TextNode> getTextNodes();

void addTextNode(TextNode textNode);

LayoutNode<T> createLayoutNode(T originId, LayoutNode<T> parent);

CodeLayout createDataStore(CodeLayout layoutStore);

@Keep Collection<LayoutNode<T>> getChildren();

void clear();

@Keep String getClassName();

int getStart();

String getName();
}
