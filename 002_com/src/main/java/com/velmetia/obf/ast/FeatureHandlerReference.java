/*
 * Serializes a field or method handler as a lookup key and rebuilds it on reading from the
 * plugin's feature access module. The key is the owning class's name, the feature name, a method
 * flag and, for methods only, the parameter types. Equality and hashing delegate to the wrapped
 * handler.
 */
package com.velmetia.obf.ast;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.MethodHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FeatureHandlerReference implements Serializable{
	private static final long serialVersionUID = 1L;

	private transient FeatureHandler featureHandler;
	
	public FeatureHandlerReference(FeatureHandler featureHandler) {
		if(featureHandler == null) {
			throw new NullPointerException();
		}
		this.featureHandler = featureHandler;
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeUTF(featureHandler.getClassHandler().getName());
		stream.writeUTF(featureHandler.getName());
		// For example, a method writes its class name, its method name, true and then the
		// parameter types object. A field writes the two names and false, with nothing after.
		boolean isMethod = featureHandler instanceof MethodHandler;
		stream.writeBoolean(isMethod);
		if (isMethod) {
			stream.writeObject(((MethodHandler)featureHandler).getParameterTypes());
		}
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		FeatureAccessModule fam = com.velmetia.obf.plugin.Activator.getDefault().getFeatureAccessModule();
		try {
			String className = stream.readUTF();
			ClassHandler classHandler = fam.getClassHandler(className);
			String fieldName = stream.readUTF();
			// Reads must follow the write order exactly. The flag decides whether a parameter-type
			// object follows and whether a method or a field is looked up.
			if(stream.readBoolean()) {
				featureHandler = classHandler.getMethod(fieldName, (String[])stream.readObject());
			} else {
				featureHandler = classHandler.getField(fieldName);
			}
			if (featureHandler == null) {
				throw new RestoreException("Could not restore FeatureHandler '" + className + ":"+fieldName+"'.");
			}
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * @return the featureHandler
	 */
	public FeatureHandler getFeatureHandler() {
		return this.featureHandler;
	}
	
	/**
	 * @param featureHandler the featureHandler to set
	 */
	public void setFeatureHandler(FeatureHandler featureHandler) {
		this.featureHandler = featureHandler;
	}

	public boolean equals(Object obj) {
		if(obj instanceof FeatureHandlerReference) {
			FeatureHandlerReference other = (FeatureHandlerReference) obj;
			return getFeatureHandler().equals(other.getFeatureHandler());
		}
		return super.equals(obj);
	}
	
	public int hashCode() {
		return getFeatureHandler().hashCode();
	}
}
