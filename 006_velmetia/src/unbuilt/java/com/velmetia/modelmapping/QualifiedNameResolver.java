/*
 * Defines the contract for resolvers that map a name in a context to weighted qualified-name
 * candidates. resolve tells whether the resolver takes part, and findCandidates returns Candidate
 * objects carrying a weight, a qualified name and an optional EClass. isComplete marks a resolver
 * whose missing candidates lower a name's weight when resolvers are combined. CandidateUtil builds
 * uniform candidate lists and computes names relative to a root model.
 */
package com.velmetia.modelmapping;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Profile;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.umlservice.UmlModelService;
import com.velmetia.obf.umlutil.PackageUtils;

import java.util.ArrayList;

public interface QualifiedNameResolver {
	boolean resolve(String context, String name, IProgressMonitor monitor, ErrorReporter messageLog);

	void reset();

	List<Candidate> findCandidates(Classifier source, String context, Collection<String> names,
			IProgressMonitor monitor, ErrorReporter messageLog);

	boolean isComplete();

	// ~ Inner class ========================================================================
	class Candidate implements Cloneable {
		public double weight;
		public final String qualifiedName;
		public final EClass type;

		public Candidate(double weight, String qualifiedName, EClass type) {
			this.weight = weight;
			this.qualifiedName = qualifiedName;
			this.type = type;
		}

		public double getWeight() {
			return weight;
		}

		public String getQualifiedName() {
			return qualifiedName;
		}

		public EClass getType() {
			return type;
		}

		/**
		 * Returns a shallow copy with the weight multiplied, leaving this one unchanged; a weight
		 * of 0.8 scaled by 0.5 gives 0.4.
		 */
		public Candidate scaled(double factor) {
			Candidate result = copy();
			result.weight = this.weight * factor;
			return result;
		}

		public Candidate copy() {
			try {
				return (Candidate) super.clone();
			}
			catch (CloneNotSupportedException e) {
				// happens never
				throw new UnsupportedOperationException(e);
			}
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}

	public static class CandidateUtil {
		/**
		 * Null names give null and an empty collection gives a new empty list; otherwise every
		 * name gets the same weight and type, in iteration order.
		 */
		public static List<Candidate> createCandidates(Collection<String> names, double weight, EClass defaultClass) {
			if(names == null)
				return null;
			if(names.isEmpty())
				return new ArrayList<>();
			List<Candidate> candidates = new ArrayList<>(names.size());
			for(String n : names)
				candidates.add(new Candidate(weight, n, defaultClass));
			return candidates;
		}

		/**
		 * Inside a Model or Profile the name is taken relative to that root package and is empty
		 * for the root itself; elsewhere the full qualified name is used.
		 */
		public static String relativeName(NamedElement element) {
			org.eclipse.uml2.uml.Package pkg = PackageUtils.getRootPackage(element);
			if((pkg instanceof Model) || (pkg instanceof Profile))
				return pkg != element ? UmlModelService.getInstance().getRelativeName(pkg, element) : "";
			else
				return element.getQualifiedName();
		}
	}
}
