/*
 * Class handler factory that an extension-registry contribution can instantiate. Its configuration
 * element names an OSGi bundle plus included and excluded packages, and classes are loaded through
 * that bundle. The platform calls setInitializationData after construction, which resolves the
 * bundle, defaulting to the contributing one, and reads the package lists. Each of bundle,
 * packages and excluded packages can be set only once. The inner finder delegates to the bundle's
 * loadClass, so the bundle must be set before lookups.
 */
package com.velmetia.features.eclipse.registry;

import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.handlers.AbstractClassHandlerFactory;
import com.velmetia.obf.handlers.ClassFinder;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;

public class BundlePackagesExtension extends AbstractClassHandlerFactory implements PackageClassHandlerFactory, IExecutableExtension
{
  protected static final String[] EMPTY_STRINGS = new String[0];
  /**
   * Class finder bound to this instance's bundle field; each constructor creates one.
   */
  private final ClassFinder classLoader;
  private static final String EXCLUDE_ELEMENT = "exclude";
  private static final String INCLUDE_ELEMENT = "include";
  private static final String PACKAGE = "package";
  private static final String BUNDLE = "bundle";
  /**
   * These three fields are write-once: each setter throws once a non-null value is stored.
   */
  private String[] excludedPackages;
  private String[] packages;
  private Bundle bundle;

  public BundlePackagesExtension()
  {
    this.classLoader = new BundleClassLoader();
  }

  public BundlePackagesExtension(DefaultFeatureAccessModule module) {
    super(module);
    this.classLoader = new BundleClassLoader();
  }

  @Override
  public void setAccessModule(DefaultFeatureAccessModule module)
  {
    super.setAccessModule(module);
  }

  @Override
  public DefaultFeatureAccessModule getAccessModule() {
    return super.getAccessModule();
  }

  public Bundle getBundle() {
    return this.bundle;
  }

  /**
   * Throws IllegalStateException if a bundle is already present; setting null while empty leaves
   * the field settable again.
   */
  public void setBundle(Bundle bundle) {
    if (this.bundle != null)
      throw new IllegalStateException();
    this.bundle = bundle;
  }

  public ClassFinder getFactory() {
    return this.classLoader;
  }

  /**
   * Entry point used by the extension registry; the property name and data arguments are not used.
   */
  @Override
  public void setInitializationData(IConfigurationElement element, String propertyName, Object data) throws CoreException
  {
    initialize(element);
  }

  /**
   * Each setter throws if this object was already initialized, so this runs once per instance.
   */
  protected void initialize(IConfigurationElement element) throws CoreException
  {
    setBundle(resolveBundle(element));
    setPackages(readPackages(element));
    setExcludedPackages(readExcludes(element));
  }

  /**
   * Initializes from a bundle directly; by default readPackages(null) yields an empty array, so
   * there are no packages unless a subclass overrides it.
   */
  protected void initialize(Bundle bundle) throws CoreException {
    setBundle(bundle);
    setPackages(readPackages(null));
    setExcludedPackages(EMPTY_STRINGS);
  }

  /**
   * Uses the bundle attribute if given, else the contributor's name as the bundle name. An unknown
   * name raises a CoreException whose error status is attributed to the contributor.
   */
  protected static Bundle resolveBundle(IConfigurationElement element) throws CoreException {
    if (element == null) {
      return null;
    }

    String bundleName = element.getAttribute("bundle");
    if (bundleName == null) {
      bundleName = element.getContributor().getName();
    }

    Bundle bundle = Platform.getBundle(bundleName);
    if (bundle == null) {
      throw new CoreException(new Status(IStatus.ERROR, element.getContributor().getName(), 0, 
        "No bundle found for id " + bundleName, null));
    }

    return bundle;
  }

  /**
   * Overridable hook; the default reads the exclude children.
   */
  protected String[] readExcludes(IConfigurationElement element) throws CoreException
  {
    return readExcludeElements(element);
  }

  /**
   * Overridable hook; the default reads the package attribute and the include children.
   */
  protected String[] readPackages(IConfigurationElement element) throws CoreException
  {
    return readIncludePackages(element);
  }

  /**
   * Returns one entry per exclude child, holding its package attribute, which is null where that
   * attribute is absent.
   */
  protected static String[] readExcludeElements(IConfigurationElement element) throws CoreException
  {
    if (element == null) {
      return EMPTY_STRINGS;
    }

    IConfigurationElement[] elements = element.getChildren("exclude");
    if (elements.length == 0) {
      return EMPTY_STRINGS;
    }

    String[] excludedPackages = new String[elements.length];

    for (int i = 0; i < elements.length; i++) {
      element = elements[i];
      excludedPackages[i] = element.getAttribute("package");
    }

    return excludedPackages;
  }

  /**
   * Combines a package attribute on the element with the package attributes of its include
   * children. Example: package a plus include children b and c gives [a, b, c]; without the
   * attribute, [b, c]; without children, [a]; with neither, an empty array.
   */
  protected static String[] readIncludePackages(IConfigurationElement element) throws CoreException
  {
    if (element == null) {
      return EMPTY_STRINGS;
    }

    String packageName = element.getAttribute("package");
    IConfigurationElement[] elements = element.getChildren("include");

    if (elements.length > 0) {
      String[] packages = new String[packageName == null ? elements.length : elements.length + 1];
      if (packageName != null) {
        packages[0] = packageName;
      }

      // the package attribute, if present, occupies the first slot
      int offset = packageName == null ? 0 : 1;
      int i = 0;
      while (i < elements.length) {
        element = elements[i];
        packages[i + offset] = element.getAttribute("package");

        i++;
      }
      return packages;
    }

    if (packageName != null) {
      return new String[] { packageName };
    }

    return EMPTY_STRINGS;
  }

  @Override
  public String[] getDefaultPackages() {
    return this.excludedPackages;
  }

  public void setExcludedPackages(String[] excludedPackages) {
    if (this.excludedPackages != null)
      throw new IllegalStateException();
    this.excludedPackages = excludedPackages;
  }

  @Override
  public String[] getPackages() {
    return this.packages;
  }

  public void setPackages(String[] packages) {
    if (this.packages != null)
      throw new IllegalStateException();
    this.packages = packages;
  }

  /**
   * Exposes the same module through the interface's return type.
   */
  @Override
  public FeatureAccessModule getFeatureAccessModule()
  {
	  return getAccessModule();
  }

/**
 * A non-static inner class, so it reads the enclosing bundle field on each call and picks up a
 * bundle set after construction.
 */
private class BundleClassLoader
  implements ClassFinder
{
  private BundleClassLoader()
  {
  }

  public Class<?> findClass(String name)
    throws ClassNotFoundException
  {
    // Needs the bundle to be set; with none, this call fails with NullPointerException.
    return BundlePackagesExtension.this.bundle.loadClass(name);
  }
}
}
