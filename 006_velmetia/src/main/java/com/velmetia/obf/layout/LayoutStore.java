/*
 * Records, per model element, the source text found for each template literal during reverse
 * parsing, keyed by layout node and by the loop iterations around it, and hands that text back
 * during generation. applyChangesToNode walks the parse elements in order with a stack of open
 * loop markers and a stack of binding maps, so each literal's text is stored under the loop items
 * enclosing it. getTextForNode looks text up by an element trace and gives it back only when it
 * matches the generated text once whitespace and comments are ignored, recording each text used.
 * getWhitespaceByElement then reports over those used texts. Values and value lists set by the
 * manager live in the same per-element infos.
 */
package com.velmetia.obf.layout;

import com.velmetia.ast.BooleanNode;
import com.velmetia.ast.Loop;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.codegen.util.LineEndings;
import com.velmetia.layout.AbstractLayoutManager;
import com.velmetia.layout.ElementLayout;
import com.velmetia.layout.LayoutContext;
import com.velmetia.layout.LayoutMessage;
import com.velmetia.layout.LayoutNode;
import com.velmetia.layout.LayoutTracker;
import com.velmetia.layout.TextValue;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.Literal;
import com.velmetia.obf.tree.LoopMarkerElement;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.uml2.uml.NamedElement;

public class LayoutStore extends LayoutTracker {
   /**
    * Null until getTextForNode first records a used text; clearTextNodes sets it back to null.
    */
   private Set<TextValue> textNodes;

