/*
 * Resolves task-context interaction elements to UML elements through the structure bridge
 * registered for their content type, and finds, loads or creates the EMF resource that holds the
 * context model. Both findElement overloads and findObject go through findStructureObject, so they
 * share its null results. Resources come from the model manager's resource set.
 * getContextModelResource works on the active context URI and, only when asked to create, either
 * builds and saves a new model or loads an unloaded resource. isContextResource tells context
 * resources apart by the check ContextUriHandler.isSchemeUri makes on their URI.
 */
package com.velmetia.obf.context;

import com.velmetia.mylyn.uml.ContextUriHandler;
import com.velmetia.mylyn.uml.UmlMylynActivator;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.UMLPackage;

public class ContextModelUtil {

  /**
   * Returns null when no bridge is registered for contentType or when the bridge cannot resolve
   * the handle.
   */
  public static Object findStructureObject(String contentType, String handleIdentifier) {
    final AbstractContextStructureBridge bridge = ContextCore.getStructureBridge(contentType);
    if (bridge == null) {
      return null;
    }
    Object object = bridge.getObjectForHandle(handleIdentifier);
    if (object == null) {
      return null;
    }
    return object;
  }

  public static Object findObject(IInteractionElement element) {
    return findStructureObject(element.getContentType(), element.getHandleIdentifier());
  }

  public static Element findElement(IInteractionElement element, Resource resource) {
    return findElement(element.getContentType(), element.getHandleIdentifier(), resource);
  }

  public static Element findElement(String contentType, String handleIdentifier, Resource resource) {
    Object object = findStructureObject(contentType, handleIdentifier);
    if (object instanceof Element) {
      // Only returns the element when it belongs to exactly this resource instance, or to any
      // resource for the context model's, whose diagram shows the context's elements of every model.
      return ((Element) object).eResource() == resource || isContextResource(resource) ? (Element) object : null;
    }
    // Objects that resolve but are not UML Elements give null, just like unresolved handles.
    return null;
  }

  public static void deleteContextElements(Collection<? extends Element> elements) {
    // The LinkedHashSet keeps the input order and collapses elements that map to the same context
    // element. Elements missing from the context are skipped, and the rest are deleted in one
    // call.
    Collection<IInteractionElement> contextElements = new LinkedHashSet<>(elements.size());
    for (Element element : elements) {
      String handleIdentifier = ContextCore.getStructureBridge(element).getHandleIdentifier(element);
      IInteractionElement contextElement = ContextCore.getContextManager().getElement(handleIdentifier);
      if (contextElement != null) {
        contextElements.add(contextElement);
      }
    }
    ContextCore.getContextManager().deleteElements(contextElements);
  }

  public static Resource getOrCreateResource(URI uri, boolean loadOnDemand, boolean create) {
    ResourceSet resourceSet = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
    boolean exists = resourceSet.getURIConverter().exists(uri, null);
    // Loading is only tried when the URI exists, so a missing file is never loaded. For example,
    // with loadOnDemand true and no file, only a resource already in the set is returned, and
    // create decides the rest.
    Resource result = resourceSet.getResource(uri, loadOnDemand && exists);
    // An existing file that was not loaded (loadOnDemand false) still gets an empty, unloaded
    // resource, because exists is true.
    if (result == null && (create || exists)) {
      result = resourceSet.createResource(uri);
    }
    return result;
  }

  public static boolean isContextResource(Resource resource) {
    return resource != null &&
        resource.getURI() != null &&
        ContextUriHandler.isSchemeUri(resource.getURI());
  }

  public static boolean isInContextResource(EObject eObject) {
    Resource resource = eObject.eResource();
    // Detached objects have no resource and give false.
    return resource != null && isContextResource(resource);
  }

  public static org.eclipse.uml2.uml.Package getContextModel() {
    return loadContextModel(true);
  }

  public static org.eclipse.uml2.uml.Package loadContextModel(boolean create) {
    Resource contextResource = getContextModelResource(create);
    // With create false, an unloaded context resource is not loaded, so this returns null.
    return contextResource != null && contextResource.isLoaded()
        ? UmlLabUtil.getRootPackage(contextResource) : null;
  }

  public static Resource getContextModelResource(boolean create) {
    // The first lookup loads on demand only when create is true and never creates a resource.
    Resource result = getOrCreateResource(ContextUriHandler.getActiveContextUri(), create, false);
    try {
      if (result == null) {
        if (create) {
          // No file exists here, so a fresh resource is made without loading. It is filled with a
          // new Model and saved at once, so the next lookup finds the file.
          result = getOrCreateResource(ContextUriHandler.getActiveContextUri(), false,
              true);
          org.eclipse.uml2.uml.Package contextMoodel =
              UMLPackage.eINSTANCE.getUMLFactory().createModel();
          contextMoodel.setName("Mylyn Task Context Model");
          result.getContents().add(contextMoodel);
          result.save(null);
        }
      } else if (create && !result.isLoaded()) {
        result.load(null);
      }
    } catch (IOException e) {
      // Save and load failures are logged, and callers get null, the same as when no resource
      // exists.
      UmlMylynActivator.getInstance().getLog().log(new Status(Status.ERROR, "com.velmetia.mylyn.core", "Error loading context model resource", e));
      return null;
    }
    return result;
  }

}
