package com.velmetia.diagrams.mapper;

import com.velmetia.diagrams.MappingPlugin;
import com.velmetia.features.FieldHandler;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * 
 * <p>
 * Handler that maps a constant value instead of a value taken from the {@link DiagramMapper} or
 * {@link VisualElementAdapter}.
 * </p>
 * 
 * <p>
 * This class supports the following additional parameters:
 * <table>
 * <tr>
 * <th>Parameter</th>
 * <th>Description</th>
 * <th>Required</th>
 * </tr>
 * <tr>
 * <td>{@value #CONSTANT_VALUE_ATTRIBUTE}</td>
 * <td>The serialized value to map, deserialized with the type of the target field. If absent, the initialization
 * data is used as a String</td>
 * <td>No</td>
 * </tr>
 * <tr>
 * <td>{@value #USE_DIAGRAM_ATTRIBUTE}, parentResolver</td>
 * <td>See {@link AbstractMapper}.</td>
 * <td>See {@link AbstractMapper}.</td>
 * </tr>
 * </table>
 */
public class ConstantMapper extends AttributeMapper {
	public static final String CONSTANT_VALUE_ATTRIBUTE = "constantValue"; //$NON-NLS-1$
	private Object constantValue;
	private String serializedValue;

	public ConstantMapper() {
		super();
	}

	/**
	 * @param value
	 * @param targetAttr
	 * @param b
	 */
	public ConstantMapper(Object value, String targetAttr, boolean b) {
		super(null, targetAttr, b);
		this.constantValue = value;
	}

	/**
	 * @param value
	 * @param targetAttr
	 * @param b
	 * @param parentResolver
	 */
	public ConstantMapper(Object value, String targetAttr, boolean b,
			ValueConverter parentResolver) {
		super(null, targetAttr, b, parentResolver);
		this.constantValue = value;
	}

	/**
	 * @param value
	 * @param modelField
	 * @param b
	 * @param parentResolver
	 */
	public ConstantMapper(Object value,
			FieldHandler modelField, boolean b,
			ValueConverter parentResolver) {
		super(null, modelField, b, parentResolver);
		this.constantValue = value;
	}

	/**
	 * @param value
	 * @param modelField
	 * @param b
	 */
	public ConstantMapper(Object value,
			FieldHandler modelField, boolean b) {
		super(null, modelField, b);
		this.constantValue = value;
	}

	@Override
	protected Object getValue(VisualElementAdapter adapter) {
		// The serialized value is deserialized with the target field's type on the first call and
		// then cached in constantValue.
		if (serializedValue != null) {
			String cSerializedValue = serializedValue;
			// Cleared before deserializing, so the conversion is attempted only once.
			serializedValue = null;
			constantValue = this.targetField.getType().deserialize(cSerializedValue);
		}
		return constantValue;
	}

	@Override
	public void setInitializationData(IConfigurationElement config,
			String propertyName, Object data) throws CoreException {

		// super reads the source attribute, so it can only be cleared afterwards.
		super.setInitializationData(config, propertyName, data);
		// a constant mapping has no source attribute
		this.sourceAttribute = null;
	}

	@Override
	public void configure(IConfigurationElement config, String propertyName,
			Object data) throws CoreException {
		super.configure(config, propertyName, data);
		String value = MappingPlugin.getParameterString(config, propertyName,
				CONSTANT_VALUE_ATTRIBUTE);
		// An explicit constantValue parameter wins over the initialization data.
		if (value == null && data != null) {
			// without a constant value parameter, the initialization data is used as a string
			value = String.valueOf(data);
		}
		// A null here keeps the current constantValue as it is.
		serializedValue = value;
	}
}