   public void applyChangesToNode(List<Element2> parseElements, InfoNode infoNode, TextSource options, LayoutContext<?> layoutTree, ErrorReporter log) {
      // a member fragment tuple (a nested class's) stands for its element, as in the node's values
      // (ModelMapper.reportLayout), under which generation looks the texts up
      Object value = infoNode.getValue();
      EObject element = value instanceof DynamicEObjectImpl?infoNode.getCreated():(EObject)value;
      // Without an element, ELEMENT_NULL is reported and nothing is stored for this parse.
      if(element == null) {
         log.reportMessage(LayoutMessage.ELEMENT_NULL);
      } else {
         Map bindings = infoNode.getBindings();
         // An existing info is reused, so texts from several parses of one element accumulate in
         // it.
         ElementInfo elementInfo = (ElementInfo)this.getInfos().get(element);
         if(elementInfo == null) {
            elementInfo = new ElementInfo();
            this.getInfos().put(element, elementInfo);
         }

         // path holds the open loop markers with the innermost on top. environment holds the
         // bindings that were in force when each loop opened, so a loop end restores the outer
         // ones.
         Stack path = new Stack();
         Stack environment = new Stack();
         // Marker of the loop closed most recently; the next opening of the same loop numbers its
         // iteration from it.
         LoopMarkerElement currentLoop = null;
         String content = options.getContent();
         // Text carried forward and put in front of the next non-boolean literal's text.
         String whiteSpace = null;
         ListIterator elementIterator = parseElements.listIterator();

         while(elementIterator.hasNext()) {
            Element2 layoutNode = (Element2)elementIterator.next();
            if(layoutNode instanceof Literal) {
               TextNode trace = ((Literal)layoutNode).getLiteralNode();
               int walker = layoutNode.getPosition();
               // The literal's source text, cut from the whole content by its position and
               // length2.
               String nextBindings = content.substring(walker, walker + layoutNode.length2());
               LoopMarkerElement layoutNode1 = null;
               TreeNode parent = trace.getParent();
               if(parent instanceof StringValueNode) {
                  TreeNode e = parent.getParent();
                  if(e instanceof Loop) {
                     Loop scope = (Loop)e;
                     if(scope.getTail() == parent) {
                        Element2 prev = layoutNode.getNext();
                        if(prev instanceof LoopMarkerElement && prev.getSymbol() == scope) {
                           // a separator directly after a loop end is stored with the loop just closed
                           layoutNode1 = (LoopMarkerElement)path.pop();
                           // The top marker is swapped for currentLoop while this text is stored
                           // and swapped back afterwards.
                           path.push(currentLoop);
                        }
                     }
                  }
               }

               // A boolean literal stores nothing itself. When true, its text waits in whiteSpace
               // for the next stored literal; when false, whiteSpace is left as it is.
               if(trace instanceof BooleanNode) {
                  if(((BooleanNode)trace).getValue()) {
                     whiteSpace = nextBindings;
                  }
               } else {
                  // For example, whiteSpace "  " and text "{" give "  {".
                  if(whiteSpace != null) {
                     nextBindings = whiteSpace + nextBindings;
                     whiteSpace = null;
                  }

                  // The whitespace that a literal took up before a blank one of the template that
                  // found none (the space after a list's '>') waits for the blank one, which is
                  // also written where another branch writes what comes before it.
                  Element2 following = elementIterator.hasNext()?(Element2)elementIterator.next():null;
                  // Peeking moved the iterator forward, so previous() steps back and the outer
                  // loop still visits the following element.
                  if(following != null) {
                     elementIterator.previous();
                  }
                  if(following instanceof Literal && following.length2() == 0 && ((Literal)following).getLiteralNode().isHidden()
                        && !(((Literal)following).getLiteralNode() instanceof BooleanNode) && !trace.isHidden()) {
                     // For example, text "> \n" is stored as ">" and " \n" waits in whiteSpace for
                     // the blank literal.
                     whiteSpace = nextBindings.substring(nextBindings.stripTrailing().length());
                     nextBindings = nextBindings.stripTrailing();
                  }

                  LayoutNode treeNode = layoutTree.getNodeFor(trace);
                  if(treeNode == null) {
                     // The engine's literals have no plain kind that goes unreported.
                     log.report(LayoutMessage.NO_LAYOUT_NODE_FOUND, new Object[]{trace});
                  } else {
                     // The path's markers are resolved to their bound values when the text is
                     // looked up.
                     elementInfo.addText(nextBindings, treeNode, new LayoutStore.IteratorPath(path));
                  }
               }

               // Puts back the open loop's marker that was swapped out above.
               if(layoutNode1 != null) {
                  path.pop();
                  path.push(layoutNode1);
               }
            } else if(layoutNode instanceof LoopMarkerElement) {
               LoopMarkerElement marker = (LoopMarkerElement)layoutNode;
               Loop loopRule = marker.getLoopSymbol();
               // A loop end pops the open marker and the saved bindings. A different loop rule
               // reports both language names, and an empty path reports the loop being searched.
               if(marker.isEnd()) {
                  try {
                     currentLoop = (LoopMarkerElement)path.pop();
                     bindings = (Map)environment.pop();
                     Loop openedRule = currentLoop.getLoopSymbol();
                     if(openedRule != loopRule) {
                        log.report(LayoutMessage.WRONG_NESTING, new Object[]{openedRule.findLanguage().getName(), loopRule.findLanguage().getName()});
                     }
                  } catch (EmptyStackException ex) {
                     log.report(LayoutMessage.WRONG_NESTING_SEARCH, new Object[]{loopRule.findLanguage().getName()});
                  }
               } else {
                  // Consecutive iterations of one loop are numbered from the one just closed, e.g.
                  // after iteration 1 closes, the next marker of that loop gets index 2.
                  if(currentLoop != null && currentLoop.getLoopSymbol() == loopRule) {
                     marker.setLoopIndex(currentLoop.getLoopIndex() + 1);
                  }

                  // Saves the current bindings, so the matching loop end can restore them.
                  environment.push(bindings);
                  ModelMapper.LayoutInfo layoutEntry = (ModelMapper.LayoutInfo)bindings.get(marker.getLoopSymbol());
                  List entries = layoutEntry != null?layoutEntry.getDescriptors():null;
                  int index = marker.getLoopIndex();
                  // First choice is the descriptor at the iteration index; its bindings replace
                  // the current ones only when non-empty, so nested loops look up their own
                  // entries.
                  if(entries != null && entries.size() > index) {
                     InfoNode entry = (InfoNode)entries.get(index);
                     if(!entry.getBindings().isEmpty()) {
                        bindings = entry.getBindings();
                     }

                     marker.setValue(entry.getValue());
                  } else if(layoutEntry != null && index < layoutEntry.getValues().size()) {
                     marker.setValue(layoutEntry.getValues().get(index));
                  } else {
                     log.report(LayoutMessage.UNACCESSIBLE_ITERATOR, new Object[]{loopRule.findLanguage().getName()});
                     // Last resort is the index itself as the value, e.g. Integer 3 for the fourth
                     // iteration.
                     marker.setValue(Integer.valueOf(index));
                  }

                  path.push(marker);
               }
            }
         }

      }
   }

