/*
 * Root of a boolean expression tree that is built from fastjson objects and evaluated against a
 * RulesEngine. parse chooses the node type from the object's keys: an "and" or "or" key makes a
 * logical node whose children are parsed recursively, and anything else becomes a leaf.
 */
package ai.advance.jumei.core.expr

import ai.advance.jumei.core.RulesEngine

import com.alibaba.fastjson.JSONObject

import javax.annotation.Nonnull

abstract class Expression {

    static final String LOGICAL_OP_KEY = "logical_op"
    static final String AND = "and"
    static final String OR = "or"

    abstract boolean eval(RulesEngine engine)

    abstract void fromJson(@Nonnull JSONObject json)

    static Expression parse(JSONObject json) {
        // An object that holds both keys becomes an AND node, because this check runs first.
        if (json.containsKey(AND)) {
            AndExpression expr = new AndExpression()
            expr.fromJson(json)
            return expr
        }

        if (json.containsKey(OR)) {
            OrExpression expr = new OrExpression()
            expr.fromJson(json)
            return expr
        }

        SimpleExpression expr = new SimpleExpression()
        expr.fromJson(json)
        return expr
    }
}
