package com.velmetia.obf.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velmetia.ast.Loop;
import com.velmetia.ast.TextNode;
import com.velmetia.layout.LayoutContext;
import com.velmetia.layout.LayoutNode;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ModelMapper;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.LoopMarkerElement;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

/**
 * The layout store of a generated file: the texts that parsing found for each model element and
 * template literal, kept under the loop values that lead to them, and given back to generation
 * when the generated text differs from them only in whitespace and comments.
 */
class LayoutStoreTest {

   private final Class customer = UMLFactory.eINSTANCE.createClass();
   private final Property id = UMLFactory.eINSTANCE.createProperty();
   private final Property name = UMLFactory.eINSTANCE.createProperty();

   private final TextNode header = literal("class Customer {");
   private final TextNode attribute = literal("int x;");
   private final Loop attributes = new Loop();
   // the template's layout nodes of the class header and of an attribute
   private final LayoutNode<?> headerNode = new com.velmetia.layouttree.LayoutNode(null, null);
   private final LayoutNode<?> attributeNode = new com.velmetia.layouttree.LayoutNode(null, null);

   {
      headerNode.addTextNode(header);
      attributeNode.addTextNode(attribute);
   }

   private static TextNode literal(String text) {
      TextNode node = new TextNode();
      node.setLiteral(text);
      return node;
   }

   private static List<List<Object>> trace(Object... items) {
      List<List<Object>> trace = new ArrayList<List<Object>>();
      for(Object item : items) {
         trace.add(Collections.singletonList(item));
      }
      return trace;
   }

   private static LiteralElement text(TextNode literal, int start, int length) {
      LiteralElement element = new LiteralElement();
      element.setSymbol(literal);
      element.setPosition(start);
      element.setLength(length);
      return element;
   }

   private LoopMarkerElement marker(boolean end) {
      LoopMarkerElement marker = new LoopMarkerElement();
      marker.setSymbol(attributes);
      marker.setEnd(end);
      return marker;
   }

   private LayoutContext<?> templateNodes() {
      return (LayoutContext<?>)Proxy.newProxyInstance(getClass().getClassLoader(), new java.lang.Class<?>[]{LayoutContext.class},
         (proxy, method, args) -> {
            if(method.getName().equals("getNodeFor")) {
               return args[0] == header?headerNode:args[0] == attribute?attributeNode:null;
            }
            throw new UnsupportedOperationException(method.getName());
         });
   }

   @Test
   void parsedTextsAreGivenBackToGenerationByElementAndLoopValueWhenOnlyWhitespaceAndCommentsDiffer() {
      String code = "class  Customer {\n  int id; // key\n  int name;\n}";
      int first = code.indexOf("\n  int id");
      int second = code.indexOf("\n  int name");
      List<Element2> parsed = Arrays.<Element2>asList(
         text(header, 0, first),
         marker(false), text(attribute, first, second - first), marker(true),
         marker(false), text(attribute, second, code.lastIndexOf('\n') - second), marker(true));
      InfoNode info = new InfoNode("customer", customer);
      ModelMapper.TrackedList<Object> values = new ModelMapper.TrackedList<Object>();
      values.addAll(Arrays.asList(id, name));
      info.getBindings().put(attributes, new ModelMapper.LayoutInfo(values, new ArrayList<InfoNode>(), 2));

      LayoutStore store = new LayoutStore();
      store.applyChangesToNode(parsed, info, new TextSource(code), templateNodes(), ErrorReporter.create());

      assertEquals("class  Customer {", store.getTextForNode(trace(customer), headerNode, "class Customer {"));
      assertEquals("\n  int name;", store.getTextForNode(trace(customer, name), attributeNode, "int name;"));
      // generated code that differs in more than layout keeps the generated text
      assertNull(store.getTextForNode(trace(customer, name), attributeNode, "long name;"));
      // unknown elements and loop values have nothing stored
      assertNull(store.getTextForNode(trace(UMLFactory.eINSTANCE.createClass()), headerNode, "class Customer {"));
      assertNull(store.getTextForNode(trace(customer, UMLFactory.eINSTANCE.createProperty()), attributeNode, "int id;"));
      // the comment of a text that generation has not used is kept for its element
      assertEquals(Collections.singletonMap(customer, Arrays.asList("// key")), store.getWhitespaceByElement());

      assertEquals("\n  int id; // key", store.getTextForNode(trace(customer, id), attributeNode, "int id;"));
      assertEquals(Collections.emptyMap(), store.getWhitespaceByElement());
   }

   @Test
   void textsStoredDuringGenerationAreFoundUnderTheSameTrace() {
      LayoutStore store = new LayoutStore();
      store.storeTextForNode("\n\n  int id;", attributeNode, trace(customer, id));

      assertEquals("\n\n  int id;", store.getTextForNode(trace(customer, id), attributeNode, "int id;"));
      assertNull(store.getTextForNode(trace(customer, name), attributeNode, "int name;"));
      assertNull(store.getTextForNode(new ArrayList<List<Object>>(), attributeNode, "int id;"));
   }
}
