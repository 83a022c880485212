/*
 * Base for nodes that combine children. fromJson reads the array stored under the subclass's
 * operator key and parses each element through Expression.parse to fill subs, which the
 * subclasses' eval then walks.
 */
package ai.advance.jumei.core.expr

import ai.advance.jumei.core.RulesEngine

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import javax.annotation.Nonnull

abstract class LogicalExpression extends Expression {

    List<Expression> subs

    abstract String getLogicalOperator()

    @Override
    abstract boolean eval(RulesEngine engine)

    @Override
    void fromJson(@Nonnull JSONObject json) {
        String logicalOperator = getLogicalOperator()
        JSONArray array = json.getJSONArray(logicalOperator)
        if (array == null) {
            throw new IllegalArgumentException("LogicalExpression format error")
        }
        // An empty array is rejected, so subs holds at least one child once parsing succeeds.
        if (array.size() < 1) {
            throw new IllegalArgumentException("LogicalExpression has not sub expression")
        }
        subs = new ArrayList<>()
        for (Object e : array) {
            if (!(e instanceof JSONObject)) {
                throw new IllegalArgumentException("LogicalExpression sub expression format error")
            }
            // Recursion lets children be logical nodes too, so {"or":[{"and":[...]},{...}]} nests
            // an AND inside an OR.
            Expression sub = Expression.parse((JSONObject) e)
            subs.add(sub)
        }
    }
}
