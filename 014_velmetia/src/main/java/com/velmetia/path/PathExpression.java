/*
 * Evaluates property paths against objects. parse turns the text into a chain of PathExpression
 * nodes, feed hands a root object down that chain to its first step, and iteration pulls the
 * results back up. Each step reads its property through the shared static FeatureAccessModule,
 * expands Iterator values and can filter by an instanceof type; "." links steps via baseIterator,
 * "or" builds a UnionPath and "*" a ClosurePath. Results are computed lazily on the first hasNext
 * and kept without duplicates in first-seen order. feed clears cached results, so one parsed
 * expression can be reused with new roots.
 */
package com.velmetia.path;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p/>
 * A simple path expression interface. This implementation supports only the dot-based path expression format with no conditional branch semantics.
 * </p>
 * <p/>
 * The path syntax must be something like... path := step | step . path step := propname [ instanceof_type ] | step * or, the following EBNF grammar: expr := alternatives alternatives := sequence ( "or" sequence ) * sequence := repeat ( "." repeat ) * repeat := step ( "*" ) ?
 * step := propname | "(" alternatives ")" propname := any fragment without "." or whitespace instanceof_type := identifier of a local or fq class
 * <p/>
 * </p>
 */
public class PathExpression implements Iterable, Iterator {

  public static final Logger logger = Logger.getLogger(PathExpression.class.getName());

  /**
   * Creates a bare step; parseStep assigns its propertyName and instanceofType directly.
   */
  protected PathExpression() {
  }

  /**
   * Used by sorted; the first hasNext adopts the given iterator as the result source.
   */
  protected PathExpression(Iterator inputIterator) {
    this();
    this.inputIterator = inputIterator;
  }

  public PathExpression(String path) {
    this(null, path);
  }

  /**
   * Parsing comes first so that feed finds the built tree through inputIterator and pushes the
   * root to its first step; the one-argument constructor feeds null, so a later feed must supply
   * the real root.
   */
  public PathExpression(Object rootObject, String path) {
    this();
    parse(path);
    feed(rootObject);
  }

  // parsing properties
  private String propertyName = null;

  /**
   * Current lookahead token, or null once the input is used up.
   */
  private String token;

  /**
   * Node most recently built while parsing; after parse it is the top of the tree, and feed uses
   * it to re-enter the chain once hasNext has cleared inputIterator.
   */
  private PathExpression current;

  /**
   * Type name from a [instanceof_...] suffix; when set, collect keeps only values assignable to
   * it.
   */
  private String instanceofType = null;

  public void parse(String path) {
    // Delimiters come back as tokens, so "a.b*" yields "a", ".", "b", "*"; "[", "]" and "/" are
    // not delimiters, so a suffixed step stays one token.
    StringTokenizer st = new StringTokenizer(path, ".()* ", true);
    advance(st);
    if (token != null)
      parseAlternatives(st);
    // The top node only forwards feed and results to the parsed tree.
    inputIterator = current;
  }

  /**
   * The call nesting sets precedence: "or" binds loosest, then ".", then "*", so "a.b or c" means
   * (a.b) or c.
   */
  private void parseAlternatives(StringTokenizer st) {

    parseSequence(st);
    while ("or".equals(token)) {
      PathExpression left = current;
      advance(st);
      parseSequence(st);
      PathExpression right = current;
      // Unions nest to the left: "a or b or c" becomes Union(Union(a, b), c).
      current = new UnionPath(left, right);
    }
  }

  private void parseSequence(StringTokenizer st) {
    parseRepeat(st);
    while (".".equals(token)) {
      PathExpression prev = current;
      advance(st);
      parseRepeat(st);
      PathExpression step = current;
      // prepend makes prev the base input of the earliest step on the right, so in "a.b" step b
      // iterates over a's results and current becomes b, the end of the chain.
      current = prev.prepend(step);
    }
  }

  private void parseRepeat(StringTokenizer st) {
    parseStep(st);
    if ("*".equals(token)) {
      // The star applies to the step or parenthesised group just parsed.
      current = current.closure();
      advance(st);
    }
  }

