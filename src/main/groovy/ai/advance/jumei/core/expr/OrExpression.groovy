/*
 * Evaluates children in order and returns true at the first true child, skipping the rest; it
 * returns false only if every child is false.
 */
package ai.advance.jumei.core.expr

import ai.advance.jumei.core.RulesEngine

class OrExpression extends LogicalExpression {

    @Override
    String getLogicalOperator() {
        return Expression.OR
    }

    @Override
    boolean eval(RulesEngine engine) {
        for (Expression sub : subs) {
            if (sub.eval(engine)) {
                return true
            }
        }
        return false
    }
}
