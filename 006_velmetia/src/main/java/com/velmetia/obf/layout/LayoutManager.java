package com.velmetia.obf.layout;

import com.velmetia.codegen.util.CallInfo;
import com.velmetia.codegen.util.ModelAccess;
import com.velmetia.codegen.util.format.Formatting;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.model.ModelRegistry;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.modelmapping.UmlModelSynchronizer;
import com.velmetia.obf.parsetree.ParseElement;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.reverse.persistence.ReversePlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Keeps one LayoutStore per LayoutKey, in insertion order. Most accessors create an empty store on
 * first use of a key; getStoredText and storeText do not.
 */
public abstract class LayoutManager<T> implements ReverseElement<T> {
   public final static Literal TEXT_MARKER = new Literal();

   private DataProvider<T> layoutTree;

   /**
    * Fetched from ReversePlugin on first call and cached, so a provider set on the plugin later is
    * not seen by this manager.
    */
   protected DataProvider<T> getLayoutTree() {
      if(this.layoutTree == null) {
         this.layoutTree = (DataProvider<T>)ReversePlugin.getInstance().getDataProvider();
      }

      return this.layoutTree;
   }

   @Override
   public EObject findElementByFileName(org.eclipse.uml2.uml.Package pkg, String fileName) {
      // Linear scan in insertion order: the first non-null key whose file name equals fileName
      // wins. Returns null when none matches or there are no stores.
      Iterator iterator = this.getStores().keySet().iterator();

      LayoutKey key;
      do {
         if(!iterator.hasNext()) {
            return null;
         }

         key = (LayoutKey)iterator.next();
      } while(key == null || !fileName.equals(key.getFileName()));

      return key.getElement();
   }

   private final Map<LayoutKey<T>, LayoutStore> stores = new LinkedHashMap();

   /**
    * Returns null only for a null key. Otherwise it never returns null and adds an empty store for
    * an unknown key.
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
   public void removeStore(LayoutKey<T> layoutKey) {
      this.stores.remove(layoutKey);
   }

   @Override
   public Map<LayoutKey<T>, LayoutStore> getStores() {
      // Read-only view. Changes go through putStore, removeStore and clearStores.
      return Collections.unmodifiableMap(this.stores);
   }

   public void clearStores() {
      this.stores.clear();
   }

   @Override
   public void putStore(LayoutKey<T> layoutKey, LayoutStore store) {
      this.stores.put(layoutKey, store);
   }

   @Override
   public void applyLayoutChanges(List<ParseElement> parseElements, InfoNode info, ErrorReporter log) {
      // The source reference is cast to LayoutKey. A store is missing only when that reference is
      // null, which is reported as a whitespace error naming the options.
      Object layoutKey = info.getSourceRef();
      LayoutStore store = this.getOrCreateStore((LayoutKey)layoutKey);
      if(store != null) {
         store.applyChangesToNode(parseElements, info, info.getOptions(), this.getLayoutTree(), log);
      } else {
         String name = info.getOptions().getName();
         log.report(WhitespaceError.WHITESPACE_ERROR, new Object[]{name});
      }

   }

   /**
    * Does not create a store. An unknown key yields null.
    */
   public String getStoredText(List<List<Object>> trace, Tree<T> node, String text, LayoutKey<T> layoutKey) {
      LayoutStore store = (LayoutStore)this.stores.get(layoutKey);
      return store == null?null:store.getTextForNode(trace, node, text);
   }

   /**
    * An unknown key is ignored here instead of creating a store, so the text is dropped.
    */
   public void storeText(String text, Tree<T> node, List<List<Object>> trace, LayoutKey<T> layoutKey) {
      LayoutStore store = (LayoutStore)this.stores.get(layoutKey);
      if(store != null) {
         store.storeTextForNode(text, node, trace);
      }

   }

   public Object getInfo(LayoutKey<T> layoutKey, EObject element, LayoutQuery<T> property) {
      // A null key yields null. Any other key creates its store, so even a read leaves an entry in
      // the map.
      return layoutKey == null?null:this.getOrCreateStore(layoutKey).getValue(element, property);
   }

