/*
 * Prepares a code style plug-in project for one profile by giving the base operation the bundles
 * the plug-in depends on, the plugin.xml text, its source folders and one extra nature.
 * Dependencies are gathered in a fixed order: the fixed dependencyBundles, then the bundle that
 * owns the profile's stereotype resource, then the bundles holding each template definition's .xpt
 * file. Bundle names come from platform URIs or bundleresource URLs.
 */
package com.velmetia.obf.codestyle;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.mwe.core.resources.ResourceLoader;
import org.eclipse.emf.mwe.core.resources.ResourceLoaderFactory;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xpand2.model.XpandResource;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.uml2.uml.Stereotype;
import org.osgi.framework.Bundle;

import com.velmetia.metadata.ProfileConfig;
import com.velmetia.metadata.ProjectInfo;
import com.velmetia.obf.plugin.TemplateWorkbenchPlugin;

public class PluginXmlOperation extends AbstractCodeStyleOperation {

	/**
	 * Returned unchanged by getSourceFolders; the uml folder is the target of the pathmap mapping
	 * written into plugin.xml.
	 */
	protected final static String[] requiredFolders = { "uml", "templates" };

	private final static String pluginXmlTemplate = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<?eclipse version=\"3.4\"?>\n"
			+ "<plugin>\n"
			+ "   <extension\n"
			+ "         point=\"com.velmetia.codegen.oaw.templateProvider\">\n"
			+ "      <templateFolder folder=\"/\"></templateFolder>\n"
			+ "   </extension>\n"
			+ "   <extension\n"
			+ "         point=\"org.eclipse.emf.ecore.uri_mapping\">\n"
			+ "      <mapping\n"
			+ "            source=\"pathmap://{3}/\"\n"
			+ "            target=\"platform:/plugin/{1}/uml/\">\n"
			+ "      </mapping>\n" + "   </extension>\n"
			+ "   <extension\n"
			+ "         point=\"com.velmetia.umllab.profileProvider\">\n"
			+ "      <profile\n"
			+ "            rootPackage=\"{2}\"\n"
			+ "            uri=\"pathmap://{3}/{0}.profile.uml\">\n"
			+ "      </profile>\n" + "   </extension>\n"
			+ "   <extension\n"
			+ "         point=\"com.velmetia.codegen.reverse.codestyleFeatureConvention\">\n"
			+ "      <profile\n" + "            name=\"{2}\">\n"
			+ "      </profile>\n" + "   </extension>\n" + "</plugin>\n";

	private final ProfileConfig profile;

	public PluginXmlOperation(ProjectInfo projectInfo, ProfileConfig profile) {
		super(projectInfo);
		this.profile = profile;
	}

	/**
	 * For platform:/plugin/foo/x the path /plugin/foo/x splits into "", plugin, foo, x, so index 2
	 * is the bundle name foo. For platform:/resource URIs that index is a workspace project, which
	 * is looked up in the PDE registry to get its bundle name. Returns null for any other scheme,
	 * a short path, a missing project or a project that is not a plug-in.
	 */
	private String platformBundleName(URI uri) {
		if (uri.isPlatformPlugin()) {
			String segments[] = uri.path().split("/");
			if (segments.length > 2) {
				return segments[2];
			}
		} else if (uri.isPlatformResource()) {
			String segments[] = uri.path().split("/");
			if (segments.length > 2) {
				String proName = segments[2];
				IProject project = ResourcesPlugin.getWorkspace().getRoot()
						.getProject(proName);
				if (project != null && project.exists()) {
					IPluginModelBase model = PluginRegistry.findModel(project);
					if (model != null) {
						return model.getBundleDescription().getName();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Finds the bundles holding the .xpt files of the given definitions; the linked set drops
	 * repeats and keeps first-seen order.
	 */
	private Set<String> collectBundleNames(XpandDefinition[] definitions) {
		Set<String> res = new LinkedHashSet<String>();

		for (XpandDefinition def : definitions) {
			XpandResource xptFile = def.getOwner();
			// A qualified name such as a::b::c becomes the path a/b/c.xpt, which a fresh MWE
			// resource loader then looks up.
			String script = xptFile.getFullyQualifiedName()
					.replaceAll("::", "/");
			String path = script + ".xpt";
			ResourceLoader loader = ResourceLoaderFactory
					.createResourceLoader();
			URL url = loader.getResource(path);

			if (url.getProtocol().equals("platform")) {
				URI uri = URI.createURI(url.toExternalForm());
				String bundleName = platformBundleName(uri);
				if (bundleName != null) {
					res.add(bundleName);
				}
			} else if (url.getProtocol().equals("bundleresource")) {
				// the host of a bundleresource URL starts with the bundle id
				String host = url.getHost();
				int index = host.indexOf('.');
				long bundleId;
				// A host like 12.fwk5 yields id 12; a host without a dot is parsed whole.
				if (index >= 0 && index < host.length() - 1) {
					bundleId = Long.parseLong(host.substring(0, index));
				} else {
					bundleId = Long.parseLong(host);
				}
				// The id is resolved through this plug-in's bundle context; an unknown id gives
				// null and adds nothing.
				Bundle bnd = TemplateWorkbenchPlugin.getSharedInstance()
						.getBundle().getBundleContext().getBundle(bundleId);
				if (bnd != null) {
					res.add(bnd.getSymbolicName());
				}
			}
		}

		return res;
	}
	
	private String stereotypeBundleName(Stereotype stereotype) {
		Resource resource = profile.getStereotype().eResource();
		// Normalizing through the resource set's URI converter turns mapped URIs into the form
		// platformBundleName can read.
		URI uri = resource.getResourceSet().getURIConverter().normalize(resource.getURI());
		return platformBundleName(uri);
	}

	@Override
	protected Set<String> getDependencies() {
		// A name already present is not added again, so earlier sources keep their position.
		Set<String> res = new LinkedHashSet<String>();
		res.addAll(Arrays.asList(dependencyBundles));
		String stereotypePlugin = stereotypeBundleName(profile.getStereotype());
		if (stereotypePlugin != null) {
			res.add(stereotypePlugin);
		}
		res.addAll(collectBundleNames(profile.getDefinitions()));
		return res;
	}

	@Override
	protected String getPluginXmlContent() {

		String profileName = profile.getProcessedName();
		String packageName = profile.getRootPackageName();
		String profileKey = profile.getProfilesKey();
		String pluginName = projectSpec.getProjectName();

		return MessageFormat.format(pluginXmlTemplate,
				profileName, pluginName, packageName, profileKey);
	}

	@Override
	protected String[] getSourceFolders() {
		return requiredFolders;
	}

	@Override
	protected String[] getExtraNatures() {
		return new String[] { "com.velmetia.umllab.templateworkbench.codestyleNature" };
	}
}
