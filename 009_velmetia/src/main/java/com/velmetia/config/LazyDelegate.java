/*
 * Wraps a value built from an extension-registry configuration element so that it is built at most
 * once, on the first call to resolve, through the subclass's parse. A small state machine
 * (unresolved, resolving, resolved) rejects reentrant resolving and lets setDelegate supply a
 * value in advance. copy clones the wrapper but resets that state, so the clone resolves on its
 * own. Static helpers read attribute values and treat an empty value as absent. createExecutable
 * instantiates an extension class under the element's context class loader, choosing constructor
 * arguments by which signatures the class declares.
 */
package com.velmetia.config;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.eclipse.registry.ConfigurationElements;
import com.velmetia.features.eclipse.registry.FeaturesPlugin;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class LazyDelegate<T>
  implements Cloneable
{
  public static final String CLASS_ATTRIBUTE = "class";
  /**
   * Shared zero-length array that buildConstructorArgs returns when no module or loader
   * constructor form applies.
   */
  public static final Object[] EMPTY_ARGS = new Object[0];
  /**
   * The element that subclasses parse; it may be null, which getAttributeValue tolerates.
   */
  protected final IConfigurationElement configurationElement;
  /**
   * Delegate and state are both reset by copy, so a clone never shares the resolved value.
   */
  private transient T delegate;
  private transient ResolutionState state = ResolutionState.UNRESOLVED;

  public LazyDelegate(IConfigurationElement element)
  {
    this.configurationElement = element;
  }

  /**
   * Returns the cached delegate and calls parse only on the first call. A call made while parse is
   * still running, such as parse indirectly calling resolve, reaches the default branch and
   * throws.
   */
  protected T resolve() {
    switch (this.state) {
    case UNRESOLVED:
      this.state = ResolutionState.RESOLVING;
      try {
        this.delegate = parse();
      }
      catch (Exception e) {
        e.printStackTrace();
      } finally {
        this.state = ResolutionState.RESOLVED;
      }
      break;
    case RESOLVED:
      break;
    default:
      throw new IllegalStateException("Reentrant resolving unsupported");
    }

    return this.delegate;
  }

  /**
   * Lets a caller supply the value instead of parsing; this is allowed while unresolved or
   * resolving and rejected once resolved.
   */
  public void setDelegate(T delegate) {
    if (this.state == ResolutionState.RESOLVED) {
      throw new IllegalStateException("Already resolved");
    }
    this.delegate = delegate;
    // Passing null leaves the state unchanged, so a later resolve still parses.
    if (delegate != null)
      this.state = ResolutionState.RESOLVED;
  }

  /**
   * Builds the value; resolve calls it at most once per instance, and once more for each copy.
   */
  protected abstract T parse()
    throws CoreException;

  /**
   * Shallow clone through Object.clone, then reset so the copy parses again on its first resolve;
   * configurationElement is final, so the copy keeps the same element.
   */
  protected LazyDelegate<T> copy()
  {
    try {
      LazyDelegate copy = (LazyDelegate)super.clone();
      copy.state = ResolutionState.UNRESOLVED;
      copy.delegate = null;
      return copy;
    } catch (CloneNotSupportedException e) {
      // Cannot occur for this class because it implements Cloneable; the checked exception is
      // wrapped as unchecked.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the first element for which getAttributeValue finds a value, so the nested-child form
   * counts too; returns null for an empty list or no match.
   */
  protected static IConfigurationElement findConfigurationElement(List<IConfigurationElement> elements, String attributeName)
  {
    for (IConfigurationElement element : elements) {
      if (getAttributeValue(element, attributeName) != null)
        return element;
    }

    return null;
  }

  /**
   * Reads the plain attribute first; a null element yields null.
   */
  public static String getAttributeValue(IConfigurationElement element, String attributeName) {
    if (element == null) {
      return null;
    }

    String value = element.getAttribute(attributeName);
    if (value == null) {
      // When the attribute is absent, the first child element with that name is used and its class
      // attribute is read. For example, for name handlerClass with no such attribute but a child
      // handlerClass element whose class is x.Y, the result is x.Y.
      IConfigurationElement[] children = element.getChildren(attributeName);
      if (children.length > 0) {
        value = children[0].getAttribute("class");
      }
    }

    // An empty string from either source counts as absent.
    if ("".equals(value)) {
      value = null;
    }

    return value;
  }

  /**
   * Scans elements in iteration order and returns the first non-null value, or null when none has
   * it.
   */
  public static String getFirstAttributeValue(Collection<? extends IConfigurationElement> elements, String attributeName) {
    for (IConfigurationElement element : elements) {
      String attributeValue = getAttributeValue(element, attributeName);
      if (attributeValue != null) {
        return attributeValue;
      }
    }
    return null;
  }

  /**
   * Trims the value and maps blank or null to null; for example, " a " gives "a" and " " gives
   * null.
   */
  public static String normalize(String value) {
    if (value == null) {
      return null;
    }

    value = value.trim();
    if ("".equals(value)) {
      value = null;
    }

    return value;
  }

  /**
   * Loads the implementation class and picks constructor arguments, then creates the instance with
   * the thread context class loader temporarily switched to the element's loader.
   */
  public static Object createExecutable(FeatureAccessModule defaultModule, IConfigurationElement element, String propertyName) throws CoreException {
    Class implClass = ConfigurationElements.loadElementClass(element, propertyName);
    ClassLoader contextClassLoader = null;
    try {
      contextClassLoader = ConfigurationElements.getContextClassLoader(element);
    } catch (CoreException e) {
      Status status = new Status(IStatus.ERROR, element.getContributor().getName(), "Error initializing feature access", e);

      FeaturesPlugin.getDefault().getLog().log(status);
    }

    Object[] args = buildConstructorArgs(defaultModule, implClass, contextClassLoader);
    Thread thread = Thread.currentThread();
    ClassLoader currentClassLoader = thread.getContextClassLoader();
    Object result = null;
    try {
      if (contextClassLoader != null) {
        thread.setContextClassLoader(contextClassLoader);
      }
      result = ConfigurationElements.createExecutableExtension(element, propertyName, implClass, args);
    }
    finally {
      // Restores the previous loader in finally, even when creation throws, so the calling thread
      // is left as it was.
      thread.setContextClassLoader(currentClassLoader);
    }

    return result;
  }

  // picks the first constructor signature the class supports, falling back to no arguments
  private static Object[] buildConstructorArgs(FeatureAccessModule defaultModule, Class<?> implClass, ClassLoader contextClassLoader) {
    // findConstructor serves only as a probe: its result is discarded and the probed args array is
    // returned. Trace: with module m and loader L, for a class with only a module constructor, the
    // two-argument probe throws NoSuchMethodException, the one-argument probe matches, and {m} is
    // returned.
    if (defaultModule != null) {
      if (contextClassLoader != null)
      {
        try {
          Object[] result = { defaultModule, contextClassLoader };
          ConfigurationElements.findConstructor(implClass, result);
          return result;
        }
        catch (NoSuchMethodException ignored) {
        }
      }
      try {
        Object[] result = { defaultModule };
        ConfigurationElements.findConstructor(implClass, result);
        return result;
      }
      catch (NoSuchMethodException ignored) {
      }
    }
    if (contextClassLoader != null) {
      try {
        Object[] result = { defaultModule, contextClassLoader };
        ConfigurationElements.findConstructor(implClass, result);
        return result;
      }
      catch (NoSuchMethodException ignored) {
      }
    }
    // Reached when no probe matched, or when neither a module nor a loader was available: the
    // class is created with no arguments.
    return EMPTY_ARGS;
  }

  /**
   * Routes Object cloning through copy, so subclass overrides of copy, which also reset state,
   * apply.
   */
  @Override
  protected Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }

  /**
   * RESOLVING holds only while parse runs inside resolve.
   */
  private static enum ResolutionState
  {
    UNRESOLVED, RESOLVING, RESOLVED;
  }
}
