// Stand-in for EMF Compare 1.x org.eclipse.emf.compare.match.engine.GenericMatchEngine (the library is not
// served): reads the match options, prepares a similarity checker and pairs the contents of two models
// by the highest similarity. Only the members its callers use.
package org.eclipse.emf.compare.match.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.compare.FactoryException;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class GenericMatchEngine {

	public static final String OPTION_DISTINCT_METAMODELS = "match.distinct.metamodels";

	public static final String OPTION_IGNORE_ID = "match.ignore.id";

	public static final String OPTION_IGNORE_XMI_ID = "match.ignore.xmi.id";

	/** Pairs below this similarity stay unmatched. */
	private static final double THRESHOLD = 0.5;

	protected MatchSettings settings = new MatchSettings();

	private AbstractSimilarityChecker checker;

	/**
	 * Copies the options of the map into the settings.
	 */
	protected void updateSettings(MatchSettings matchSettings, Map<String, Object> options) {
		if (options == null) {
			return;
		}
		matchSettings.setDistinctMetamodels(isSet(options, OPTION_DISTINCT_METAMODELS));
		matchSettings.setIgnoreId(isSet(options, OPTION_IGNORE_ID));
		matchSettings.setIgnoreXmiId(isSet(options, OPTION_IGNORE_XMI_ID));
	}

	private static boolean isSet(Map<String, Object> options, String key) {
		Object value = options.get(key);
		return Boolean.TRUE.equals(value) || "true".equals(value);
	}

	/**
	 * Returns the checker that the last match prepared, or a new one for the current settings.
	 */
	protected AbstractSimilarityChecker createChecker() {
		if (checker == null) {
			checker = new ContentSimilarityChecker(settings);
		}
		return checker;
	}

	/**
	 * Pairs every element under left with the most similar element of the same metaclass under
	 * right. Returns the pairs (left to right).
	 */
	public Map<EObject, EObject> modelMatch(EObject leftRoot, EObject rightRoot, Map<String, Object> options)
			throws InterruptedException {
		settings = new MatchSettings();
		updateSettings(settings, options);
		checker = new ContentSimilarityChecker(settings);
		List<EObject> rights = new ArrayList<EObject>();
		rights.add(rightRoot);
		for (Iterator<EObject> it = rightRoot.eAllContents(); it.hasNext();) {
			rights.add(it.next());
		}
		List<EObject> lefts = new ArrayList<EObject>();
		lefts.add(leftRoot);
		for (Iterator<EObject> it = leftRoot.eAllContents(); it.hasNext();) {
			lefts.add(it.next());
		}
		Map<EObject, EObject> result = new LinkedHashMap<EObject, EObject>();
		try {
			for (EObject left : lefts) {
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
				EObject best = null;
				double bestValue = THRESHOLD;
				for (EObject right : rights) {
					if (right.eClass() != left.eClass() || result.containsValue(right)) {
						continue;
					}
					double value = checker.absoluteMetric(left, right);
					if (value > bestValue) {
						bestValue = value;
						best = right;
					}
				}
				if (best != null) {
					result.put(left, best);
				}
			}
		} catch (FactoryException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	/**
	 * Rates two elements by their metaclass, their name, their other attribute values and the
	 * names of the elements they reference, scaled by the rating of their containers. Ids count
	 * only where the settings do not ignore them.
	 */
	private static class ContentSimilarityChecker extends AbstractSimilarityChecker {

		ContentSimilarityChecker(MatchSettings settings) {
			super(settings);
		}

		@Override
		public double absoluteMetric(EObject obj1, EObject obj2) throws FactoryException {
			if (obj1 == null || obj2 == null) {
				throw new FactoryException("no element to compare");
			}
			if (obj1.eClass() != obj2.eClass()) {
				if (settings.isDistinctMetamodels() || !obj1.eClass().getName().equals(obj2.eClass().getName())) {
					return 0;
				}
			}
			if (!settings.isIgnoreId()) {
				String id1 = EcoreUtil.getID(obj1);
				if (id1 != null && id1.equals(EcoreUtil.getID(obj2))) {
					return 1;
				}
			}
			double name = similarity(nameOf(obj1), nameOf(obj2));
			double attributes = 0;
			int attributeCount = 0;
			double references = 0;
			int referenceCount = 0;
			for (EStructuralFeature feature : obj1.eClass().getEAllStructuralFeatures()) {
				if (feature.isDerived() || feature.isTransient() || "name".equals(feature.getName())
						|| obj2.eClass().getEStructuralFeature(feature.getName()) != feature) {
					continue;
				}
				if (feature instanceof EAttribute) {
					if (((EAttribute) feature).isID() && settings.isIgnoreId()) {
						continue;
					}
					attributes += similarity(String.valueOf(obj1.eGet(feature)), String.valueOf(obj2.eGet(feature)));
					attributeCount++;
				} else if (!((EReference) feature).isContainment() && !feature.isMany()) {
					Object ref1 = obj1.eGet(feature, false);
					Object ref2 = obj2.eGet(feature, false);
					if (ref1 == null && ref2 == null) {
						continue;
					}
					references += ref1 instanceof EObject && ref2 instanceof EObject
							? similarity(nameOf((EObject) ref1), nameOf((EObject) ref2)) : 0;
					referenceCount++;
				}
			}
			double content = attributeCount == 0 ? name : attributes / attributeCount;
			double relations = referenceCount == 0 ? name : references / referenceCount;
			double similarity = 0.5 * name + 0.25 * content + 0.25 * relations;
			// an element is as alike as the places it sits in: its containers' similarity scales its own
			EObject container1 = obj1.eContainer(), container2 = obj2.eContainer();
			return container1 == null || container2 == null ? similarity : similarity * absoluteMetric(container1, container2);
		}

		private static String nameOf(EObject obj) {
			EStructuralFeature feature = obj.eClass().getEStructuralFeature("name");
			if (feature instanceof EAttribute) {
				Object value = obj.eGet(feature);
				return value == null ? "" : value.toString();
			}
			return "";
		}

		/** Dice coefficient of the character pairs of both strings. */
		private static double similarity(String s1, String s2) {
			if (s1.equals(s2)) {
				return 1;
			}
			if (s1.length() < 2 || s2.length() < 2) {
				return 0;
			}
			List<String> pairs2 = new ArrayList<String>();
			for (int i = 0; i < s2.length() - 1; i++) {
				pairs2.add(s2.substring(i, i + 2));
			}
			int common = 0;
			int total = s1.length() - 1 + pairs2.size();
			for (int i = 0; i < s1.length() - 1; i++) {
				if (pairs2.remove(s1.substring(i, i + 2))) {
					common++;
				}
			}
			return 2.0 * common / total;
		}
	}
}
