/*
 * Finds EPackages for type names for the registry lookup. Names containing '/' or '::' go to the
 * superclass's loadPackage, and plain dotted Java names go to findPackage. findPackage reads a
 * cache that maps class names and Java package names to packages. It refills that cache from the
 * global EPackage registry whenever the registry's size or hashes change. On a miss it tries
 * generated "<package>.<Id>Package" classes while walking up the dotted name, then instantiates
 * the named class and asks it for its EPackage. registerClassifiers fills the cache and settles
 * conflicts when two packages claim the same Java package prefix.
 */
package com.velmetia.emf;

import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.FactoryModule;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.error.AlreadyUpperCaseException;
import com.velmetia.lookup.TypeNames;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Resolves <code>EPackage</code>s for type names.
 */
public class EmfPackageLoader extends PackageRegistryLookup
    implements
      FactoryModule
{

  /**
   * Loader for the package classes and type classes that are loaded by name.
   */
  protected ClassLoader classLoader;

  public EmfPackageLoader(DefaultFeatureAccessModule context, ClassLoader classLoader)
  {
    this(context, null, classLoader);
  }

  public EmfPackageLoader(DefaultFeatureAccessModule context, EPackage.Registry packageRegistry, ClassLoader classloader)
  {
    super(context, packageRegistry);
    // Without an explicit loader, the thread context loader is used if it is set and differs from
    // the system loader; otherwise this class's own loader is used.
    if (classloader == null)
    {
      ClassLoader local = Thread.currentThread().getContextClassLoader();
      ClassLoader system = ClassLoader.getSystemClassLoader();
      ClassLoader self = getClass().getClassLoader();
      if (local != null && local != system)
      {
        classloader = local;
      }
      else
      {
        classloader = self;
      }
    }

    classLoader = classloader;
  }

  public EmfPackageLoader(DefaultFeatureAccessModule context)
  {
    this(context, null, null);
  }

  @Override
  protected ClassHandlerFactory createFallbackFactory(Object typeName)
  {
    // A Class goes through its class name, and an EClassifier with an instance class goes through
    // the handler for that Java type. Anything else, or a ClassNotFoundException, yields null.
    if (typeName instanceof Class<?>)
    {
      return getClassHandlerFactory(TypeNames.classNameOf((Class<?>) typeName));
    }
    else if (typeName instanceof EClassifier)
    {
      Class<?> instanceClass = ((EClassifier) typeName).getInstanceClass();
      if (instanceClass != null)
      {
        try
        {
          return featureAccessModule.getClassHandlerForType(instanceClass).getClassHandlerFactory();
        }
        catch (ClassNotFoundException e)
        {
          return null;
        }
      }
    }
    return null;
  }

  @Override
  protected EPackage lookupPackage(String typeName)
  {
    // names containing / or :: are not looked up here
    if ((typeName.indexOf('/') != -1)
        || (typeName.indexOf("::") != -1))
    {
      return null;
    }

    return findPackage(typeName);
  }

  @Override
  protected String resolveAlias(EPackage ePackage, String typeName)
  {
    // Returns the URI of the classifier whose instance class name is typeName, and registers its
    // package, only when that URI differs from the name; otherwise returns null.
    if (ePackage != null)
    {
      EClassifier classifier = findClassifier(ePackage, typeName);
      if (classifier != null)
      {
        String uri = AbstractEClassHandler.toUriString(classifier);
        if (!typeName.equals(uri))
        {
          registerPackage(ePackage);
          return uri;
        }
      }
    }
    return null;
  }


  @Override
  protected EPackage loadPackage(String typeName)
  {
    // Accepts only names containing '/' or '::', the reverse of lookupPackage.
    if ((typeName.indexOf('/') == -1)
        && (typeName.indexOf("::") == -1))
    {
      return null;
    }
    return super.loadPackage(typeName);
  }

  private static EClassifier findClassifier(EPackage ePackage, String instanceClassName)
  {
    // Linear scan of the direct classifiers only, without subpackages; the first instance class
    // name that matches wins.
    for (EClassifier o : ePackage.getEClassifiers())
    {
      EClassifier classifier = o;
      if (instanceClassName.equals(classifier.getInstanceClassName()))
      {
        return classifier;
      }
    }
    return null;
  }

  /**
   * Snapshot of the global registry's size and key and entry hashes, used to notice changes
   * without rescanning on every miss.
   */
  private int registryKeyHash = 0;
  private int registryValueHash = 0;
  private int registrySize = 0;
  /**
   * Maps fully qualified class names, Java package names and package class names to their
   * EPackage.
   */
  private final Map<String, EPackage> packageCache = new LinkedHashMap<String, EPackage>();

  protected EPackage findPackage(String typeName)
  {
    EPackage ePackage = packageCache.get(typeName);
    if (ePackage != null)
    {
      return ePackage;
    }

    boolean hasChanges = false;

    // Always reads the global EPackage.Registry.INSTANCE.
    EPackage.Registry packageRegistry = EPackage.Registry.INSTANCE;
    if (packageRegistry.size() != registrySize)
    {
      registrySize = packageRegistry.size();
      hasChanges = true;
    }
    if (packageRegistry.keySet().hashCode() != registryKeyHash)
    {
      registryKeyHash = packageRegistry.keySet().hashCode();
      hasChanges = true;
    }
    if (packageRegistry.entrySet().hashCode() != registryValueHash)
    {
      registryValueHash = packageRegistry.entrySet().hashCode();
      hasChanges = true;
    }

    if (hasChanges)
    {
      // Every registered URI is rescanned. getEPackage may load a registered descriptor, and a
      // failure is logged for that URI alone so the scan continues.
      String[] ns = packageRegistry.keySet().toArray(new String[packageRegistry.size()]);

      for (String uri : ns)
      {
        try
        {
          ePackage = packageRegistry.getEPackage(uri);
          if (ePackage != null)
          {
            registerClassifiers(ePackage);
          }
        }
        catch (Exception e)
        {
          String msg = "Error accessing ePackage: '" + uri + "': " + e.getMessage();
          Status status = new Status(IStatus.ERROR, "com.velmetia.features.oaw", msg, e);
          EmfPlugin.getInstance().getLog().log(status);
        }
        ePackage = null;
      }
    }

    ePackage = packageCache.get(typeName);
    if (ePackage != null)
    {
      return ePackage;
    }

    String packageName = typeName;
    // For example, "a.b.shop.Item" tries "a.b.shop", then "a.b", then "a", and stops at the first
    // package found.
    while (ePackage == null && packageName.lastIndexOf('.') >= 0)
    {
      packageName = packageName.substring(0, packageName.lastIndexOf('.'));
      ePackage = loadPackageByConvention(packageName);
    }
    if (ePackage == null)
    {
      // Last resort; only this path caches the result under the full type name.
      ePackage = loadPackageFromClass(typeName);
      if (ePackage != null)
      {
        packageCache.put(typeName, ePackage);
      }
    }

    return ePackage;
  }

  private EPackage loadPackageFromClass(String typeName)
  {
    Class<?> cls;
    try
    {
      // Only an EObject subclass with an accessible no-argument constructor yields a package;
      // every failure gives null.
      cls = classLoader.loadClass(typeName);
      if (EObject.class.isAssignableFrom(cls))
      {

        return ((EObject) cls.newInstance()).eClass().getEPackage();
      }
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
    catch (InstantiationException e)
    {
      return null;
    }
    catch (IllegalAccessException e)
    {
      return null;
    }

    return null;
  }


  /**
   * Builds the class name from the last segment plus "Package", first via capitalizeFirstStrict, then
   * with the segment fully upper-cased. For example "a.b.shop" leads to "a.b.shop.SHOPPackage".
   * The package is read from that class's static eINSTANCE field.
   */
  private EPackage loadPackageByConvention(String packageName)
  {
    // names that failed before are not attempted again
    if (this.knownNames.contains(packageName))
    {
      return null;
    }

    EPackage pkg;

    pkg = packageCache.get(packageName);
    if (pkg != null)
    {
      return pkg;
    }

    Class<?> eClass;
    Object instance;

    // packageId is the last segment, so "a.b.shop" gives "shop".
    String packageId = packageName;
    int p = packageId.lastIndexOf('.');
    if (p >= 0)
    {
      packageId = packageId.substring(p + 1, packageId.length());
    }


    String cName = "";
    try
    {
      try
      {
        cName = packageName + ".";
        cName += DefaultFeatureAccessModule.capitalizeFirstStrict(packageId, false) + "Package";
        eClass = this.classLoader.loadClass(cName);

      }
      catch (ClassNotFoundException | NoClassDefFoundError e)
      {
        // try all upper case
        cName = packageName + ".";
        cName += packageId.toUpperCase() + "Package";
        eClass = this.classLoader.loadClass(cName);
      }

      // Reads the static field through get(null); getDeclaredField finds it only on the loaded
      // class itself. A missing field falls into the failure path and is recorded.
      instance = eClass.getDeclaredField("eINSTANCE").get(null);
      if (instance instanceof EPackage)
      {
        pkg = (EPackage) instance;
        this.packageCache.put(packageName, pkg);

        return pkg;
      }
    }
    catch (ClassNotFoundException cnf)
    {
      // expected
    }
    catch (NoSuchFieldException cnf)
    {
      // expected
    }
    catch (IllegalAccessException e)
    {
      // expected
    }
    catch (AlreadyUpperCaseException e) {
      throw new RuntimeException("should not happen", e); //$NON-NLS-1$
    }

    // failure case, record so it is not attempted again
    this.knownNames.add(packageName);
    return null;
  }

  @Override
  protected PackageHandlerFactory newPackageHandler(EPackage ePackage)
  {
    // Each new package handler also gets its classifiers entered into the cache.
    PackageHandlerFactory entry = super.newPackageHandler(ePackage);
    registerPackage(ePackage);
    return entry;
  }

  @Override
  protected void registerPackage(EPackage ePackage)
  {
    super.registerPackage(ePackage);
    registerClassifiers(ePackage);
  }

  /*
   * Registers the classifiers of the package and its sub packages in the cache,
   * keyed by instance class name and Java package name.
   */
  private void registerClassifiers(EPackage ePackage)
  {
    // Null means there is nothing to register: either the class is the generic EPackage or
    // EPackageImpl, or the cache already maps it to this package.
    String basePath = resolvePackageName(ePackage, ePackage.getClass());

    if (basePath == null)
    {
      // already registered
      return;
    }

    // Remembers the last Java package handled, so a run of classifiers in the same package goes
    // through the conflict checks only once.
    String lastNodePath = null;

    for (EClassifier classifier : ePackage.getEClassifiers())
    {
      // EEnums are registered as well
      if (classifier instanceof EDataType && !(classifier instanceof EEnum))
      {

        // filter "trivial" types
        continue;
      }
      String fqn = classifier.getInstanceClassName();
      // Types under java.util and java.lang are skipped so shared JDK packages are never mapped to
      // a model.
      if (fqn == null || fqn.startsWith("java.util.") || fqn.startsWith("java.lang."))
      {
        continue;
      }

      String packagePath = getPackagePrefix(fqn);
      // When another package already owns this Java package, the checks below settle it. If the
      // path equals this package's base path, that is an error. If it lies under this base path,
      // it is an error when it also lies under the other's base path, and otherwise this package
      // takes it over. If it lies under neither base path, the entry is dropped. The checks use
      // string prefixes: with base path "a.b", another package's base "a.c" and path "a.b.x", this
      // package takes over.
      if (packagePath != null && !packagePath.equals(lastNodePath))
      {
        EPackage other = packageCache.get(packagePath);
        if (other != null)
        {
          if (other != ePackage)
          {
            if (packagePath.equals(basePath))
            {
              // this should never happen for correct EMF packages
              throw new IllegalArgumentException(
                  "Duplicate package. Package registry problems?");
            }
            else
            {
              String otherBasePath = getPackageBasePath(other);

              if (packagePath.startsWith(basePath))
              {
                if (packagePath.startsWith(otherBasePath))
                {
                  throw new IllegalArgumentException(
                      "Duplicate package. Package registry problems?");
                }
                else
                {
                  packageCache.put(packagePath, ePackage);
                }
              }
              else if (!packagePath.startsWith(otherBasePath))
              {
                packageCache.remove(packagePath);
              }
            }
          }
        }
        else
        {
          packageCache.put(packagePath, ePackage);
        }
        lastNodePath = packagePath;
      }
      // Each instance class name maps to this package, overwriting any earlier entry.
      packageCache.put(fqn, ePackage);
    }

    for (EPackage subPkg : ePackage.getESubpackages())
    {
      // Subpackages go through the same registration, each with its own base path.
      registerClassifiers(subPkg);
    }
  }

  // call for side effect, return non-null in case we should (re)register the package
  private String resolvePackageName(EPackage ePackage, Class<?> cls)
  {
    // Maps the class name and its Java package to ePackage. For example,
    // "a.b.shop.impl.ShopPackageImpl" is cached with "a.b.shop.impl"; eINSTANCE declared in the
    // "a.b.shop.ShopPackage" interface then leads to a recursive call that returns "a.b.shop".
    String clsName = cls.getName();
    if (clsName == null)
    {
      return null;
    }
    if (EPackageImpl.class.getName().equals(clsName))
    {
      return null;
    }
    if (EPackage.class.getName().equals(clsName))
    {
      return null;
    }

    EPackage other = packageCache.get(clsName);
    if (other == ePackage)
    {
      return null;
    }
    packageCache.put(clsName, ePackage);


    int projPos = clsName.lastIndexOf(".");
    String proj = clsName.substring(0, projPos);

    other = packageCache.get(proj);
    if (other == ePackage)
    {
      return null;
    }
    packageCache.put(proj, ePackage);

    // Follow eINSTANCE to its declaring class; on failure fall back to the Impl package name.
    try
    {
      // getField also finds public static fields inherited from interfaces, so the declaring class
      // can be the generated package interface.
      Field eInstanceField = cls.getField("eINSTANCE");

      Class<?> eInstanceClass = eInstanceField.getDeclaringClass();
      if (eInstanceClass == cls)
      {
        return proj;
      }
      else
      {
        return resolvePackageName(ePackage, eInstanceClass);
      }
    }
    catch (Exception e)
    {
      // ignore, fallback to Impl package name
    }

    return proj;
  }

  private String getPackageBasePath(EPackage ePackage)
  {
    // Same derivation as resolvePackageName but without touching the cache. Without an eINSTANCE
    // field, a trailing ".impl" is stripped, so "a.b.shop.impl.ShopPackageImpl" gives "a.b.shop".
    Class<?> cls = ePackage.getClass();

    boolean useImpl = false;

    try
    {
      Field eInstanceField = cls.getField("eINSTANCE"); //$NON-NLS-1$

      Class<?> eInstanceClass = eInstanceField.getDeclaringClass();

      if (eInstanceClass != cls)
      {
        cls = eInstanceClass;
      }
      useImpl = true;
    }
    catch (Exception e)
    {
      // ignore, fallback to Impl package name
    }

    String clsName = cls.getName();

    String proj = clsName.substring(0, clsName.lastIndexOf(".")); //$NON-NLS-1$
    if (!useImpl && proj.endsWith(".impl")) //$NON-NLS-1$
    {
      proj = proj.substring(0, proj.length() - 5);
    }

    return proj;
  }

  private static String getPackagePrefix(String clsName)
  {
    // "a.b.Item" gives "a.b"; a null name or a name without a dot gives null.
    if (clsName != null)
    {
      int projPos = clsName.lastIndexOf(".");
      if (projPos != -1)
      {
        return clsName.substring(0, projPos);
      }
    }
    return null;
  }


  @Override
  protected void onPackageReplaced(EPackage different, EPackage indifferent)
  {
    // The classifiers of the second argument are registered unless that package is still a proxy.
    if (!indifferent.eIsProxy())
    {
      registerClassifiers(indifferent);
    }
  }


}