  private void parseStep(StringTokenizer st) {
    if ("(".equals(token)) {
      current = null;
      advance(st);
      parseAlternatives(st);
      // A missing ")" raises a RuntimeException naming the token found instead.
      if (!")".equals(token)) {
        throw new RuntimeException("Malformed path expression, expected \")\", got \"" + token + "\"");
      }
      advance(st);
    } else {
      // a simple identifier path element step

      current = new PathExpression();

      String instanceofType = null;
      int instofIdx = -1;

      String idType = "[instanceof_";
      int indexOf = token.indexOf(idType);

      if (indexOf != -1) {
        // Because "." splits tokens, package separators inside the brackets are written as "/";
        // e.g. "items[instanceof_java/util/Date]" gives property "items" and type
        // "java.util.Date", and the last character is dropped as the closing bracket.
        instanceofType = token.substring(indexOf + idType.length(), token.length() - 1).replace("/", ".");

        // remove the extra [...]
        token = token.substring(0, indexOf);
      }

      current.propertyName = token;
      current.instanceofType = instanceofType;
      advance(st);
    }
  }

  /**
   * Trims each token and skips blank ones, so spaces around operators are ignored; a null token
   * ends every parsing loop.
   */
  private void advance(StringTokenizer st) {
    boolean goodToken = false;
    while (!goodToken) {
      if (st.hasMoreTokens()) {
        token = st.nextToken().trim();
        goodToken = !"".equals(token);
      } else {
        token = null;
        goodToken = true;
      }
    }
  }

  /**
   * When set, the next hasNext adopts it as resultIterator instead of evaluating, then clears it.
   */
  protected Iterator inputIterator = null;

  /**
   * Sole input of the first step in a chain; used only when baseIterator is null.
   */
  protected Object rootObject = null;

  /**
   * Previous step whose results become this step's inputs; set by prepend.
   */
  protected Iterator baseIterator = null;

  private static FeatureAccessModule featureAccess;

  /**
   * Installs the default module on first use; because the field is static, setFeatureAccessModule
   * changes it for every expression.
   */
  public static FeatureAccessModule getFeatureAccessModule() {
    if (featureAccess == null) {
      setFeatureAccessModule(DefaultFeatureAccessModule.createWithSwingSupport());
    }
    return featureAccess;
  }

  public static void setFeatureAccessModule(FeatureAccessModule m) {
    featureAccess = m;
  }

