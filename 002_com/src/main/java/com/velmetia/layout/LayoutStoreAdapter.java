package com.velmetia.layout;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;

import java.util.List;

/**
 * Lets the {@link GraphMatcher} walk the stored layout tree of a layout store.
 */
public class LayoutStoreAdapter implements GraphMatcher.NodeAccessor<CodeLayout> {

   public List<CodeLayout> getChildren(CodeLayout node) {
      return node.getChildren();
   }

   public String getName(CodeLayout node) {
      return node.getName();
   }
}
