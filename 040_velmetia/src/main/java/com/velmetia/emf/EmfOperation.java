/*
 * Binds an EOperation of the context's resolved EClass to a reflective Java method, so the
 * operation can be invoked as a method handler. The constructor picks the first EOperation whose
 * name, parameter count and parameter type URIs match the given handlers. It then maps each
 * parameter to a Java class and looks up the declared method on the EClass's instance class. A
 * failed reflective lookup is kept and rethrown only when invoke is called. The return type
 * handler comes from the operation's EType, or from void when there is none.
 */
package com.velmetia.emf;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.features.AbstractMethodHandler;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EParameter;
import org.eclipse.emf.ecore.resource.Resource;

public class EmfOperation extends AbstractMethodHandler
    implements
      ProxyResolvable.ProxyHolder
{

  /**
   * Found by the constructor's search; attachResource may later replace it with the resolved proxy
   * target.
   */
  private EOperation operation = null;
  /**
   * Null when the reflective lookup failed; lookupError then holds the cause.
   */
  private final Method method;

  private ClassHandler type;

  private NoSuchMethodException lookupError;

  public EmfOperation(ClassHandlerImpl context, String name, List<ClassHandler> parameterTypes)
      throws ClassNotFoundException, NoSuchMethodException
  {
    super(context, name, parameterTypes);

    // The label lets a type mismatch skip straight to the next candidate operation; the first full
    // match wins.
    outer: for (Iterator<EOperation> it = context.getResolvedEClass().getEOperations().iterator(); it
        .hasNext();)
    {
      EOperation o = it.next();
      if (o.getName().equals(name))
      {
        EList<EParameter> parameters = o.getEParameters();
        if (parameters.size() == parameterTypes.size())
        {
          int currentIndex = 0;
          // same size
          for (Iterator<EParameter> paramIt = parameters.iterator(); paramIt.hasNext();)
          {
            EParameter parameter = paramIt.next();
            ClassHandler clazz = parameterTypes.get(currentIndex++);
            String parameterUriString = ClassHandlerImpl.toUriString(parameter.getEType());

            // A parameter matches only when the handler's name equals the URI string built from
            // the EParameter's type.
            if (!clazz.getName().equals(parameterUriString))
            {
              // type mismatch, continue outer loop
              continue outer;
            }
          }
          this.operation = o;
          break outer;
        }
      }
    }

    if (this.operation == null)
    {
      // Raised when no operation has this name with the same parameter count and types.
      throw new NoSuchMethodException("Method not found " + name);
    }
    else
    {
      Class<?> types[] = new Class[parameterTypes.size()];
      int typeIndex = 0;

      Iterator<ClassHandler> paramTypeIterator = parameterTypes.iterator();
      // Both iterators advance together; the match above guarantees equal lengths.
      Iterator<EParameter> opParamIterator = operation.getEParameters().iterator();
      while (paramTypeIterator.hasNext())
      {
        ClassHandler classHandler = paramTypeIterator.next();
        EParameter param = opParamIterator.next();
        // Java parameter types: many-valued parameters become EList, reflective handlers give
        // their Java class, and others use the parameter type's instance class or are loaded by
        // name, which may throw ClassNotFoundException.
        if (param.isMany())
        {
          types[typeIndex++] = EList.class;
        }
        else if (classHandler instanceof ReflectiveClassHandler)
        {
          types[typeIndex++] = ((ReflectiveClassHandler) classHandler).getOwnerClass();
        }
        else
        {
          Class<?> instanceClass = param.getEType().getInstanceClass();
          types[typeIndex++] = instanceClass != null ? instanceClass : Class.forName(classHandler
              .getName());
        }
      }
      Method found;
      try
      {
        // getDeclaredMethod sees only methods declared on the instance class itself, not inherited
        // ones.
        found = context.getResolvedEClass().getInstanceClass()
            .getDeclaredMethod(name, types);
      }
      catch (NoSuchMethodException e)
      {
        found = null;
        lookupError = e;
      }
      method = found;

      // With no EType, the operation is treated as returning void.
      final EClassifier eType = this.operation.getEType();
      if (eType != null)
      {
        this.type = context.getFeatureAccessModule().getClassHandler(
            ClassHandlerImpl.toUriString(eType));
      }
      else
      {
        this.type = context.getFeatureAccessModule().getClassHandler(void.class.getName());
      }
    }
  }

  public EOperation getOperation()
  {
    loadProxy();
    return this.operation;
  }

  @Override
  public EObject getProxy()
  {
    return this.operation;
  }

  public ClassHandlerImpl getAccessContext()
  {
    return (ClassHandlerImpl) super.getClassHandler();
  }


  public Object invoke(Object obj, Object... parameter) throws InvocationException
  {
    // Reflection failures, including exceptions thrown by the operation itself
    // (InvocationTargetException), are wrapped in InvocationException.
    if (this.method != null)
    {
      try
      {
        return this.method.invoke(obj, parameter);
      }
      catch (SecurityException e)
      {
        throw new InvocationException(e);
      }
      catch (IllegalArgumentException e)
      {
        throw new InvocationException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new InvocationException(e);
      }
      catch (InvocationTargetException e)
      {
        throw new InvocationException(e);
      }
    }
    else
    {
      // The method was never found, so the stored lookup error is reported at call time.
      throw new InvocationException(this.lookupError);
    }
  }

  public boolean isAbstract()
  {
    return false;
  }

  public ClassHandler getType()
  {
    return this.type;
  }

  /** EMF features are always accessible. */
  public Visibility getVisibility()
  {
    return Visibility.PUBLIC;
  }

  public boolean isStatic()
  {
    return false;
  }


  private List<Annotation> annotations;

  public Iterator<Annotation> iteratorOfDeclaredAnnotations()
  {
    // Cached after the first call and built from whatever operation is held at that time.
    if (this.annotations == null)
    {
      this.annotations = EAnnotationWrapper.wrapAll(this.operation);
    }
    return this.annotations.iterator();
  }

  private List<String> parameterNames;

  public Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException
  {
    // Names are cached in EParameter order, which is the order that invoke expects its arguments
    // in.
    if (this.parameterNames == null)
    {
      EList<EParameter> parameters = this.operation.getEParameters();
      this.parameterNames = new ArrayList<String>(parameters.size());
      for (Iterator<EParameter> it = parameters.iterator(); it.hasNext();)
      {
        EParameter parameter = it.next();
        this.parameterNames.add(parameter.getName());
      }
    }
    return this.parameterNames.iterator();
  }


  @Override
  public void loadProxy()
  {
    attachResource(null);
  }

  @Override
  public void attachResource(Resource resource)
  {
    // Only the operation reference is replaced; method and type keep the values computed in the
    // constructor.
    if (this.operation.eIsProxy())
    {
      this.operation = ProxyResolvable.ProxyResolver.resolveProxy(this.operation,
          getAccessContext(), resource, this.getAccessContext().getFactory()
              .getResourceSet());
    }
  }

  @Override
  public ClassHandler getClassHandler()
  {
    return getAccessContext();
  }

}
