package com.velmetia.umllab.constraintconfig;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.emf.util.BundleJob;
import java.util.AbstractMap.SimpleImmutableEntry;
import com.velmetia.emf.util.UmlLabUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.validation.service.IConstraintDescriptor;
import org.eclipse.uml2.uml.Constraint;

/**
 * Class represents the OCL Constraint configuration that is embedded as
 * annotation in the UML file.
 */
public class ConstraintSettings
{
	/**
	 * Written in place of an empty list when every constraint is enabled. An empty string would
	 * make read() apply the defaults again.
	 */
	private static final String INITIALIZED_MARKER = ".initialized.";

	public static final String CONFIG_KEY = "OCLConstraintConfiguration"; //$NON-NLS-1$

	/**
	 * Old key that needs to be upgraded.
	 */
	@Deprecated
	private static final String LEGACY_CONFIG_KEY = "com.velmetia.umllab." + CONFIG_KEY;

	private final org.eclipse.uml2.uml.Package umlPackage;

	/**
	 * Per kind, the names of the disabled constraints; a name missing from its set counts as
	 * enabled. Insertion order is kept, so persist() writes entries in a stable order.
	 */
	private final Map<ConstraintKind, Collection<String>> constraintsByKind;

	public ConstraintSettings(final org.eclipse.uml2.uml.Package umlPackage)
	{
		this.umlPackage = umlPackage;
		// Every kind gets a set up front, because setEnabled and isEnabledFor call get(kind)
		// without a null check.
		constraintsByKind = new LinkedHashMap<ConstraintKind, Collection<String>>();
		constraintsByKind.put(ConstraintKind.UML_BUILD_IN, new LinkedHashSet<String>());
		constraintsByKind.put(ConstraintKind.IXVEZA_PROGRAMMATIC, new LinkedHashSet<String>());
		constraintsByKind.put(ConstraintKind.OCL_VIA_PROFILE, new LinkedHashSet<String>());
		read();
	}

	private void read()
	{
		// Both the legacy and the current key are passed to the lookup.
		String configurationData = UmlLabUtil.findAnnotation(umlPackage, false, "http://ns.ixveza.de/umllab/constraintDetails", LEGACY_CONFIG_KEY, CONFIG_KEY); //$NON-NLS-1$
		// No annotation or an empty one means the package was never configured, and only then are
		// the defaults applied.
		if (configurationData == null || configurationData.length() == 0)
		{
			initDefaults();
		}
		else if (!INITIALIZED_MARKER.equals(configurationData))
		{
			// Entries are comma separated, each a kind prefix plus a name. For example
			// "UML:a,PRO:b" puts "a" under UML_BUILD_IN and "b" under IXVEZA_PROGRAMMATIC; entries
			// without a known prefix are dropped.
			String[] data = configurationData.split(","); //$NON-NLS-1$
			for (String stringValue : Arrays.asList(data))
			{
				final ConstraintKind kind = ConstraintKind.kindOf(stringValue);
				if (kind != null)
				{
					constraintsByKind.get(kind).add(kind.stripPrefix(stringValue));
				}
			}
		}
	}

	private void initDefaults()
	{
		// By default this one UML check is disabled.
		constraintsByKind.get(ConstraintKind.UML_BUILD_IN).add("validateNamespace_validateMembersDistinguishable");  //$NON-NLS-1$
	}

	/**
	 * Writes this data back to the model.
	 *
	 * creates a job which is scheduled
	 * writes the ids of the deactivated constraints into the model annotation
	 */
	public void write()
	{
		final String taskName = "Persist OCL Configuration"; //$NON-NLS-1$
		// persist() runs later in a scheduled job, inside a transaction. It writes the sets as
		// they are when the job runs, not as they were when write() was called.
		new BundleJob(UmlLabPlugin.getInstance(), taskName) {
			@Override
			protected IStatus run(final IProgressMonitor monitor)
			{
				TransactionUtils.executeRunnable(new Runnable() {
					public void run()
					{
						persist();
					}
				}, taskName);
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	private void persist()
	{
		final StringBuilder deptBuilder = new StringBuilder();
		boolean flag = false;

		for (Map.Entry<ConstraintKind, Collection<String>> entry2 : constraintsByKind.entrySet())
		{
			final ConstraintKind kind = entry2.getKey();

			for (String stringValue : entry2.getValue())
			{
				if (flag)
				{
					deptBuilder.append(","); //$NON-NLS-1$
				}
				deptBuilder.append(kind.getPrefix());
				deptBuilder.append(stringValue);
				flag = true;
			}
		}

		String configurationData = deptBuilder.toString();
		// Nothing is disabled, so the marker is stored, keeping the package from being treated as
		// unconfigured on the next read.
		if (configurationData.length() <= 0)
		{
			configurationData = INITIALIZED_MARKER;
		}
		UmlLabUtil.setAnnotation(umlPackage, configurationData, LEGACY_CONFIG_KEY, CONFIG_KEY);
	}

	/**
	 * Set enabled.
	 *
	 * @param element the constraint element
	 * @param enabled the enabled
	 */
	public void setEnabled(final Object element, final boolean enabled)
	{
		final Map.Entry<ConstraintKind, String> entry = toEntry(element);
		final ConstraintKind kind = entry.getKey();
		final String name = entry.getValue();
		// Enabling removes the name from the disabled set and disabling adds it; repeated calls
		// leave the set unchanged.
		if (enabled)
		{
			constraintsByKind.get(kind).remove(name);
		}
		else
		{
			constraintsByKind.get(kind).add(name);
		}
	}

	/**
	 * Gets whether a constraint is activated.
	 *
	 * @param element
	 * @return true if activated
	 */
	public boolean isEnabled(final Object element)
	{
		final Map.Entry<ConstraintKind, String> entry = toEntry(element);
		return isEnabledFor(entry.getKey(), entry.getValue());
	}

	/**
	 * A Constraint is keyed by its EMF URI, a Method by its simple name (overloads share one
	 * entry), and a descriptor by its id. Any other type, null included, throws
	 * IllegalStateException.
	 */
	private Map.Entry<ConstraintKind, String> toEntry(final Object element)
	{
		if (element instanceof Constraint)
		{
			final String id = EcoreUtil.getURI((EObject) element).toString();
			return new SimpleImmutableEntry<ConstraintKind, String>(ConstraintKind.OCL_VIA_PROFILE, id);
		}

		if (element instanceof Method)
		{
			final String name = ((Method) element).getName();
			return new SimpleImmutableEntry<ConstraintKind, String>(ConstraintKind.UML_BUILD_IN, name);
		}

		if (element instanceof IConstraintDescriptor)
		{
			final String id = ((IConstraintDescriptor) element).getId();
			return new SimpleImmutableEntry<ConstraintKind, String>(ConstraintKind.IXVEZA_PROGRAMMATIC, id);
		}

		throw new IllegalStateException("Unsupported Element " + element); //$NON-NLS-1$
	}

	/**
	 * True unless the name is in the disabled set of its kind.
	 */
	public boolean isEnabledFor(final ConstraintKind kind, final String name)
	{
		if (constraintsByKind.get(kind).contains(name))
		{
			return false;
		}
		return true;
	}
}