   public String getTextForNode(List<List<Object>> trace, LayoutNode<?> node, String text) {
      // Filled by findLayoutForTrace with the last item of each trace level; the first item
      // selects the element info.
      ArrayList iterators = new ArrayList();
      ElementInfo layout = this.findLayoutForTrace(trace, iterators, false);
      String testText;
      if(layout == null) {
         testText = null;
      } else {
         String textEntry;
         // Nodes carrying the empty text marker answer with an empty text, and that text is not
         // recorded as used.
         if(node.getTextNodes() != null && node.getTextNodes().contains(AbstractLayoutManager.EMPTY_TEXT_NODE)) {
            textEntry = "";
         } else {
            // Nothing stored gives null right away, without comparing against text.
            TextValue textEntry1 = layout.findText(node, iterators);
            if(textEntry1 == null) {
               return null;
            }

            // The text is recorded as used even when the comparison below rejects it or text is
            // null.
            if(this.textNodes == null) {
               this.textNodes = new LinkedHashSet();
            }

            this.textNodes.add(textEntry1);
            textEntry = textEntry1.getText();
         }

         // Without generated text to compare, null is returned even when a stored text exists.
         if(text == null) {
            testText = null;
         } else {
            testText = stripWhitespaceAndComments(textEntry, (List)null);
            String transformedText = stripWhitespaceAndComments(text, (List)null);
            if(testText.equals(transformedText)) {
               return textEntry;
            }

            // A stored text that reduces to nothing is also accepted when the generated text
            // reduces to "#%".
            if("".equals(testText) && "#%".equals(transformedText)) {
               return textEntry;
            }

            // A mismatch is reported with both texts escaped, and null is returned so the
            // generated text is used.
            ErrorReporter.getDefault().report(LogMessage.DIFF_IN_NON_WS, new Object[]{TemplateUtil.escapeControlChars(textEntry), TemplateUtil.escapeControlChars(text)});
            testText = null;
         }
      }

      return testText;
   }

   public void storeTextForNode(String text, LayoutNode<?> node, List<List<Object>> trace) {
      ArrayList iterators = new ArrayList();
      // Storing creates the element info when missing; lookup does not.
      ElementInfo layout = this.findLayoutForTrace(trace, iterators, true);
      if(layout != null) {
         LayoutStore.Path2 path;
         // The first iterator only selects the element info, so the path starts after it:
         // iterators [cls, attr, 2] store under the path [attr, 2].
         if(iterators.size() > 0) {
            List remaining = iterators.subList(1, iterators.size());
            path = new LayoutStore.Path2(remaining);
         } else {
            path = new LayoutStore.Path2(iterators);
         }

         layout.addText(text, node, path);
      }

   }

   /**
    * Each trace level contributes its last item to iterators. An empty trace, or a first item that
    * is not an EObject, is reported and gives null.
    */
   private ElementInfo findLayoutForTrace(List<List<Object>> trace, List<Object> iterators, boolean create) {
      Iterator traceIterator = trace.iterator();

      while(traceIterator.hasNext()) {
         List obj = (List)traceIterator.next();
         Object element = obj.get(obj.size() - 1);
         iterators.add(element);
      }

      if(iterators.isEmpty()) {
         ErrorReporter.getDefault().reportMessage(LogMessage.ITERATOR_TRACE_NOT_AVAILABLE);
         return null;
      } else {
         Object first = iterators.get(0);
         ElementInfo found = null;
         if(!(first instanceof EObject)) {
            ErrorReporter.getDefault().report(LogMessage.NO_ELEMENT_GIVEN, new Object[]{first});
            return null;
         } else {
            EObject element1 = (EObject)first;
            ElementInfo layout = (ElementInfo)this.getInfos().get(element1);
            if(layout == null) {
               // In lookup mode a missing info gives null, leaving the map unchanged.
               if(!create) {
                  return null;
               }

               layout = new ElementInfo();
               this.getInfos().put(element1, layout);
            }

            return layout;
         }
      }
   }

   // Removes whitespace and comments; the comments are collected into commentsList if one is given.
   public static String stripWhitespaceAndComments(String testText, List<String> commentsList) {
      // Scans with i as the index; a slash that opens a comment is handled below, and every other
      // character is kept unless it is whitespace.
      char[] chars = testText.toCharArray();
      StringBuilder buf = new StringBuilder();
      int i = 0;

      while(i < chars.length) {
         char c = chars[i];
         int pos = i + 1;
         // This covers any character that is not a slash, and a slash as the last character.
         if(c != '/' || pos >= chars.length) {
            if(!Character.isWhitespace(c)) {
               buf.append(c);
            }

            ++i;
            continue;
         }

         char next = chars[pos];
         int start = pos - 1;
         boolean foundClose = false;
         // A slash followed by anything other than a slash or a star is kept, and scanning resumes
         // at the next character.
         if(next != '/') {
            if(next != '*') {
               buf.append(c);
               i = pos;
               continue;
            }

            boolean star = false;
            while(chars.length > pos + 1) {
               ++pos;
               if(chars[pos] == '*') {
                  star = true;
                  continue;
               }

               if(star && chars[pos] == '/') {
                  ++pos;
                  foundClose = true;
                  if(commentsList != null) {
                     commentsList.add(testText.substring(start, pos));
                  }
                  break;
               }

               star = false;
            }
         } else {
            // A line comment runs through its newline, or to the end of the text, and always
            // counts as closed; "x // y\nz" becomes "xz".
            while(chars.length > pos && chars[pos++] != '\n') {
            }

            if(commentsList != null) {
               commentsList.add(testText.substring(start, pos));
            }

            foundClose = true;
         }

         if(!foundClose) {
            buf.append(testText.substring(i, chars.length).replaceAll("\\s", ""));
            break;
         }

         i = pos;
      }

      return buf.toString();
   }