   public void setLayoutValue(LayoutKey<T> layoutKey, EObject element, int treeNodeLabel, Object value, ErrorReporter log) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      // If the label resolves to no layout node, a warning with the label is logged and nothing is
      // stored.
      Tree node = this.getLayoutTree().getNodeByLabel(treeNodeLabel);
      if(node == null) {
         log.report(LayoutError.NO_LAYOUT_NODE_FOUND, new Object[]{Integer.valueOf(treeNodeLabel)});
      } else {
         store.setValue(element, node, value);
      }

   }

   public UmlModelSynchronizer.ObjectList<Object> getInfoValues(LayoutKey<T> layoutKey, EObject element, LayoutQuery<T> property) {
      return layoutKey == null?null:this.getOrCreateStore(layoutKey).getValueList(element, property);
   }

   @Override
   public void setNodeLayout(LayoutKey<T> layoutKey, EObject element, Scope node, UmlModelSynchronizer.ObjectList<Object> value, ErrorReporter log) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      Tree layoutNode = this.getLayoutTree().getNode(node);
      if(layoutNode == null) {
         log.report(LayoutError.NO_LAYOUT_NODE_FOUND, new Object[]{node});
      } else {
         store.setValueList(element, layoutNode, value);
      }

   }

   /**
    * Moves everything tied to current over to newElement. Keys whose element is current are
    * re-keyed. Each store's ElementInfo for current is moved. CallInfo targets equal to current
    * inside list values are redirected.
    */
   public void replaceElement(EObject current, EObject newElement) {
      ArrayList keysToReplace = new ArrayList();
      Iterator entryIterator = this.stores.entrySet().iterator();

      while(true) {
         while(entryIterator.hasNext()) {
            Map.Entry layoutEntry = (Map.Entry)entryIterator.next();
            LayoutKey layoutKey = (LayoutKey)layoutEntry.getKey();
            LayoutStore store = (LayoutStore)layoutEntry.getValue();
            // Key elements are compared by identity, but call targets at 183 use equals.
            if(layoutKey.getElement() == current) {
               keysToReplace.add(layoutKey);
            }

            Map info = store.getInfos();
            ElementInfo elementInfo = (ElementInfo)info.remove(current);
            if(elementInfo != null) {
               info.put(newElement, elementInfo);
            }

            Iterator infoIterator = info.values().iterator();

            while(infoIterator.hasNext()) {
               ElementInfo nodeInfo = (ElementInfo)infoIterator.next();
               Iterator valueIterator = nodeInfo.getValueMap().values().iterator();

               while(valueIterator.hasNext()) {
                  Object value = valueIterator.next();
                  // Only the leading run of CallInfo items in a list is checked. The scan stops at
                  // the first item of another type.
                  if(value instanceof List) {
                     List values = (List)value;
                     ModelAccess modelAccess = ModelRegistry.getInstance().getModelAccess();
                     Iterator itemIterator = values.iterator();

                     while(itemIterator.hasNext()) {
                        Object o = itemIterator.next();
                        if(modelAccess.getCallInfoClass().isInstance(o)) {
                           CallInfo callInfo = modelAccess.getCallInfo((EObject)o);
                           if(current.equals(callInfo.getTarget())) {
                              callInfo.setTarget((NamedElement)newElement);
                           }
                        } else {
                           break;
                        }
                     }
                  }
               }
            }
         }

         // Re-keying is deferred until iteration ends, because changing the map inside the loop
         // would break the entry iterator. Each moved store goes to the end of the insertion
         // order.
         Iterator keyIterator = keysToReplace.iterator();

         while(keyIterator.hasNext()) {
            LayoutKey oldKey = (LayoutKey)keyIterator.next();
            LayoutQuery query = oldKey.getQuery();
            String fileName = oldKey.getFileName();
            LayoutKey newKey = new LayoutKey(query, newElement, fileName);
            LayoutStore movedStore = (LayoutStore)this.stores.remove(oldKey);
            this.stores.put(newKey, movedStore);
         }

         return;
      }
   }

   /**
    * These accessors create the store for an unknown key before delegating.
    */
   public void resetLayout(LayoutKey<T> layoutKey) {
      this.getOrCreateStore(layoutKey).resetValues();
   }

   public void clearTextNodes(LayoutKey<T> layoutKey) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      store.clearTextNodes();
   }

   public Map<EObject, List<String>> getWhitespaceByElement(LayoutKey<T> layoutKey) {
      LayoutStore store = this.getOrCreateStore(layoutKey);
      return store.getWhitespaceByElement();
   }

   public Formatting getFormatting(LayoutKey<T> layoutKey) {
      return this.getOrCreateStore(layoutKey).getFormatting();
   }

   @Override
   public void setFormatting(LayoutKey<T> layoutKey, Formatting formatting) {
      this.getOrCreateStore(layoutKey).setFormatting(formatting);
   }
}
