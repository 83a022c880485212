/*
 * Evaluates children in order and stops at the first false child; it returns true only when every
 * child is true.
 */
package ai.advance.jumei.core.expr

import ai.advance.jumei.core.RulesEngine

class AndExpression extends LogicalExpression {

    @Override
    String getLogicalOperator() {
        return Expression.AND
    }

    @Override
    boolean eval(RulesEngine engine) {
        for (Expression sub : subs) {
            if (!sub.eval(engine)) {
                return false
            }
        }
        return true
    }
}