   public void clearInfos() {
      this.getInfos().clear();
   }

   public void clearTextNodes() {
      this.textNodes = null;
   }

   /**
    * Empty when no text has been used since the last clearTextNodes; otherwise each element info
    * adds its entries given the used-text set.
    */
   public Map<EObject, List<String>> getWhitespaceByElement() {
      LinkedHashMap result = new LinkedHashMap();
      if(this.textNodes == null) {
         return result;
      } else {
         Iterator entryIterator = this.getInfos().entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            ElementInfo elementWhitespace = (ElementInfo)entry.getValue();
            elementWhitespace.collectWhitespace((EObject)entry.getKey(), result, this.textNodes);
         }

         return result;
      }
   }

   public Object getValue(EObject element, com.velmetia.obf.layout.LayoutNode<?> property) {
      ElementInfo info = (ElementInfo)this.getInfos().get(element);
      return info == null?null:info.getValue(property);
   }

   /**
    * Creates the element info when missing, so values can be set before any parse of the element.
    */
   public void setValue(EObject element, LayoutNode<?> node, Object value) {
      ElementInfo info = (ElementInfo)this.getInfos().get(element);
      if(info == null) {
         info = new ElementInfo();
         this.getInfos().put(element, info);
      }

      info.setValue(node, value);
   }

   public ModelMapper.TrackedList<Object> getValueList(EObject element, com.velmetia.obf.layout.LayoutNode<?> property) {
      ElementInfo info = (ElementInfo)this.getInfos().get(element);
      return info == null?null:info.getValueList(property);
   }

   /**
    * Lists are stored through the same setValue as single values; getValueList reads them back.
    */
   public void setValueList(EObject element, LayoutNode<?> node, ModelMapper.TrackedList<Object> value) {
      ElementInfo info = (ElementInfo)this.getInfos().get(element);
      if(info == null) {
         info = new ElementInfo();
         this.getInfos().put(element, info);
      }

      info.setValue(node, value);
   }

   public void resetValues() {
      Iterator infoIterator = this.getInfos().values().iterator();

      while(infoIterator.hasNext()) {
         ElementInfo info = (ElementInfo)infoIterator.next();
         info.resetValues();
      }

   }

   /**
    * Exposes the inherited map itself, so LayoutManager.replaceElement changes the store's own
    * infos.
    */
   Map<EObject, ElementLayout> getInfos() {
      return this.getElementLayouts();
   }

   public LineEndings.LineSeparator getFormatting() {
      return this.getFormatter();
   }

   public void setFormatting(LineEndings.LineSeparator formatting) {
      this.setFormatter(formatting);
   }

   /**
    * Its items are the loop markers, but getItem yields each marker's bound value, so texts are
    * keyed by model values and not by markers.
    */
   public static class IteratorPath extends LayoutTracker.Trace<LoopMarkerElement> {
      public IteratorPath(List<LoopMarkerElement> elements) {
         super(elements);
      }

      @Override
      public Object getItem(int num) {
         LoopMarkerElement element = this.items.get(num);
         return element.getValue();
      }
   }

   /**
    * A path over the items given, as built by storeTextForNode.
    */
   public static class Path2<T> extends LayoutTracker.Trace<T> {
      public Path2(List<T> elements) {
         super(elements);
      }

      /**
       * Joins items with ", ": named elements by name, other EObjects by class name, and anything
       * else by toString, e.g. "Order, EAttribute, 2".
       */
      @Override
      public String toString() {
         StringBuilder b = new StringBuilder();
         Iterator itemIterator = this.items.iterator();

         while(itemIterator.hasNext()) {
            Object item = itemIterator.next();
            if(item instanceof NamedElement) {
               b.append(((NamedElement)item).getName());
            } else if(item instanceof EObject) {
               b.append(((EObject)item).eClass().getName());
            } else {
               b.append(item);
            }

            if(itemIterator.hasNext()) {
               b.append(", ");
            }
         }

         return b.toString();
      }
   }
}
