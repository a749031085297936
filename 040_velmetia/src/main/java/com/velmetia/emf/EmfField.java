/*
 * Adapts an EMF structural feature to the field-handler contract. The constructor stores the
 * feature and runs initialize. initialize finds the class handler for the feature's type through
 * the owning ClassHandlerImpl. For a many-valued feature it also records whether the instance
 * class offers only a pluralized getter. Reference details (opposite, kind, adornment, derived
 * flag) are computed once, on first request, by resolveReferenceInfo. When the feature is an EMF
 * proxy, getFeature, loadProxy and attachResource resolve it and rerun initialize, which clears
 * the flag so reference details are recomputed for the resolved feature.
 */
package com.velmetia.emf;

import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.ReferenceKind;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import java.util.Collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;

/** Field handler backed by an EMF structural feature. */
public abstract class EmfField extends AbstractFieldHandler
    implements ReferenceHandler, ProxyResolvable.ProxyHolder
{
  /**
   * Handler for the feature's EType, set by initialize; returned by getType and used to find the
   * opposite field by name.
   */
  private ClassHandler typeHandler;
  protected EStructuralFeature feature;


  /**
   * Handler of the EReference's EOpposite; stays null for attributes and one-way references.
   */
  private ReferenceHandler opposite;
  private Adornment adornment = Adornment.UNKNOWN;
  private ReferenceKind referenceKind = ReferenceKind.UNKNOWN;

  /**
   * Marks reference details as computed; initialize resets it so a resolved proxy gets fresh
   * values.
   */
  private boolean initialized;
  /**
   * Set only when the instance class lacks "get<Name>" but has the pluralized getter; adds
   * PLURALIZED_MARKER to the annotations.
   */
  private boolean hasPluralAccessor;
  private boolean derived;

  public static final String PLURALIZED_ANNOTATION = "pluralized";

  /**
   * Attribute-less annotation: get returns null for every name, and only its name identifies it.
   */
  private static final Annotation PLURALIZED_MARKER = new Annotation()
  {

    @Override
    public Object get(String name)
    {
      return null;
    }

    @Override
    public String getName()
    {
      return PLURALIZED_ANNOTATION;
    }
  };


  public EmfField(ClassHandlerImpl context, EStructuralFeature feature)
  {
    super(context, feature.getName());
    this.feature = feature;
    initialize();
  }

  /**
   * Runs from the constructor and again after a proxy feature is resolved; a
   * ClassNotFoundException from the lookups is rethrown as IllegalStateException.
   */
  void initialize()
  {
    try
    {
      initialized = false;
      typeHandler = getAccessContext().getFeatureAccessModule().getClassHandler(ClassHandlerImpl.toUriString(feature.getEType()));

      if (feature.isMany())
      {
        Class<? extends Object> c = getAccessContext().getResolvedEClass().getInstanceClass();
        if (c != null)
        {
          // For example, feature "entry" gives "getEntry" and, through pluralize, "getEntries";
          // the plural form is probed only when the singular getter is missing.
          String get = "get" + DefaultFeatureAccessModule.capitalizeFirstChar(getName());
          String getPlural = pluralize(get);
          try
          {
            c.getMethod(get);
          }
          catch (NoSuchMethodException e1)
          {
            try
            {
              c.getMethod(getPlural);
              hasPluralAccessor = true;
            }
            catch (NoSuchMethodException e2)
            {
              // expected
            }
          }
        }
      }
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException("classloader problems?!", e);
    }
  }

  /**
   * Resolves a proxy first, so callers receive the resolved feature rather than the placeholder.
   */
  public EStructuralFeature getFeature()
  {
    loadProxy();
    return feature;
  }

  /**
   * Returns the stored feature as is, which may still be an unresolved proxy.
   */
  @Override
  public EObject getProxy()
  {
    return feature;
  }


  public ClassHandlerImpl getAccessContext()
  {
    return (ClassHandlerImpl) super.getClassHandler();
  }

  /**
   * Order matters: the special words and "By" are checked before the general endings. For example,
   * "getOwnedBy" becomes "getOwnedBys", "getCategory" becomes "getCategories", "getRadius" becomes
   * "getRadii" and "getClass" becomes "getClasses". Whole-word checks ignore case, but suffix
   * checks are case-sensitive.
   */
  public static String pluralize(String name)
  {
    if (name.equalsIgnoreCase("children") || name.endsWith("Children"))
    {
      return name;
    }
    if (name.equalsIgnoreCase("child") || name.endsWith("Child"))
    {
      return name + "ren";
    }
    if (name.equalsIgnoreCase("data") || name.endsWith("Data"))
    {
      return name;
    }
    if (name.equalsIgnoreCase("datum") || name.endsWith("Datum"))
    {
      return name.substring(0, name.length() - 2) + "a";// -> strip "um" + "a"
    }
    if (name.endsWith("By"))
    {
      return name + "s";
    }
    else if (name.endsWith("y"))
    {
      return name.substring(0, name.length() - 1) + "ies";
    }
    else if (name.endsWith("ex"))
    {
      // vertex - vertices
      return name.substring(0, name.length() - 2) + "ices";
    }
    else if (name.endsWith("x"))
    {
      // fax - faxes
      return name + "es";
    }
    else if (name.endsWith("us"))
    {
      // radius -> radii
      return name.substring(0, name.length() - 2) + "i";
    }
    else if (name.endsWith("ss"))
    {
      return name + "es";
    }
    else if (name.endsWith("s"))
    {
      return name;
    }

    return name + "s";
  }

  /**
   * Create on-demand.
   */
  private void resolveReferenceInfo()
  {
    if (initialized)
    {
      return;
    }

    // Set before any work, so later calls return the stored values without recomputing.
    initialized = true;

    derived = feature.isDerived();

    if (feature instanceof EReference)
    {
      EReference ref = (EReference) feature;
      EReference opp = ref.getEOpposite();
      if (opp != null)
      {
        try
        {
          // The opposite is looked up by name on the feature's type handler, and the result is
          // cast to ReferenceHandler.
          opposite = (ReferenceHandler) getType().getField(opp.getName());
        }
        catch (NoSuchFieldException e)
        {
          throw new IllegalStateException("Could not resolve opposite field.", e);
        }
      }
      if (feature.isMany())
      {
        referenceKind = ReferenceKind.TO_MANY;
      }
      else
      {
        referenceKind = ReferenceKind.TO_ONE;
      }
      // Precedence: container gives PARENT, containment gives COMPOSITION, a non-derived reference
      // without an opposite gives USAGE, and bidirectional or derived references give NONE.
      if (ref.isContainer())
      {
        adornment = Adornment.PARENT;
      }
      else if (ref.isContainment())
      {
        adornment = Adornment.COMPOSITION;
      }
      else if (ref.getEOpposite() == null && !derived)
      {
        adornment = Adornment.USAGE;
      }
      else
      {
        adornment = Adornment.NONE;
      }
    }
    else
    {
      // Any non-EReference feature is treated as an attribute.
      referenceKind = ReferenceKind.ATTRIBUTE;
      adornment = Adornment.NONE;
    }
  }

  @Override
  public boolean isReadOnly()
  {
    return !feature.isChangeable();
  }

  @Override
  public Boolean isTransient()
  {
    return feature.isTransient();
  }

  public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods()
  {
    // no access methods for EMF features
    return Collections.emptyIterator();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object read(Object o) throws UnsupportedOperationException
  {
    // The target must be an EObject. Many-valued features come back as an iterator over the
    // collection returned by eGet, not as the collection itself.
    Object val = ((EObject) o).eGet(feature);
    if (val instanceof Collection<?>)
    {
      return ((Collection<Object>) val).iterator();
    }
    return val;
  }


  @Override
  public ClassHandler getType()
  {
    return typeHandler;
  }


  /** EMF features are always accessible. */
  public Visibility getVisibility()
  {
    return Visibility.PUBLIC;
  }

  @Override
  public boolean isStatic()
  {
    return false;
  }

  private List<Annotation> annotations;

  public Iterator<Annotation> iteratorOfDeclaredAnnotations()
  {
    // Built once. hasPluralAccessor is read at that moment, and the list returned by wrapAll is
    // extended in place.
    if (annotations == null)
    {
      annotations = EAnnotationWrapper.wrapAll(feature);

      if (hasPluralAccessor)
      {
        annotations.add(PLURALIZED_MARKER);
      }
    }
    return annotations.iterator();
  }

  @Override
  public Adornment getAdornment()
  {
    resolveReferenceInfo();
    return adornment;
  }

  public void setAdornment(Adornment adornment)
  {
    // Resolving first keeps a later lazy resolveReferenceInfo from overwriting the adornment set
    // here.
    resolveReferenceInfo();
    if (adornment == this.adornment)
    {
      return;
    }
    this.adornment = adornment;
  }

  @Override
  public ReferenceHandler getAssociatedReference()
  {
    resolveReferenceInfo();
    return opposite;
  }

  public ReferenceKind getReferenceKind()
  {
    resolveReferenceInfo();
    return referenceKind;
  }

  @Override
  public String toString()
  {
    return "EMF-Field " + getAccessContext().getName() + "." + getName();
  }

  public boolean isDerived()
  {
    resolveReferenceInfo();
    return derived;
  }

  @Override
  public void attachResource(Resource resource)
  {
    // Only a proxy feature is replaced. loadProxy passes a null resource through to the resolver.
    if (feature.eIsProxy())
    {
      feature = ProxyResolvable.ProxyResolver.resolveProxy(feature,
          getAccessContext(), resource, getAccessContext().getFactory().getResourceSet());
      initialize();
    }
  }

  @Override
  public void loadProxy()
  {
    attachResource(null);
  }

  @Override
  public ClassHandler getClassHandler()
  {
    // Returns the same handler as getAccessContext, which reads super.getClassHandler, so the two
    // methods do not call each other endlessly.
    return getAccessContext();
  }

}
