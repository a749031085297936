/*
 * Supplies a bundle's package names to its BundlePackagesExtension base, using the OSGi
 * PackageAdmin service to fill gaps. Declared packages and excludes ending in '*' are expanded
 * against the bundle's exported packages, and a bundle that declares no packages is given
 * everything it exports.
 */
package com.velmetia.features.eclipse.registry;

import com.velmetia.features.DefaultFeatureAccessModule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Status;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class ExportedPackageResolver extends BundlePackagesExtension {
	
	private static final String WILDCARD = "*";

	public ExportedPackageResolver(DefaultFeatureAccessModule accessModule) {
		super(accessModule);
	}

	public ExportedPackageResolver() {
		super();
	}

	@Override
	protected String[] readPackages(IConfigurationElement configurationElement)
			throws CoreException {
		String[] packages = super.readPackages(configurationElement);
		// No declared packages means the export list is used; if that is empty too, the empty
		// declared array is returned.
		if (packages.length == 0) {
			String[] exportedPackageNames = exportedPackageNames(configurationElement);
			if (exportedPackageNames != null && exportedPackageNames.length > 0) {
				return exportedPackageNames;
			}
			return packages;
		}
		return expandWildcards(configurationElement, packages);
	}

	// Same prefix rule as bundle clauses: "org.x.*" matches "org.x.core" and "org.x" but not
	// "org.xy". Names without '*' pass through unchecked; exports are fetched at most once, only
	// for a wildcard.
	private String[] expandWildcards(IConfigurationElement configurationElement, String[] packages) throws CoreException {
		List names = new ArrayList();
		String [] exportedPackages = null;
		for (int i = 0; i < packages.length; i++) {
			String name = packages[i];
			if (name.endsWith(WILDCARD)) {
				name = name.substring(0, name.length()-1); // clip the '*'
				String nameNoDot = name.length() > 0 && name.charAt(name.length()-1) == '.' ? name.substring(0, name.length()-1) : null; 
				
				if (exportedPackages == null) {
					exportedPackages = exportedPackageNames(configurationElement);
				}
				
				for (String pkg : exportedPackages) {
					if (pkg.startsWith(name) || (nameNoDot != null && pkg.equals(nameNoDot))) {
						names.add(pkg);
					}
				}
			} else {
				names.add(name);
			}
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	@Override
	protected String[] readExcludes(IConfigurationElement configurationElement)
			throws CoreException {
		String[] excludes = super.readExcludes(configurationElement);
		if (excludes.length != 0) {
			return expandWildcards(configurationElement, excludes);
		}
		return excludes;
	}

	protected String[] exportedPackageNames(
			IConfigurationElement configurationElement) throws CoreException,
			InvalidRegistryObjectException {
		// Without PackageAdmin the call fails, naming the element's contributor, or a fixed id
		// when the element is null.
		PackageAdmin pa = FeaturesPlugin.getDefault().getPackageAdmin();
		if (pa == null) {
			throw new CoreException(new Status(IStatus.ERROR, configurationElement == null ? "com.velmetia.features.eclipse" : configurationElement.getContributor().getName(), 0, "PackageAdmin service not installed", null));
		}
		
		// Asks for the packages exported by this resolver's bundle; a null answer becomes an empty
		// array.
		ExportedPackage[] eps = pa.getExportedPackages(getBundle());
		if (eps != null) {
			String[] epNames = new String[eps.length]; 
			for (int i = 0; i < epNames.length; i++) {
				epNames[i] = eps[i].getName();
			}
			return epNames;
		}
		return new String[0];
	}
}
