/*
 * Keeps one layout store per LayoutKey in an insertion-ordered map and sends the layout operations
 * for a key to that store. Most accessors create the store on first use through getOrCreateStore.
 * getStoredText and storeText only look a store up and do nothing without one. Parse results enter
 * through processAll, which hands the parse elements to the store named by the info node's
 * reference. The layout tree, taken once from the plugin's template engine, turns template loops
 * and node labels into layout nodes before values are written. replaceElement moves keys, element
 * infos and tuple references from one model element to another.
 */
package com.velmetia.obf.layout;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.ast.Loop;
import com.velmetia.ast.TextNode;
import com.velmetia.codegen.util.LineEndings;
import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.codegen.util.MemberFragmentTupleWrapper;
import com.velmetia.layout.AbstractLayoutManager;
import com.velmetia.layout.ElementLayout;
import com.velmetia.layout.LayoutContext;
import com.velmetia.layout.LayoutMessage;
import com.velmetia.layout.LayoutTracker;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

public abstract class LayoutManager<T> extends AbstractLayoutManager<T> {
   /**
    * Alias of the inherited empty text node; LayoutStore.getTextForNode answers with an empty text
    * for any layout node whose text nodes contain it.
    */
   public final static TextNode TEXT_MARKER = EMPTY_TEXT_NODE;

   /**
    * Null until the first getLayoutTree call, then reused for the lifetime of this manager.
    */
   private LayoutContext<T> layoutTree;

   protected LayoutContext<T> getLayoutTree() {
      if(this.layoutTree == null) {
         this.layoutTree = (LayoutContext<T>)ReversePlugin.getInstance().getTemplateEngine();
      }

      return this.layoutTree;
   }

   @Override
   public EObject findElement(org.eclipse.uml2.uml.Package pkg, String fileName) {
      // Scans keys in insertion order, so when several keys share a file name the
      // earliest-inserted one wins. Null keys are skipped, pkg is not consulted, and no match
      // gives null.
      Iterator iterator = this.getSnapshots().keySet().iterator();

      LayoutKey key;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         key = (LayoutKey)iterator.next();
      } while(key == null || !fileName.equals(key.getFileName()));

