package com.velmetia.obf.analysis;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.ParameterizedFeatureHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Analyzing class file to get byte code level method body info (called methods
 * and variable names)
 */
class MethodSignatureCollector extends ClassVisitor {

	private Map<ParameterizedFeatureHandler, List<FeatureHandler>> calledHandlers;
	private ClassHandler classHandler;
	private Map<ParameterizedFeatureHandler, List<String>> paramNames;
	/**
	 * Instantiates a new method signature collector.
	 *
	 * @param collectedMethods
	 *            a handler map that the bytecode analyzer will fill with
	 *            results
	 * @param classHandler
	 *            the class handler from which to collect the byte code analysis
	 *            from
	 * @param paramNames 
	 *            a map that will be filled with the parameter names per method
	 */
	public MethodSignatureCollector(
			Map<ParameterizedFeatureHandler, List<FeatureHandler>> collectedMethods,
			ClassHandler classHandler,
			Map<ParameterizedFeatureHandler, List<String>> paramNames) {
		// Uses the same ASM API level as MethodBodyVisitor.
		super(Opcodes.ASM4);
		this.classHandler = classHandler;
		this.calledHandlers = collectedMethods;
		this.paramNames = paramNames;
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
	}

	public void visitSource(String source, String debug) {
	}

	public void visitOuterClass(String owner, String name, String desc) {
	}

	/**
	 * Returning null makes ASM skip class annotations entirely.
	 */
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return null;
	}

	public void visitAttribute(Attribute attr) {
	}

	public void visitInnerClass(String name, String outerName,
			String innerName, int access) {
	}

	/**
	 * Returning null skips fields; only method bodies are analyzed.
	 */
	public FieldVisitor visitField(int access, String name, String desc,
			String signature, Object value) {
		return null;
	}


	public MethodVisitor visitMethod(final int access, final String name,
			final String descriptor, final String signature, String[] exceptions) {

		try {
			// A method of the analyzed class should always resolve. A failure means the class file
			// and the loaded class disagree, so the whole analysis aborts instead of logging.
			ParameterizedFeatureHandler method = MethodBodyVisitor.resolveHandler(name, descriptor, classHandler);
			if (method != null) {
				// Only the first visit of a handler gets a body visitor. A repeated handler falls
				// through to null and its body is not read.
				if (calledHandlers.get(method) == null) {
					ArrayList<FeatureHandler> methodCalls = new java.util.ArrayList<FeatureHandler>();
					calledHandlers.put(method, methodCalls);
					ArrayList<String> methodParamNames = new ArrayList<String>();
					paramNames.put(method, methodParamNames);
					return new MethodBodyVisitor(methodCalls, methodParamNames, method);
				}
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(
					"ClassLoader problems?", e);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("Inconsistent class file and loaded class? ClassLoader problems?", e);
		}

		// Returning null tells ASM to skip the body. This happens for <clinit> and repeated
		// handlers.
		return null;
	}

	public void visitEnd() {
	}


}
