package com.velmetia.obf.problem;

/**
 * Interface for testing a single object. 
 * 
 * @param <T> the type of the object to be checked
 */
public interface Predicate<T> {

    /**
     * Performs the check on the given object.
     * 
     * @param input the object to be checked
     * @return {@code true} if the object passes the predicate
     */
    boolean test(T input);

    /**
     * Predicate for negating the result of another predicate.
     * 
     * @param <T> the type of the object to be predicated
     */
    public static class Negation<T> implements Predicate<T> {
        
        /**
         * Using ? super T lets, for example, a Predicate<Object> be negated for any T.
         */
        private final Predicate<? super T> predicate;
        
        public Negation(Predicate<? super T> predicate) {
            this.predicate = predicate;
        }
        
        @Override
        public boolean test(T input) {
            return ! predicate.test(input);
        }
        
        public Predicate<? super T> getPredicate() {
            return predicate;
        }
        
    }

    /**
     * Conjunction of predicates (logical AND).
     * 
     * @param <T> the type of the object to be predicated
     */
    public static class Conjunction<T> implements Predicate<T> {

        private final Predicate<? super T>[] predicates;
        
        public Conjunction(Predicate<? super T> p1, Predicate<? super T> p2) {
            // Generic arrays cannot be created directly, so a raw array is used.
            this.predicates = new Predicate[] {p1, p2};
        }
        
        /**
         * The copy keeps later changes to the caller's array from affecting this predicate. With
         * no predicates, test always returns true.
         */
        public Conjunction(Predicate<? super T>... predicates) {
            this.predicates = new Predicate[predicates.length];
            System.arraycopy(predicates, 0, this.predicates, 0, predicates.length);
        }
        
        @Override
        public boolean test(T input) {
            // Stops at the first false. Later predicates are not evaluated.
            for (Predicate<? super T> predicate : predicates) {
                if (! predicate.test(input)) {
                    return false;
                }
            }
            return true;
        }
        
    }
    
    /**
     * Disjunction of predicates (logical OR).
     * 
     * @param <T> the type of the object to be predicated
     */
    public static class Disjunction<T> implements Predicate<T> {
        
        private final Predicate<? super T>[] predicates;
        
        /**
         * The array is copied as in Conjunction. With no predicates, test always returns false.
         */
        public Disjunction(Predicate<? super T>... predicates) {
            this.predicates = new Predicate[predicates.length];
            System.arraycopy(predicates, 0, this.predicates, 0, predicates.length);
        }
        
        public Disjunction(Predicate<? super T> p1, Predicate<? super T> p2) {
            this.predicates = new Predicate[] { p1, p2 };
        }

        @Override
        public boolean test(T input) {
            // Stops at the first true. Later predicates are not evaluated.
            for (Predicate<? super T> predicate : predicates) {
                if (predicate.test(input)) {
                    return true;
                }
            }
            return false;
        }
        
    }
    
}
