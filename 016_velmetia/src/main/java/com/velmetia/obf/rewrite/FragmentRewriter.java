/*
 * Converts, in both directions, between fragment definitions and plain definitions whose name
 * encodes a fragment as <name>_FRG_<type>. Each direction swaps the node in place in its owner
 * template's definition array. It then records text regions that edit the source to match, and
 * adds a Replacement that pairs the new node with its body. A true result means the element was
 * rewritten.
 */
package com.velmetia.obf.rewrite;

import com.velmetia.codegen.util.CodeGen.CodeGenOptions;
import com.velmetia.obf.xpand.XpandStatementFactory;
import com.velmetia.text.regions.TextRegion;
import com.velmetia.xpandpp.ast.FragmentDefinition;

import java.util.Arrays;
import java.util.List;

import org.eclipse.internal.xpand2.ast.Definition;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xtend.expression.ast.ISyntaxElement;
import org.eclipse.internal.xtend.expression.ast.Identifier;

public class FragmentRewriter extends BaseRewriter {
	@Override
	public boolean processWithFormat(ISyntaxElement element,
			ISyntaxElement parent, CodeGenOptions options,
			List<TextRegion> textRegions, List<Replacement> replacements,
			XpandStatementFactory statementFactory) {
		if(element instanceof FragmentDefinition) {
			FragmentDefinition frag = (FragmentDefinition)element;
			// indexOf compares by equals over the owner's definitions; a fragment missing there
			// (-1) is left alone and false is returned.
			int idx = Arrays.asList(frag.getOwner().getDefinitions()).indexOf(frag);
			if(idx > -1) {
				Definition definition = frag.getInnerDefinition();
				this.copyPosition(definition, frag);
				
				((Object[])frag.getOwner().getDefinitions())[idx] = definition;
				definition.setOwner((Template)frag.getOwner());
				Identifier name = definition.getDefName();
				// The +1 on each end offset makes the region cover the last character. The
				// fragment's name text becomes the inner definition's name, and the target type
				// name is deleted by an empty replacement.
				textRegions.add(new TextRegion(frag.getDefName().getStart(), frag.getDefName().getEnd() + 1, name.toString()));
				textRegions.add(new TextRegion(frag.getTargetTypeName().getStart(),frag.getTargetTypeName().getEnd() + 1, ""));
				replacements.add(new Replacement(definition, frag.getBody()));
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean process(ISyntaxElement element, ISyntaxElement parent,
			List<TextRegion> textRegions, List<Replacement> replacements,
			XpandStatementFactory statementFactory) {
		if(element instanceof Definition) {
			Definition def = (Definition)element;
			String name = def.getDefName().toString();
			// definition names of the form <name>_FRG_<type> are turned into fragments
			int idx = name.indexOf("_FRG_");
			// Text must stand on both sides of the marker. "render_FRG_Class" gives idx 6, name
			// "render" and type "Class". "_FRG_Class" (idx 0) and "render_FRG_" (idx + 5 equals
			// the length) are skipped.
			if(idx > 0 && idx + "_FRG_".length() < name.length()) {
				Identifier clearName = statementFactory.createIdentifier(name.substring(0, idx));
				Identifier typeName = statementFactory.createIdentifier(name.substring(idx+"_FRG_".length(), name.length()));
				int defIdx = Arrays.asList(def.getOwner().getDefinitions()).indexOf(def);
				if(defIdx > -1) {
					FragmentDefinition frag = (FragmentDefinition)statementFactory.createFragmentDefinition(clearName, def.getParamsAsList(), def.getType(), def.getBodyAsList(), typeName, null, null);
					this.copyPosition(frag, def);
					((Object[])def.getOwner().getDefinitions())[defIdx] = frag;
					frag.setOwner((Template)def.getOwner());
					String replacement = frag.getDefName().toString();
					textRegions.add(new TextRegion(def.getDefName().getStart(), def.getDefName().getEnd() + 1, replacement));
					String newStart = new StringBuilder("FRAGMENT ").append(frag.getTargetTypeName().toString()).toString();
					// "FRAGMENT <type>" is inserted as zero-length text two characters past the
					// name's end, or past the last parameter's end when there are parameters.
					int repIdx = def.getDefName().getEnd() + 2;
					if(def.getParams().length > 0)
						repIdx = def.getParams()[def.getParams().length-1].getEnd() + 2;
					textRegions.add(new TextRegion(repIdx,repIdx, newStart));
					replacements.add(new Replacement(frag, frag.getBody()));
					return true;
				}
			}
		}
		return false;
	}
}
