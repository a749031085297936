/*
 * Moves a stereotype application onto the subject element. Given an EObject in the pattern, it
 * unapplies any stereotype on the subject with the same qualified type name, then makes the
 * subject that object's base element. Other kinds of subject or pattern give null.
 */
package com.velmetia.obf.handlers;

import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeReplacer extends AbstractHandler {

	@Override
	public Set<Assignment> handle(Object subject, List<TreeNode> feature,
			Value pattern, Variable registerName, InfoNode store,
			LoadState loadstate, ResolverContext helper) {
	
		if (pattern instanceof ObjectValue) {
			Object value = ((ObjectValue)pattern).getValue();
			if (subject instanceof Element && value instanceof EObject) {
				EObject stereo = (EObject) value;
				Element negStereo = (Element) subject;
				
				// A subject that is the object itself needs no rebinding.
				if (stereo == negStereo)
					return Collections.emptySet();
				
				// The lookup uses the given object's qualified type name, so only a stereotype
				// with that exact name is removed.
				Stereotype old = negStereo.getAppliedStereotype(UmlLabUtil.getInstance().getQualifiedTypeName(stereo));

				if (old != null)
					negStereo.unapplyStereotype(old);

				UmlLabUtil.getInstance().setBaseElement(stereo,
						negStereo);

				return Collections.emptySet();
			}
		}
		return null;
	}
	
}
