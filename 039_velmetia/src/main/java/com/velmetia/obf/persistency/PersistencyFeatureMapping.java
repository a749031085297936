/*
 * Plugs the persistency profile into a reverse provider in three ways. It maps two Utility query
 * methods to composite operations. It adds the persistency strategies to a caller-supplied handler
 * list. It names the mapping file this provider uses.
 */
package com.velmetia.obf.persistency;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.adapters.ReverseProviderBase;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.composite.DefaultCompositeOperation;
import com.velmetia.obf.composite.SetCompositeOperation;
import com.velmetia.obf.constraints.ColumnStrategy;
import com.velmetia.obf.constraints.OverrideStrategy;
import com.velmetia.obf.constraints.PrimaryKeyStrategy;
import com.velmetia.obf.constraints.UniqueConstraintStrategy;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.uml.mapping.MetaclassResolver;
import com.velmetia.uml.mapping.StyledElementMapper;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.persistency.profile.Utility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

public class PersistencyFeatureMapping extends ReverseProviderBase {
	private static final String MAPPING_FILE_NAME = "persistencyFeatureToStrategyMapping.txt";

	public Map<FeatureHandler, AbstractHandler> getFeatureMap() {
		// Insertion order is kept, so isComposedProperty always comes before getPrimaryKey.
		Map result = new LinkedHashMap();
		try {
			ClassHandler utility;
			// Both method lookups run before either put. A failure in any lookup is therefore
			// reported and leaves the returned map empty rather than half filled.
			utility = getFeatureAccessModule().getClassHandler(Utility.class.getName());
			String uml2classifier = Classifier.class.getName();
			String uml2Property = Property.class.getName();
			String uml2Long = Long.class.getName();
			// Parameter types are given as fully qualified class names. getPrimaryKey is resolved
			// as getPrimaryKey(Classifier, Long).
			MethodHandler isComposedProperty = utility.getMethod("isComposedProperty", new String[] {uml2Property});
			MethodHandler getPrimaryKey = utility.getMethod("getPrimaryKey", new String[] {uml2classifier, uml2Long});
			// Queries on whether a property is composed map to the set-style composite operation.
			// The primary-key query uses the default one.
			result.put(isComposedProperty, new SetCompositeOperation());
			result.put(getPrimaryKey, new DefaultCompositeOperation());
		} catch (ClassNotFoundException ex) {
			ErrorReporter.getInstance().report(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, ex);
		} catch (NoSuchMethodException ex) {
			ErrorReporter.getInstance().report(LogMessage.REVERSE_PROVIDER_ERROR_CREATING_REVERSE_METHOD_EXECUTOR, ex);
		}
		return result;
	}

	/**
	 * PrimaryKeyStrategy goes in at index 0, ahead of everything, including entries the caller had
	 * already added. The result is PrimaryKey, any existing entries, StyledElement, Override,
	 * Column, UniqueConstraint, Field.
	 */
	public void setDescriptors(List<HandlerFactory> strategies) {
		((List) strategies).add(new StyledElementMapper());
		((List) strategies).add(new OverrideStrategy());

		((List) strategies).add(new ColumnStrategy());
		((List) strategies).add(new UniqueConstraintStrategy());
		((List) strategies).add(0, new PrimaryKeyStrategy());

		// This entry is added through the typed list after the index-0 insertion, so it stays
		// last.
		strategies.add(new MetaclassResolver("Persistency::Field"));
	}

	/**
	 * The base class obtains the file name here rather than from a field, so subclasses can
	 * override it.
	 */
	protected String getProviderMappingsFileName() {
		return MAPPING_FILE_NAME;
	}
}