  /**
   * Gives null for a null object or a failed lookup; lookup errors are logged as SEVERE and
   * collect then adds nothing for that input.
   */
  protected Object readField(Object object) {
    Object result = null;
    if (object != null) {
      try {
        result = getFeatureAccessModule().getClassHandler(object).getField(propertyName).read(object);
      } catch (NoSuchFieldException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      } catch (ClassNotFoundException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    }
    return result;
  }

  // evaluation properties
  protected Set<Object> results = null;

  /**
   * Null means not yet evaluated; feed resets it so the next hasNext recomputes.
   */
  protected Iterator resultIterator = null;

  /** evaluate the path expression on the base collection */
  private void evaluate() {

    // Keeps first-seen order and drops repeats, so a value shared by two inputs appears once.
    results = new LinkedHashSet<Object>();

    Iterator inputIterator = baseIterator;

    // A null root yields no results, because readField returns null for it.
    if (inputIterator == null) {
      inputIterator = new SingleItemIterator<Object>(rootObject);
    }

    while (inputIterator.hasNext()) {
      Object current = inputIterator.next();
      collect(current);
    }

    resultIterator = results.iterator();
  }

  /**
   * Only Iterator values are expanded element by element; any other non-null value, even a
   * collection, is added as one result.
   */
  private void collect(Object current) {
    Object value = readField(current);

    if (value != null) {

      if (value instanceof Iterator) {
        Iterator iter = (Iterator) value;

        while (iter.hasNext()) {
          Object next = iter.next();

          // Only a false assignability check skips an element; if the check throws, the warning is
          // logged and the element is kept.
          if (instanceofType != null) {
            try {
              if (!getFeatureAccessModule().getClassHandler(instanceofType)
                  .isAssignableFrom(getFeatureAccessModule().getClassHandler(next))) {
                // skip next if not instanceof
                continue;
              }

            } catch (UnsupportedOperationException e) {
              logger.log(Level.WARNING, e.getMessage(), e);
            } catch (ClassNotFoundException e) {
              logger.log(Level.WARNING, e.getMessage(), e);
            }
          }

          results.add(next);
        }
        // Returning here keeps the iterator itself out of the results.
        return;
      }

      if (instanceofType != null) {
        try {
          if (!getFeatureAccessModule().getClassHandler(instanceofType)
              .isAssignableFrom(getFeatureAccessModule().getClassHandler(value))) {
            // skip value if not instanceof
            return;
          }
        } catch (UnsupportedOperationException e) {
          logger.log(Level.WARNING, e.getMessage(), e);
        } catch (ClassNotFoundException e) {
          logger.log(Level.WARNING, e.getMessage(), e);
        }
      }

      results.add(value);
    }
  }

  /**
   * The hand-over happens at most once per feed; later calls reuse the same iterator, so an
   * exhausted expression stays empty until fed again.
   */
  public boolean hasNext() {
    if (inputIterator != null) {
      resultIterator = inputIterator;
      inputIterator = null;
    }

    if (resultIterator == null) {
      evaluate();
    }
    return resultIterator != null ? resultIterator.hasNext() : false;
  }

  public Object next() {
    if (hasNext()) {
      return resultIterator.next();
    }
    throw new NoSuchElementException();
  }

  /**
   * Not supported; always throws an UnsupportedOperationException
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * feed with a new root object. If there's an input iterator, pass the object to the input iterator instead
   */
  public void feed(Object rootObject) {
    // The root travels down the links findRoot follows: for "a.b" the top node forwards to b, b to
    // its base a, and a stores it as rootObject.
    results = null;
    resultIterator = null;
    if (inputIterator instanceof PathExpression) {
      ((PathExpression) inputIterator).feed(rootObject);
    } else if (baseIterator instanceof PathExpression) {
      ((PathExpression) baseIterator).feed(rootObject);
    } else if (current != null) {
      // feed "injected" as the first expression
      current.feed(rootObject);
      // Reached once hasNext has taken inputIterator; restores the parsed tree as input for the
      // next pass.
      inputIterator = current;
    } else {
      this.rootObject = rootObject;
    }
  }

  protected void setBaseIterator(Iterator baseIterator) {
    this.baseIterator = baseIterator;
  }

  /**
   * Checks input, base and tree links in the same order as feed, ending at the step with none of
   * them, which receives the root object.
   */
  public PathExpression findRoot() {
    if (inputIterator instanceof PathExpression) {
      return ((PathExpression) inputIterator).findRoot();
    }

    if (baseIterator instanceof PathExpression) {
      return ((PathExpression) baseIterator).findRoot();
    }

    if (current != null) {
      return current.findRoot();
    }

    return this;
  }

  /**
   * The closure's results include its input objects as well as everything the step reaches.
   */
  public PathExpression closure() {
    return new ClosurePath(this);
  }

  /**
   * Changes step's earliest node in place and returns step as the new end of the chain.
   */
  public PathExpression prepend(PathExpression step) {
    PathExpression root = step.findRoot();
    root.setBaseIterator(this);
    return step;
  }

  /**
   * Drains this expression, leaving it empty until fed again, and orders values by toString
   * ignoring case: "beta", "Alpha" become "Alpha", "beta".
   */
  public PathExpression sorted() {
    ArrayList values = new ArrayList();
    PathExpression step = this;
    while (step.hasNext()) {
      values.add(step.next());
    }
    Collections.sort(values, new Comparator<Object>() {
      public int compare(Object obj1, Object obj2) {
        return obj1.toString().compareToIgnoreCase(obj2.toString());
      }
    });
    return new PathExpression(values.iterator());
  }

  /**
   * Returns this object, so a second for-each over it sees the exhausted state.
   */
  public Iterator iterator() {
    return this;
  }

}
