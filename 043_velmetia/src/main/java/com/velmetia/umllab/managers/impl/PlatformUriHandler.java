/*
 * Extends the platform resource URI handler so that attribute queries on workspace URIs also
 * return the workspace modification stamp and the file length read through EFS. getAttributes
 * starts from the superclass map and adds only the attributes the options ask for, or both when no
 * set is requested. registerHandler puts this handler into a converter in place of every other
 * platform resource handler.
 */
package com.velmetia.umllab.managers.impl;

import com.velmetia.logging.StatusLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.PlatformResourceURIHandlerImpl;

/**
 *
 * <code>PlatformUriHandler</code>
 * Platform resource URI handler that also reports the workspace modification stamp and the file length.
 *
 */
public class PlatformUriHandler extends PlatformResourceURIHandlerImpl {

   /**
    * Attribute key of the workspace modification stamp.
    */
   public static final String MODIFICATION_STAMP_ATTRIBUTE = "modificationStamp";

   /**
    *
    * {@inheritDoc}
    */
   @Override
   public Map<String, ?> getAttributes(
      final URI uri,
      final Map<?, ?> options) {
      // The superclass map is filled in place, so it must accept puts.
      final Map<String, Object> attributes = (Map<String, Object>) super.getAttributes(uri, options);
      // Without a workspace root, only the superclass attributes are returned.
      if (this.workspaceRoot != null) {
         final Set<String> requestedAttributes = options == null ? null : (Set<String>) options.get(URIConverter.OPTION_REQUESTED_ATTRIBUTES);
         // A missing requested-attribute set means every attribute is wanted. For example, a set
         // holding only the length key skips the stamp lookup.
         final boolean isRequestedAttributeLength = requestedAttributes == null || requestedAttributes.contains(URIConverter.ATTRIBUTE_LENGTH);
         final boolean isRequestedAttributeTimeStamp = requestedAttributes == null || requestedAttributes.contains(MODIFICATION_STAMP_ATTRIBUTE);
         if (isRequestedAttributeTimeStamp || isRequestedAttributeLength) {
            // Decodes the platform URI into a workspace path. findMember gives null for paths
            // outside the workspace, and then nothing is added.
            final String file = uri.toPlatformString(true);
            final IResource iResource = this.workspaceRoot.findMember(new Path(file));
            if (iResource != null) {
               if (isRequestedAttributeTimeStamp) {
                  attributes.put(MODIFICATION_STAMP_ATTRIBUTE, iResource.getModificationStamp());
               }
               // Length needs a file with a location URI that has a scheme, because EFS.getStore
               // resolves the store by that scheme.
               if (isRequestedAttributeLength && iResource instanceof IFile) {
                  final java.net.URI iURI = iResource.getLocationURI();
                  if (iURI != null && iURI.getScheme() != null) {
                     try {
                        final IFileStore fileStore = EFS.getStore(iURI);
                        if (fileStore != null) {
                           final IFileInfo fileInfo = fileStore.fetchInfo();
                           attributes.put(URIConverter.ATTRIBUTE_LENGTH, fileInfo.getLength());
                        }
                     } catch (final CoreException e) {
                        // A failed store lookup is logged, and the length is left out instead of
                        // failing the whole query.
                        StatusLog.getCurrent().log(e.getStatus());
                     }
                  }
               }
            }
         }
      }
      return attributes;
   }

   /**
    * Replaces all existing platform uri handlers with this implementation.
    *
    * @param converter a non-null converter
    */
   public static void registerHandler(
      final ExtensibleURIConverterImpl converter) {
      final EList<URIHandler> uriHandlers = converter.getURIHandlers();

      for (final Iterator<URIHandler> i = uriHandlers.iterator(); i.hasNext();) {
         final URIHandler handler = i.next();
         if (handler instanceof PlatformResourceURIHandlerImpl) {
            i.remove();
         }
      }

      // Index 0 puts this handler ahead of the rest, so the converter tries it first for platform
      // resource URIs. Earlier instances of this class were removed above, so repeated calls keep
      // only one copy.
      uriHandlers.add(0, new PlatformUriHandler());
   }

}
