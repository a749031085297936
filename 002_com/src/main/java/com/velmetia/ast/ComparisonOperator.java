package com.velmetia.ast;

public enum ComparisonOperator
{
    AND("&&"),
    OR("||"),
    NOT("!"),
    LITERAL(""),
    LESS("<"),
    LESS_EQUALS("<="),
    MORE(">"),
    MORE_EQUALS(">="),
    EQUALS("==");

    private String symbol;

    ComparisonOperator(String symbol)
    {
        this.symbol = symbol;
    }

    public String getSymbol()
    {
        return symbol;
    }

    /**
     * Returns the operator that holds when both operands are swapped:
     * LESS and MORE as well as LESS_EQUALS and MORE_EQUALS are exchanged,
     * all other operators are returned unchanged.
     *
     * @return the mirrored ComparisonOperator
     */
    public ComparisonOperator negate()
    {
        switch (this)
        {
            case AND:
            case OR:
            // Logical operators are returned as they are.
            case NOT:
            case LITERAL:
                return this;
            case LESS:
                return MORE;
            case LESS_EQUALS:
                return MORE_EQUALS;
            // Swapping the operands of an equality leaves it true, so EQUALS maps to itself.
            case EQUALS:
                return this;
            case MORE:
                return LESS;
            case MORE_EQUALS:
                return LESS_EQUALS;
            default:
                // Reached only if a constant is added to the enum without a case here.
                throw new IllegalStateException();
        }
    }
}
