/*
 * Base of a chain of steps that adapt older model content while it loads. The final methods walk
 * the chain through next. Feature and value mappings hand each step's output to the following
 * step, while type lookup stops at the first step that returns a type. Subclasses override the
 * mapping hooks, which change nothing by default. Steps are built once from extension
 * contributions, keyed by model version and tagged with content types, and a lookup by content
 * type returns the first tagged step.
 */
package com.velmetia.diagrams.xmi;

import com.velmetia.diagrams.xmi.EvolutionXMLHelper.FeatureChange;
import com.velmetia.diagrams.xmi.EvolutionXMLHelper.QualifiedFeature;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EFactory;

public abstract class ModelEvolutionStep {

	private final static String EXTENSION_POINT_ID = "com.velmetia.umllab.modelEvolutionStep";
	private static final String MODEL_VERSION_ATTRIBUTE = "modelVersion";
	private static final String CONTENT_TYPES_ATTRIBUTE = "contentTypes";
	private static final String CLASS_ATTRIBUTE = "class";

	/**
	 * The map is filled on the first getSteps call and then kept; iteration follows the order in
	 * which contributions were read.
	 */
	private static Map<String, ModelEvolutionStep> steps;

	/**
	 * A null value ends the chain; the link is set through setNext.
	 */
	private ModelEvolutionStep next;
	private Collection<String> contentTypes;

	protected final QualifiedFeature resolveFeature(QualifiedFeature feature) {
		// Each step receives the previous step's mapped feature, and the caller gets the last one.
		feature = mapFeature(feature);
		if (next != null) {
			return next.resolveFeature(feature);
		}
		return feature;
	}

	protected QualifiedFeature mapFeature(QualifiedFeature feature) {
		return feature;
	}

	protected String mapValue(String feature, String value) {
		return value;
	}

	/**
	 * Example: if this step maps "a" to "b" and the next step maps "b" to "c", the caller gets
	 * "c".
	 */
	protected final String getValue(String feature, String value) {
		String x = mapValue(feature, value);
		if (next != null) {
			return next.getValue(feature, x);
		}
		return x;
	}

	protected final EClassifier getType(EFactory factory, String qualifiedName) {
		EClassifier x = mapType(factory, qualifiedName);

		if (x == null && next != null) {
			// The original name is passed on unchanged, since this step produced no type for it.
			return next.getType(factory, qualifiedName);
		}

		return x;
	}

	protected EClassifier mapType(EFactory factory, String qualifiedName) {
		return null;
	}

	public static Map<String, ModelEvolutionStep> getSteps() {
		if (steps == null) {
			steps = new LinkedHashMap<String, ModelEvolutionStep>();

			IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
			// Without a registry the map stays empty but is still cached, so later calls do not
			// try again.
			if (extensionRegistry != null) {
				IExtensionPoint ep = extensionRegistry.getExtensionPoint(EXTENSION_POINT_ID);
				for (IExtension extension: ep.getExtensions()) {
					for (IConfigurationElement configurationElement: extension.getConfigurationElements()) {
						try {
							String modelVersion = configurationElement.getAttribute(MODEL_VERSION_ATTRIBUTE);
							String contentTypes = configurationElement.getAttribute(CONTENT_TYPES_ATTRIBUTE);
							
							ModelEvolutionStep step = (ModelEvolutionStep) configurationElement.createExecutableExtension(CLASS_ATTRIBUTE);
							// The attribute is split on commas as it stands, so any spaces around
							// a name stay part of that content type.
							step.getContentTypes().addAll(Arrays.asList(contentTypes.split(",")));
							// A later contribution with the same modelVersion replaces the earlier
							// step but keeps that step's place in the map's order.
							steps.put(modelVersion, step);
						} catch (InvalidRegistryObjectException e) {
							e.printStackTrace();
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return steps;
	}

	/**
	 * Returns the first step tagged with the content type, together with whatever chain setNext
	 * linked to it, or null when no step matches.
	 */
	public static ModelEvolutionStep findStepForContentType(String contentType) {
		for (ModelEvolutionStep step: getSteps().values()) {
			if (step.getContentTypes().contains(contentType)) {
				return step;
			}
		}
		
		return null;
	}

	public Collection<String> getContentTypes() {
		if (contentTypes == null) {
			contentTypes = new HashSet<String>();
		}
		
		return contentTypes;
	}

	/**
	 * By default the change is stored unchanged; an overriding step can alter it before passing it
	 * to the helper, or not pass it at all.
	 */
	public void applyChange(EvolutionXMLHelper helper, FeatureChange change) {
		helper.applyChange(change);
	}

	public void setNext(ModelEvolutionStep next) {
		this.next = next;
	}

}
