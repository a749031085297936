package com.velmetia.obf.analysis;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.ParameterizedFeatureHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Collects the fields and methods accessed by a method body and the method's parameter names.
 */
class MethodBodyVisitor extends MethodVisitor {

	private ParameterizedFeatureHandler method;
	private List<FeatureHandler> calls;
	private  List<String> paramNames;
	private int wideParamSlots;

	/**
	 * Instantiates a new method body visitor.
	 *
	 * @param calls
	 *            the list to collect the method calls into
	 * @param paramNames 
	 *            the list to collect the parameter names into
	 * @param method
	 *            the method handler to collect calls for
	 */
	public MethodBodyVisitor(List<FeatureHandler> calls, List<String> paramNames, ParameterizedFeatureHandler method) {
		// Keep ASM4. This class overrides the four-argument visitMethodInsn, which ASM calls only
		// for visitors at this API level.
		super(Opcodes.ASM4);
		this.calls = calls;
		this.method = method;
		this.paramNames = paramNames;
	}

	public AnnotationVisitor visitAnnotationDefault() {
		return null;
	}

	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return null;
	}

	public AnnotationVisitor visitParameterAnnotation(int parameter,
			String desc, boolean visible) {
		return null;
	}

	public void visitAttribute(Attribute attr) {
	}

	public void visitCode() {

	}

	public void visitInsn(int opcode) {
	}

	public void visitIntInsn(int opcode, int operand) {
	}

	public void visitVarInsn(int opcode, int var) {
	}

	public void visitTypeInsn(int opcode, String type) {
	}

	/**
	 * Records every field access, both reads and writes, so calls may contain duplicates.
	 */
	public void visitFieldInsn(int opcode, String owner, String name,
			String desc) {
		try {
			// Converts the internal name to a class name, e.g. "java/lang/String" becomes
			// "java.lang.String".
			ClassHandler ch = method.getClassHandler().getFeatureAccessModule().getClassHandler(owner.replaceAll("/", "."));
			calls.add(ch.getField(name));
		}
		catch(ClassNotFoundException ex)
		{
			// Lookup failures are logged and skipped, so one unresolvable owner does not stop
			// analysis of the class.
			FeatureAccessModule.LOG.log(Level.WARNING, "Error analyzing byte code of " + method + ": finding field handler '" + owner + "." + name + "' failed. ClassLoader problems?", ex);
		}
		catch(NoClassDefFoundError ex)
		{
			FeatureAccessModule.LOG.log(Level.WARNING, "Error analyzing byte code of " + method + ": finding field handler '" + owner + "." + name + "' failed. ClassLoader problems?", ex);
		} catch (NoSuchFieldException e) {
			// fields without a handler are skipped
		}
	}

	public void visitMethodInsn(int opcode, String owner, String name,
			String desc) {
		try {
			FeatureAccessModule classFact = this.method.getClassHandler().getFeatureAccessModule();
			ClassHandler cls;
			// If the owner class cannot be defined, this call site is logged and skipped before
			// descriptor parsing starts.
			try {
				cls = classFact.getClassHandler(owner.replaceAll("/", "."));
			}
			catch(NoClassDefFoundError ex)
			{
				FeatureAccessModule.LOG.log(Level.WARNING, "Error analyzing byte code of " + method + ": finding class handler '" + owner + "' failed. " +
						"ClassLoader problems?", ex);
				return;
			}
			ParameterizedFeatureHandler handler = resolveHandler(name, desc, cls);
			if (handler != null) {
				calls.add(handler);
			}
		} 
		catch (ClassNotFoundException e) {
			FeatureAccessModule.LOG.log(Level.WARNING, "Error analyzing byte code of " + method + ": ClassLoader problems?", e);
		}
		catch (NoClassDefFoundError e) {
			FeatureAccessModule.LOG.log(Level.WARNING, "Error analyzing byte code of " + method + ": loading method handler '" + owner + "." + name+desc + "' failed." +
					" ClassLoader problems?", e);
		}
		catch (NoSuchMethodException e) {
			FeatureAccessModule.LOG.log(Level.WARNING, method + ": Inconsistent class file and loaded class? ClassLoader problems?", e);
		}
		catch (Throwable e) {
			FeatureAccessModule.LOG.log(Level.WARNING, method + "Unexpected error analyzing byte code: " + e, e);
		}
	}

	/**
	 * Resolve handler.
	 *
	 * @param name
	 *            the name
	 * @param desc
	 *            the desc
	 * @param cls
	 *            the cls
	 * @return the parameterized feature handler, or null for a static initializer
	 * @throws NoSuchMethodException
	 *             the no such method exception
	 * @throws ClassNotFoundException 
	 */
	static ParameterizedFeatureHandler resolveHandler(String name, String desc,
			ClassHandler cls) throws ClassNotFoundException, NoSuchMethodException {
		ParameterizedFeatureHandler handler;
		FeatureAccessModule cfact = cls.getFeatureAccessModule();
		ArrayList<ClassHandler> params = new java.util.ArrayList<ClassHandler>();
		// Splits the parameter section at ';'. For example, "(I[JLjava/lang/String;)V" yields the
		// one token "I[JLjava/lang/String". "()V" yields no tokens and an empty list.
		StringTokenizer tok = new StringTokenizer(desc.substring(1, desc.indexOf(')')), ";");
		while (tok.hasMoreTokens()) {
			String paramToks = tok.nextToken();
			addParameterTypes(paramToks, params, cfact);
		}
		// Static initializers have no handler. Returning null makes callers skip them.
		if ("<clinit>".equals(name)) {
			handler = null;
		} else if ("<init>".equals(name)) {
			handler = cls.getConstructor(params);
		} else {
			handler = cls.getMethod(name, params);
		}
		return handler;
	}

	/**
	 * Adds the parameter types.
	 *
	 * @param paramToks the param toks
	 * @param params the params
	 * @param cfact the cfact
	 * @throws ClassNotFoundException 
	 */
	private static void addParameterTypes(String paramToks, ArrayList<ClassHandler> params, FeatureAccessModule cfact) throws ClassNotFoundException {
		int arrayIndex = 0;
		// Each leading '[' adds one array dimension.
		while ('[' == paramToks.charAt(arrayIndex)) {
			arrayIndex++;
		}
		// An object type always runs to the end of the token, because the tokenizer removed its
		// ';'. The ';' is restored before lookup, e.g. "Ljava/lang/String;".
		if ('L' == paramToks.charAt(arrayIndex)) {
			params.add(cfact.getClassHandler(paramToks + ";"));
		} else {
			// A primitive or primitive array takes exactly one type code. For "I[J", the plain "I"
			// becomes "I;", matching PrimitiveHandlerFactory keys, and "[J" stays in descriptor
			// form.
			String toks = paramToks.substring(0, arrayIndex + 1);
			if (arrayIndex == 0) {
				toks = toks + ";";
			}
			params.add(cfact.getClassHandler(toks));
			// Primitive codes can be packed into one token. The rest of the token is parsed
			// recursively, so "I[J" adds "I;" and then "[J".
			if (paramToks.length() > arrayIndex+1) {
				addParameterTypes(paramToks.substring(arrayIndex+1), params, cfact);
			}
		}
	}

	public void visitJumpInsn(int opcode, Label label) {
	}

	public void visitLabel(Label label) {
	}

	public void visitLdcInsn(Object cst) {
	}

	public void visitIincInsn(int var, int increment) {
	}

	public void visitTableSwitchInsn(int min, int max, Label dflt,
			Label[] labels) {
	}

	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
	}

	public void visitMultiANewArrayInsn(String desc, int dims) {
	}

	public void visitTryCatchBlock(Label start, Label end, Label handler,
			String type) {
	}

	public void visitLocalVariable(String name, String desc, String signature,
			Label start, Label end, int index) {
		// In an instance method, local slot 0 holds this. Shifting by one makes the slot index
		// match the parameter position.
		if (!(method.isStatic()))
			index--;

		// Keeps only parameter slots and appends names in the order ASM reports them, not by slot
		// index.
		// A long or double parameter takes two slots, which extends the parameter slot range.
		if (index >= 0 && index < method.sizeOfParameterTypes() + wideParamSlots) {
			this.paramNames.add(name);
			if ("J".equals(desc) || "D".equals(desc))
				wideParamSlots++;
		}

	}

	public void visitLineNumber(int line, Label start) {
	}

	public void visitMaxs(int maxStack, int maxLocals) {
	}

	public void visitEnd() {
	}

	public void visitFrame(int type, int nLocal, Object[] local, int nStack,
			Object[] stack) {
	}

}
