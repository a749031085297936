package com.velmetia.obf.umlio;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.umllab.managers.ModelManager;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.emf.util.DelegatingResourceSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Instances are never created; the constructor throws even when reached through reflection.
 */
public class DiagramFileUtil {
   private DiagramFileUtil() {
      throw new UnsupportedOperationException();
   }

   /**
    * Sets the model element of a diagram and adds the diagram to a new resource
    * created in the given resource set at the specified URI.
    * 
    * @param diagram
    *           The diagram.
    * @param resourceSet
    *           The resource set in which the new resource is created.
    * @param newFileURI
    *           file location of the new diagram
    * @param diagramPackage
    *           the {@link Package} the diagram refers to
    * 
    * @return the diagram
    */
   public static DiagramGraph addToResource(final DiagramGraph diagram, ResourceSet resourceSet, URI newFileURI, Package diagramPackage) {
      diagram.setModelElement(diagramPackage);
      resourceSet.createResource(newFileURI).getContents().add(diagram);
      return diagram;
   }

   /**
    * Serializes the diagram into memory and returns the bytes as a stream. The package's own
    * resource set is preferred so the diagram and its package sit in one set. The workspace set is
    * used when the package is null or has no resource or set.
    */
   public static InputStream writeInitialContents(final DiagramGraph diagram, String filePath, Package diagramPackage) throws IOException {
      Resource resource = diagramPackage == null ? null : diagramPackage.eResource();
      ResourceSet resourceSet = resource == null ? null : resource.getResourceSet();
      ResourceSet targetSet = resourceSet != null ? resourceSet : ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
      DelegatingResourceSet loader = new DelegatingResourceSet(targetSet);
      final URI newFileURI = URI.createFileURI(filePath);
      addToResource(diagram, loader, newFileURI, diagramPackage);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Relies on addToResource having placed the diagram in a resource; without it eResource()
      // would be null here.
      diagram.eResource().save(out, Collections.EMPTY_MAP);
      return new ByteArrayInputStream(out.toByteArray());
   }

   /**
    * Creates, initializes, and serializes to an
    * {@linkplain ByteArrayInputStream input stream} the contents of a new
    * diagram file.
    * 
    * @param diagram
    *           the new diagram
    * @param description
    *           path of the new diagram file
    * @param modelPath
    *           path of the associated model file
    * @param monitor
    *           progress monitor
    * @return input stream containing the contents of the new diagram
    *         file, or <code>null</code> if the file cannot be initialized
    */
   public static InputStream createInitialContents(final DiagramGraph diagram, final String description, final String modelPath, final IProgressMonitor monitor) {
      return createInitialContentsFor(diagram, null, description, modelPath, monitor);
   }

   /**
    * An explicit model takes precedence, and modelPath is read only when model is null. Returns
    * null when saving fails with an IOException.
    */
   public static InputStream createInitialContentsFor(final DiagramGraph diagram, final Package model, final String description, final String modelPath, final IProgressMonitor monitor) {
      if (model == null && (modelPath == null || modelPath.length() == 0)) {
         UmlLabLogger.getInstance().log("Can not create initial contents for new diagram file - missing a model file path", new IllegalArgumentException());
         return null;
      }
      if (description == null || description.length() == 0) {
         UmlLabLogger.getInstance().log("Can not create initial contents for new {0} file - missing file path", new IllegalArgumentException());
         return null;
      }

      // Loading from modelPath reports progress to the given monitor.
      Package aModel = model != null ? model : UmlLabPlugin.getInstance().getManagerService().loadPackage(modelPath, monitor);
      try {
         return writeInitialContents(diagram, description, aModel);
      } catch (IOException e) {
         UmlLabLogger.getInstance().warn("Error while creating initial contents for new diagram file - creating empty diagram file", e);
         // A null result tells the caller to create an empty diagram file instead.
         return null;
      }
   }

   /**
    * Keeps every Classifier, and keeps Packages only when includePackages is true. The
    * LinkedHashSet drops duplicates and keeps first-seen order, so [A, P, A] with includePackages
    * false gives [A]. Null or empty input gives an empty list.
    */
   public static Collection<? extends Element> filterElements(final Collection<? extends Element> elements, boolean includePackages) {
      if (elements == null || elements.isEmpty()) {
         return Collections.emptyList();
      }
      Set<Element> result = new LinkedHashSet<Element>();
      for (Element o : elements) {
         if (o instanceof Classifier) {
            result.add(o);
         } else {
            if (o instanceof Package && includePackages) {
               result.add(o);
            }
         }
      }
      return result;
   }

}
