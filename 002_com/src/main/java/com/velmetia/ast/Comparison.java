/*
 * Marks an Expressible that reports a fixed ComparisonOperator for itself.
 */
package com.velmetia.ast;

public interface Comparison
    extends Expressible
{
    ComparisonOperator getComparisonOperator();

}
