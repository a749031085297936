package com.velmetia.obf.matching;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Profile;

import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.reporting.ErrorReporter;

/**
 * Interface that handles the resolution of qualified names.
 * @see CompositeResolver
 *
 */
public interface QualifiedNameResolver {
	
	/**
	 * The reported / computed result of a matching process. 
	 * An instance of <code>Match</code> associates a name 
	 * with a score, indicating to what extend this name matches 
	 * the input name for resolution.  
	 */
	public class Match implements Cloneable {
		/**
		 * Mutable so that scaled() can change the score of a copy; the name and type stay fixed.
		 */
		public double score;
		public final String name;
		public final EClass type;
		
		public Match(double score, String name, EClass type) {
			this.score = score;
			this.name = name;
			this.type = type;
		}
		
		/** 
		 * Returns a measure for the quality of the match. 
		 * The higher the value, the better.
		 */
		public double getScore() {
			return score;
		}

		/**
		 * Returns the name this match object contains.
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the data type for the name represented by this entry.
		 * @return the type
		 */
		public EClass getType() {
			return type;
		}
		
		/**
		 * Returns a scaled instance of this match record.
		 * @param m the scale, applied to the recorded score
		 * @return the scaled instance
		 */
		public Match scaled(double m) {
			// The copy shares name and type with this record and only its score changes, so this
			// instance keeps its score. For example, 0.8 scaled by 0.5 gives a copy scoring 0.4.
			Match result = copy();
			result.score = score * m;
			return result;
		}
		
		/** Duplicates this instance by copying its fields.
		 *  @return a shallow copy of this record.
		 */
		public Match copy() {
			try {
				// Match implements Cloneable, so Object.clone does not throw here; the catch only
				// turns the checked exception into an unchecked one.
				return (Match) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new UnsupportedOperationException(
						e);
			}
		}
		
		@Override
		public Object clone() throws CloneNotSupportedException {
			// Delegates to copy(), which calls Object.clone directly, so the two methods do not
			// recurse into each other.
			return copy();
		}
	}
	
	/** Tests whether it this resolver thinks that it can match the given
	 * qualified name to any of the names it knows of.
	 * 
	 * @param qualifierHint The "qualified name" as it appeared in the original code.
	 * @param simpleName The actual simple name (last path element of the qualified name).
	 * @param monitor a progress observer
	 * @param report an error reporter
	 * @return <code>true</code> if this resolver thinks it can resolve the name.
	 */	
	public boolean resolve(
			String qualifierHint,
			String simpleName,
			IProgressMonitor monitor,
			ErrorReporter report); 
	
	/** Clears any state that was gathered during the last call to
	 * {@link #resolve(String, String, IProgressMonitor, ErrorReporter)}.
	 */
	public void reset(); 
	
	/** Takes a set of names, and ranks them against the given
	 * qualified name.
	 * 
	 * @param container the classifier the name is resolved for
	 * @param qualifierHint The "qualified name" as it appeared in the original code.
	 * @param candidates The candidates to rank.
	 * @param monitor a progress monitor
	 * @param report an error reporter
	 * @return A list of result records.
	 */
	public List<Match> resolveCandidates(
			Classifier container,
			String qualifierHint,
			Collection<String> candidates,
			IProgressMonitor monitor,
			ErrorReporter report); 
	
	/**
	 * Tests whether this resolver is "complete".
	 * Complete in this case means: the names this resolver has access to
	 * is the complete set of all names this resolver will ever see.
	 * @return <code>true</code> if this resolver will not be able to provide any
	 * 	more candidates to add
	 */
	public boolean isComplete();
	
	/**
	 * Internal utility methods
	 *
	 */
	public class NameResolverUtils {
		/**
		 * Creates a sequence of match objects based on the given information.
		 * @see Match#Match(double, String, EClass)
		 */
		public static List<Match> createMatches(
				Collection<String> names,
				double score,
				EClass type
				) {
			// A null collection yields null rather than an empty list, so callers must tell the
			// two apart.
			if(names == null)
				return null;
			else if(names.isEmpty())
				return new ArrayList<Match>();
			else {
				List<Match> result = new ArrayList<Match>(names.size());
				for(String x : names) {
					// Every match gets the same score and type.
					result.add(new Match(score, x, type));
				}
				return result;
			}
		}
		
		/**
		 * Returns the "correct" qualified name of the given {@link NamedElement}.
		 * This means simply returning {@link NamedElement#getQualifiedName()},
		 * unless the owning package is a {@link Model} or {@link Profile};
		 * in this case the name is qualified relative to that package,
		 * and the package itself yields an empty name.
		 */
		public static String qualifiedNameOf(NamedElement element) {
			org.eclipse.uml2.uml.Package owner = UmlLabUtil
					.getPackageOf(element);
			if(owner instanceof Model || owner instanceof Profile) {
				// The Model or Profile itself has no name relative to itself.
				if(owner == element) {
					return "";
				}
				// Qualifies relative to the owning Model or Profile instead of using the full
				// qualified name.
				return UmlLabUtil.getInstance().getQualifiedNameRelativeTo(owner, element);
			} else {
				return element.getQualifiedName();
			}
		}
	}
}
