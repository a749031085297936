package com.velmetia.obf.persistency;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.mapping.AbstractPersistencyMapping;
import com.velmetia.obf.errors.ErrorCode;
import com.velmetia.obf.composite.DefaultCompositeOperation;
import com.velmetia.obf.composite.SetCompositeOperation;
import com.velmetia.obf.constraints.ClassFeatureStrategy;
import com.velmetia.obf.constraints.ColumnStrategy;
import com.velmetia.obf.constraints.OverrideStrategy;
import com.velmetia.obf.constraints.PrimaryKeyStrategy;
import com.velmetia.obf.constraints.UniqueConstraintStrategy;
import com.velmetia.obf.strategy.FeatureStrategy;
import com.velmetia.obf.strategy.FieldFeature;
import com.velmetia.obf.operations.AbstractOperation;
import com.velmetia.obf.logging.LogManager;
import com.velmetia.persistency.profile.Utility;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;

public class PersistencyFeatureMapping extends AbstractPersistencyMapping {
	private static final String MAPPING_FILE_NAME = "persistencyFeatureToStrategyMapping.txt";

	/**
	 * Both method lookups run before either put, so a failed lookup is reported and an empty map
	 * is returned. Otherwise the LinkedHashMap keeps isComposedProperty ahead of getPrimaryKey.
	 */
	public Map<FeatureHandler, AbstractOperation> getStrategyMapping() {
		Map result = new LinkedHashMap();
		try {
			ClassHandler utility;
			utility = getFeatureAccessModule().getClassHandler(Utility.class.getName());
			String uml2classifier = Classifier.class.getName();
			String uml2Property = Property.class.getName();
			String uml2Long = Long.class.getName();
			MethodHandler isComposedProperty = utility.getMethod("isComposedProperty", new String[] {uml2Property});
			MethodHandler getPrimaryKey = utility.getMethod("getPrimaryKey", new String[] {uml2classifier, uml2Long});
			result.put(isComposedProperty, new SetCompositeOperation());
			result.put(getPrimaryKey, new DefaultCompositeOperation());
		} catch (ClassNotFoundException ex) {
			LogManager.getInstance().report(ErrorCode.LOOKUP_FAILED, ex);
		} catch (NoSuchMethodException ex) {
			LogManager.getInstance().report(ErrorCode.LOOKUP_FAILED, ex);
		}
		return result;
	}

	/**
	 * PrimaryKeyStrategy goes in at index 0, ahead of everything, including entries the caller had
	 * already added. The result is PrimaryKey, any existing entries, ClassFeature, Override,
	 * Column, UniqueConstraint, Field.
	 */
	public void addStrategies(List<FeatureStrategy> strategies) {
		((List) strategies).add(new ClassFeatureStrategy());
		((List) strategies).add(new OverrideStrategy());

		((List) strategies).add(new ColumnStrategy());
		((List) strategies).add(new UniqueConstraintStrategy());
		((List) strategies).add(0, new PrimaryKeyStrategy());

		strategies.add(new FieldFeature("Persistency::Field"));
	}

	protected String getMappingFileName() {
		return MAPPING_FILE_NAME;
	}
}
