/*
 * Builds one Xtend metamodel per UML profile that the UmlLabPlugin manager service reports,
 * fetched through ThreadRunner.compute, and returns the metamodels in the same order as the
 * profiles. A profile stored in a resource reuses the ProfileMetaModel cached under its normalized
 * resource URI. When no model is cached, or the cached one holds a proxy profile, the resource is
 * fetched again from the profiles resource set, and a new model is built and cached. A profile
 * without a resource always gets a new model that is not cached.
 */
package com.velmetia.codegen.oaw;

import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.threading.ThreadRunner;
import com.velmetia.obf.util.Calculation;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.xtend.expression.TypeSystem;
import org.eclipse.xtend.shared.ui.MetamodelContributor;
import org.eclipse.xtend.typesystem.MetaModel;
import org.eclipse.xtend.typesystem.uml2.profile.ProfileMetaModel;
import org.eclipse.xtend.typesystem.uml2.ui.Uml2AdapterPlugin;

public class UMLLabMetamodelContributor implements MetamodelContributor {

   /**
    * Cache keyed by the normalized URI string of each profile's resource. It is kept across calls
    * on this instance and pruned at the end of each getMetamodels.
    */
   private final Map<String, ProfileMetaModel> profileModels = new LinkedHashMap<String, ProfileMetaModel>();

   public MetaModel[] getMetamodels(IJavaProject project, TypeSystem ts) {

      EList<Profile> profiles = ThreadRunner.compute(new Calculation<EList<Profile>>() {

         public Object calculate() {
            return loadProfiles();
         }

         public EList<Profile> loadProfiles() {
            return UmlLabPlugin.getInstance().getManagerService().getProfiles();
         }
      }).getResult();

      MetaModel[] mm = new MetaModel[profiles.size()];
      String[] profileIDs = new String[profiles.size()];

      for (int i = 0; i < mm.length; i++) {
         Profile p = profiles.get(i);
         ProfileMetaModel pmm;
         Resource eResource = p.eResource();
         if (eResource != null) {
            URI uri = Uml2AdapterPlugin.getProfilesResourceSet().getURIConverter().normalize(eResource.getURI());
            String id = uri.toString();
            profileIDs[i] = id;
            pmm = profileModels.get(id);
            // a cached model is dropped as soon as one of its profiles has become a proxy
            if (pmm != null) {
               for (Iterator<Profile> it = pmm.profiles.iterator(); it.hasNext();)
                  if (it.next().eIsProxy()) {
                     pmm = null;
                     break;
                  }
            }
            if (pmm == null) {
               if (eResource != null) {
                  // Fetches the resource from the profiles resource set, loading it on demand, and
                  // takes its first root object as the profile; p stays unchanged when the
                  // resource has no contents.
                  eResource = Uml2AdapterPlugin.getProfilesResourceSet().getResource(uri, true);
                  if (eResource != null && eResource.getContents().size() > 0)
                     p = (Profile) eResource.getContents().get(0);
               }
               pmm = new ProfileMetaModel(p);
               profileModels.put(id, pmm);
            }
         } else
            pmm = new ProfileMetaModel(p);
         mm[i] = pmm;
      }
      // Removes cache entries for profiles that were not returned this time. Slots for profiles
      // without a resource stay null and match no key: with profiles A, B (no resource) and C,
      // only the IDs of A and C survive.
      profileModels.keySet().retainAll(Arrays.asList(profileIDs));
      return mm;
   }
}
