/*
 * Post-processes a validation result. For each child diagnostic with code 12 whose first data item
 * is a namespace, it finds one pair of members the namespace cannot tell apart. It then queues two
 * new diagnostics, one pointing at each member, with the original severity and code. Queued
 * diagnostics are added to the root once all children are scanned, and the originals are only
 * recorded, not removed.
 */
package com.velmetia.umllab.validation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

// replaces namespace-level duplicate-name diagnostics with diagnostics on the clashing members
public class DuplicateNameChecker {
	/**
	 * Neither list is ever cleared, so a second processDiagnostics call on the same instance
	 * re-adds the diagnostics gathered earlier.
	 */
	public final List<Diagnostic> duplicateDiagnostics = new ArrayList<>();
	
	public final List<Diagnostic> duplicateSources = new ArrayList<>();

	public static final String DUPLICATE_NAME_FORMAT = "\"%s\" contains multiple elements named \"%s\"";

	public void processDiagnostics(BasicDiagnostic i_diagnostic) {
		for (Diagnostic child : i_diagnostic.getChildren()) {
			processDiagnostic(child);
		}

		// Adding after the loop keeps the new entries, which also carry code 12, out of the
		// children being scanned.
		for (Diagnostic duplicateDiagnostic : duplicateDiagnostics) {
			i_diagnostic.add(duplicateDiagnostic);
		}
	}
	
	public void processDiagnostic(Diagnostic i_diagnostic) {
		switch (i_diagnostic.getCode()) {
		case 12:
			checkDuplicateNames(i_diagnostic);
			break;
		}		
	}
	
	private void checkDuplicateNames(Diagnostic i_diagnostic) {
		NamedElement othersNamed[] = null;
		
		List<?> data = i_diagnostic.getData();
		
		if (data == null || data.isEmpty()) {
			return;
		}
		
		if (!(data.get(0) instanceof Namespace)) {
			return;
		}

		Namespace namespace = (Namespace) data.get(0);
		String containerRef = namespace.getName();

		// look for two members of the namespace that cannot be distinguished
		List<? extends NamedElement> allMembers = namespace.getMembers();
		
		// Every ordered pair is tried, and the labelled break stops at the first indistinguishable
		// one. For members [A, B, C] where only B and C clash, A-B and A-C pass, then B-C is
		// reported, and any later clash is ignored.
		forAllMembers:
			for (NamedElement firstMember : allMembers) {
				for (NamedElement secondMember : allMembers) {
					// same objects are never ambiguous
					if (firstMember == secondMember) {
						continue;
					}
					
					// distinct objects that are ambiguous are flagged:
					if (!firstMember.isDistinguishableFrom(secondMember, namespace)) {
						othersNamed = new NamedElement[] { firstMember, secondMember };
						
						break forAllMembers;
					}	
				}
			}

		if (othersNamed == null || othersNamed[0] == null || othersNamed[1] == null) {
			return;
		}
			
		String str = String.format(DUPLICATE_NAME_FORMAT, containerRef, othersNamed[0].getName());
		
		duplicateDiagnostics.add(new BasicDiagnostic(i_diagnostic.getSeverity(), "", i_diagnostic.getCode(), str, new Object[]{othersNamed[0]}));
		duplicateDiagnostics.add(new BasicDiagnostic(i_diagnostic.getSeverity(), "", i_diagnostic.getCode(), str, new Object[]{othersNamed[1]}));
		
		// remember the original diagnostic
		duplicateSources.add(i_diagnostic);
	}
}
