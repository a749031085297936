/*
 * Wraps a class handler so it can be serialized by name alone. Writing stores the handler's name,
 * and reading looks that name up again in the plugin's feature access module. Equality and hashing
 * delegate to the wrapped handler.
 */
package com.velmetia.obf.ast;

import com.velmetia.features.ClassHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ClassHandlerReference implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private transient ClassHandler classHandler;
	
	public ClassHandlerReference(ClassHandler classHandler) {
		if(classHandler == null) {
			throw new NullPointerException();
		}
		this.classHandler = classHandler;
	}

	/**
	 * Only the name goes into the stream, as one modified-UTF string, and readObject reads exactly
	 * this back.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeUTF(classHandler.getName());
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		String className = stream.readUTF();
		classHandler = com.velmetia.obf.plugin.Activator.getDefault().getFeatureAccessModule().getClassHandler(className);
		// An unknown name fails the whole read rather than leaving the handler null.
		if(classHandler == null) {
			throw new RestoreException("Could not restore ClassHandler '"+className+"'.");
		}
	}
	
	/**
	 * @return the classHandler
	 */
	public ClassHandler getClassHandler() {
		return this.classHandler;
	}
	
	/**
	 * @param classHandler the classHandler to set
	 */
	public void setClassHandler(ClassHandler classHandler) {
		this.classHandler = classHandler;
	}

	public boolean equals(Object obj) {
		if(obj instanceof ClassHandlerReference) {
			ClassHandlerReference other = (ClassHandlerReference) obj;
			return getClassHandler().equals(other.getClassHandler());
		}
		return super.equals(obj);
	}
	
	public int hashCode() {
		return getClassHandler().hashCode();
	}
}