      return key.getElement();
   }

   /**
    * Insertion-ordered, so findElement and getSnapshots see keys in the order their stores were
    * added. The accessors read each value as a LayoutStore.
    */
   private final Map<LayoutKey<T>, LayoutTracker> stores = new LinkedHashMap();

   /**
    * Gives null only for a null key; otherwise gives the existing store or a new empty one
    * registered under the key.
    */
   private LayoutStore getOrCreateStore(LayoutKey<T> layoutKey) {
      if(layoutKey == null) {
         return null;
      } else {
         LayoutStore store = (LayoutStore)this.stores.get(layoutKey);
         if(store == null) {
            store = new LayoutStore();
            this.stores.put(layoutKey, store);
         }

         return store;
      }
   }

   @Override
   public void removeKey(LayoutKey<?> layoutKey) {
      this.stores.remove(layoutKey);
   }

   @Override
   public Map<LayoutKey<T>, LayoutTracker> getSnapshots() {
      // Read-only view. Changes go through putSnapshot, removeKey and clearLayout.
      return Collections.unmodifiableMap(this.stores);
   }

   @Override
   public void clearLayout() {
      this.stores.clear();
   }

   @Override
   public void putSnapshot(LayoutKey<T> layoutKey, LayoutTracker store) {
      this.stores.put(layoutKey, store);
   }

   @Override
   public void processAll(List<Element2> parseElements, InfoNode info, ErrorReporter log) {
      // The info node's reference serves as the key. A null reference yields no store, and the
      // whitespace error is logged with the descriptor's name instead.
      Object layoutKey = info.getReference();
      LayoutStore store = this.getOrCreateStore((LayoutKey)layoutKey);
      if(store != null) {
         store.applyChangesToNode(parseElements, info, info.getDescriptor(), this.getLayoutTree(), log);
      } else {
         String name = info.getDescriptor().getName();
         log.report(ErrorCategory.ERROR, String.format(WhitespaceError.WHITESPACE_ERROR.getMessage(), name));
      }

   }

   /**
    * Lookup only: unlike most accessors, an unknown key gives null rather than creating a store.
    */
   public String getStoredText(List<List<Object>> trace, com.velmetia.layout.LayoutNode<T> node, String text, LayoutKey<T> layoutKey) {
      LayoutStore store = (LayoutStore)this.stores.get(layoutKey);
      return store == null?null:store.getTextForNode(trace, node, text);
   }

   /**
    * Without a store for the key, the text is dropped and nothing is created.
    */
   public void storeText(String text, com.velmetia.layout.LayoutNode<T> node, List<List<Object>> trace, LayoutKey<T> layoutKey) {
      LayoutStore store = (LayoutStore)this.stores.get(layoutKey);
      if(store != null) {
         store.storeTextForNode(text, node, trace);
      }

   }

   public Object computeValue(LayoutKey<T> layoutKey, EObject element, LayoutNode<T> property) {
      return layoutKey == null?null:this.getOrCreateStore(layoutKey).getValue(element, property);
   }

   /**
    * The label is resolved through the layout tree. An unknown label is reported with the label as
    * argument, and nothing is stored.
    */
   public void applyValue(LayoutKey<T> layoutKey, EObject element, int treeNodeLabel, Object value, ErrorReporter log) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      com.velmetia.layout.LayoutNode node = this.getLayoutTree().getNodeAt(treeNodeLabel);
      if(node == null) {
         log.report(LayoutMessage.NO_LAYOUT_NODE_FOUND, new Object[]{Integer.valueOf(treeNodeLabel)});
      } else {
         store.setValue(element, node, value);
      }

   }

   public ModelMapper.TrackedList<Object> getInfoValues(LayoutKey<T> layoutKey, EObject element, LayoutNode<T> property) {
      return layoutKey == null?null:this.getOrCreateStore(layoutKey).getValueList(element, property);
   }

   @Override
   public void processElement(LayoutKey<T> layoutKey, EObject element, Loop node, ModelMapper.TrackedList<Object> value, ErrorReporter log) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      com.velmetia.layout.LayoutNode layoutNode = this.getLayoutTree().getNodeFor(node);
      if(layoutNode == null) {
         log.report(LayoutMessage.NO_LAYOUT_NODE_FOUND, new Object[]{node});
      } else {
         store.setValueList(element, layoutNode, value);
      }

   }

   /**
    * Moves everything tied to current over to newElement. Keys whose element is current are
    * re-keyed. Each store's element info for current is moved. Member fragment tuples inside list
    * values whose element is current are redirected.
    */
   public void replaceElement(EObject current, EObject newElement) {
      // Keys are only collected here and re-keyed after the entry scan, because changing the map
      // while iterating its entry set would break the iterator.
      ArrayList keysToReplace = new ArrayList();
      Iterator entryIterator = this.stores.entrySet().iterator();

      // The body runs once: the inner loop visits every entry, then re-keying finishes with a
      // return.
      while(true) {
         while(entryIterator.hasNext()) {
            Map.Entry layoutEntry = (Map.Entry)entryIterator.next();
            LayoutKey layoutKey = (LayoutKey)layoutEntry.getKey();
            LayoutStore store = (LayoutStore)layoutEntry.getValue();
            // Key elements are compared by identity, but tuple elements below use equals.
            if(layoutKey.getElement() == current) {
               keysToReplace.add(layoutKey);
            }

            Map info = store.getInfos();
            // Removing and then putting moves the info to newElement; an info that newElement
            // already had is overwritten.
            ElementLayout elementInfo = (ElementLayout)info.remove(current);
            if(elementInfo != null) {
               info.put(newElement, elementInfo);
            }

            // Also covers the info just moved, since it is now among the map's values.
            Iterator infoIterator = info.values().iterator();

            while(infoIterator.hasNext()) {
               ElementLayout nodeInfo = (ElementLayout)infoIterator.next();
               Iterator valueIterator = nodeInfo.getValues().values().iterator();

               while(valueIterator.hasNext()) {
                  Object value = valueIterator.next();
                  // Only the leading run of member fragment tuples in a list is checked. The scan stops at
                  // the first item of another type.
                  if(value instanceof List) {
                     List values = (List)value;
                     MemberFragmentTupleAccessor modelAccess = CodegenPlugin.getDefault().getGenerationHelper();
                     Iterator itemIterator = values.iterator();

                     while(itemIterator.hasNext()) {
                        Object o = itemIterator.next();
                        MemberFragmentTupleWrapper callInfo = modelAccess.asTuple(o);
                        // A tuple is redirected only if its element equals current; other tuples
                        // are left as they are and the scan continues.
                        if(callInfo != null) {
                           if(current.equals(callInfo.getElement())) {
                              callInfo.setElement((NamedElement)newElement);
                           }
                        } else {
                           break;
                        }
                     }
                  }
               }
            }
         }

         Iterator keyIterator = keysToReplace.iterator();

         while(keyIterator.hasNext()) {
            LayoutKey oldKey = (LayoutKey)keyIterator.next();
            LayoutNode query = oldKey.getLayoutNode();
            String fileName = oldKey.getFileName();
            // The new key keeps the old layout node and file name. Removing and re-putting moves
            // the store to the end of the insertion order, which findElement then sees last.
            LayoutKey newKey = new LayoutKey(query, newElement, fileName);
            LayoutStore movedStore = (LayoutStore)this.stores.remove(oldKey);
            this.stores.put(newKey, movedStore);
         }

         return;
      }
   }

   /**
    * These accessors create the store for an unknown key before delegating. A parse binding the
    * key starts the store afresh: texts of an earlier parse, such as those of a nested class under
    * its earlier member tuples, would be found by no generation and written as lost comments.
    */
   @Override
   public void initLayout(LayoutKey<T> layoutKey) {
      // Only element infos are dropped; the used-text set and the line separator stay as they
      // were.
      this.getOrCreateStore(layoutKey).clearInfos();
   }

   @Override
   public void loadLayout(LayoutKey<T> layoutKey) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      // Empties the used-text record, so getWhitespaceByElement returns an empty map until
      // getTextForNode records texts again.
      store.clearTextNodes();
   }

   /**
    * The stores are written beside the model by the layout save command, which reads them through
    * getSnapshots; nothing is written per key.
    */
   @Override
   public void saveLayout(LayoutKey<T> layoutKey) {
   }

   /**
    * Reports over the texts used since the last loadLayout for this key; an unknown key gets a
    * fresh store and an empty result.
    */
   public Map<EObject, List<String>> collectNames(LayoutKey<T> layoutKey) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      return store.getWhitespaceByElement();
   }

   /**
    * An unknown key creates a store, so asking for the separator has that side effect.
    */
   public LineEndings.LineSeparator getSeparator(LayoutKey<T> layoutKey) {
      return this.getOrCreateStore(layoutKey).getFormatting();
   }

   @Override
   public void setSeparator(LayoutKey<T> layoutKey, LineEndings.LineSeparator formatting) {
      this.getOrCreateStore(layoutKey).setFormatting(formatting);
   }
}
