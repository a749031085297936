package com.velmetia.fragments;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.codegen.FragmentCountProvider;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.messages.OptimizerMessage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the counts for a set of counter ids in a table-like structure, where the keys are the counter id, the
 * defining and related classifiers. Internally, a three-step lookup is used, also walking up the superclass
 * hierarchy of the defining classifier.
 *
 */
public class FragmentCountStore implements FragmentCountProvider
{
    /**
     * Lookup order is counter id, then defining classifier, then related classifier, then count.
     * Insertion order decides which related entry matches first.
     */
    private final Map<String, Map<ClassHandler, Map<ClassHandler, Integer>>> countsByKey = new LinkedHashMap<String, Map<ClassHandler, Map<ClassHandler, Integer>>>();

    /**
     * @see com.velmetia.obf.codegen.FragmentCountProvider#getFragmentCount(java.lang.String, com.velmetia.features.ClassHandler, com.velmetia.features.ClassHandler)
     */
    public int getFragmentCount(String counterId, ClassHandler bodyTarget, ClassHandler related)
    {
        Map<ClassHandler, Map<ClassHandler, Integer>> map = countsByKey.get(counterId);
        if (map == null)
        {
            // A counter id that was never set counts as 1.
            return 1;
        }

        // Checks bodyTarget itself first, then each superclass in iterator order; the first class
        // with a matching related entry wins.
        Iterator<ClassHandler> hierarchy = bodyTarget.iteratorOfSuperClasses();
        ClassHandler current = bodyTarget;
        do
        {
            Map<ClassHandler, Integer> relatedMap = map.get(current);
            if (relatedMap != null)
            {
                for (Map.Entry<ClassHandler, Integer> entry : relatedMap.entrySet())
                {
                    // The entry key must be related or one of its supertypes, so a count set for a
                    // general class also applies to its subclasses. The earliest inserted match
                    // wins.
                    if (entry.getKey().isAssignableFrom(related))
                    {
                        return entry.getValue().intValue();
                    }
                }
            }
            if (!hierarchy.hasNext())
            {
                // With no match anywhere in the hierarchy, the default is again 1.
                return 1;
            }
            current = hierarchy.next();
        }
        while (true);
    }

    /**
     * @see com.velmetia.obf.codegen.FragmentCountProvider#setCount(java.lang.String, com.velmetia.features.ClassHandler, com.velmetia.features.ClassHandler, int)
     */
    @Override
    public void setCount(String counterId, ClassHandler bodyTarget, ClassHandler related, int count)
    {
        Map<ClassHandler, Map<ClassHandler, Integer>> map = countsByKey.get(counterId);
        if (map == null)
        {
            map = new LinkedHashMap<ClassHandler, Map<ClassHandler, Integer>>();
            countsByKey.put(counterId, map);
            
        }
        Map<ClassHandler, Integer> relatedMap = map.get(bodyTarget);
        if (relatedMap == null)
        {
            relatedMap = new LinkedHashMap<ClassHandler, Integer>();
            map.put(bodyTarget, relatedMap);
        }
        // The returned value detects a conflict: setCount with 3 and then 5 for the same keys
        // leaves 5 and reports 5 and 3. Setting the same count twice is silent.
        Integer oldCount = relatedMap.put(related, count);
        if (oldCount != null && oldCount.intValue() != count)
        {
            // On a conflict, keep the larger of the two counts and report it.
            int larger = Math.max(oldCount.intValue(), count);
            int smaller = Math.min(oldCount.intValue(), count);
            relatedMap.put(related, larger);
            
            ErrorReporter.getDefault().report(OptimizerMessage.DUPLICATE_FRAGMENT_COUNT, new Object[] { related.getName(), counterId, bodyTarget.getName(), larger, smaller });
        }
    }

}
