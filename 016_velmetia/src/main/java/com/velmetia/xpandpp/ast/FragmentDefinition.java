/*
 * An Xpand definition that also carries a target type name, an inner definition returned as its
 * syntax element, and a settable index. findMemberFragment locates a companion definition in the
 * same owner. Equality and hashing extend the superclass's with the target type name. Both region
 * methods throw UnsupportedOperationException.
 */
package com.velmetia.xpandpp.ast;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.text.regions.TextRegion;

import java.util.List;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.Statement;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;

public class FragmentDefinition extends Definition implements XpandppSyntaxElement {
	
	private Definition memberFragment;
	private final Identifier targetTypeName;
	private final Definition innerDefinition;
	private Integer index;
	private String cachedString;
	
	public FragmentDefinition(Identifier name, Identifier targetType,
			DeclaredParameter[] params, Identifier targetTypeName, Statement[] body, Definition innerDefinition) {
		super(name, targetType, params, body);
		this.targetTypeName = targetTypeName;
		this.innerDefinition = innerDefinition;
	}
	
	/**
	 * Looks among the owner's same-named definitions with the same target type for one that takes
	 * exactly these parameter types plus a trailing parameter whose type prints as
	 * MemberFragmentTuple. For example, params (A, B) match (A, B, MemberFragmentTuple). The first
	 * match is cached. With no owner or no match the method returns null and searches again on the
	 * next call.
	 */
	public Definition findMemberFragment(){
		if (this.memberFragment == null && getOwner() != null){
			for (XpandDefinition def : getOwner().getDefinitionsByName(getName())){
				if (def.getTargetType().equals(this.getTargetType()) && def.getParams().length == this.getParams().length + 1){
					int i;
					for (i=0; i<this.getParams().length; i++){
						// Stops at the first mismatching type, so i equals the parameter count
						// only when every leading type matches.
						if (!def.getParams()[i].getType().equals(this.getParams()[i].getType())) break;
					}
					if (i == this.getParams().length && "MemberFragmentTuple".equals(def.getParams()[this.getParams().length].getType().toString())){
						this.memberFragment = (Definition)def;
						break;
					}
				}
			}
		}
		
		return this.memberFragment;
	}

	public Identifier getTargetTypeName() {
		return targetTypeName;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Definition getInnerDefinition() {
		return innerDefinition;
	}

	@Override
	public List<TextRegion> getExpandedRegions(CodeGenOptions options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TextRegion> getPlainRegions() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
				+ ((targetTypeName == null) ? 0 : targetTypeName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FragmentDefinition other = (FragmentDefinition) obj;
		if (targetTypeName == null) {
			if (other.targetTypeName != null)
				return false;
		} else if (!targetTypeName.equals(other.targetTypeName))
			return false;
		return true;
	}
	
	@Override
	public String toString(){
		// Built on the first call and returned unchanged afterwards.
		if (cachedString == null)
			cachedString = super.toString() + " [" + this.getTargetTypeName().toString() + "]";
		return cachedString;
	}

	@Override
	public ISyntaxElement getSyntaxElement() {
		return getInnerDefinition();
	}

}
