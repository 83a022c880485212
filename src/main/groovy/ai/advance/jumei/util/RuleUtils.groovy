/*
 * Checks Groovy script text by compiling it, and walks nested OR/AND expression JSON trees into
 * flat lists of leaf expressions or a column-aligned text listing. The tree walks are depth-first,
 * so leaves come out in document order. The render path writes into each leaf it lists the logical
 * operator joining that leaf to the one before it. The public walkers swallow any exception and
 * return whatever leaves were collected up to that point.
 */
package ai.advance.jumei.util

import ai.advance.jumei.core.expr.Expression
import ai.advance.jumei.core.expr.SimpleExpression

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import org.codehaus.groovy.control.MultipleCompilationErrorsException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RuleUtils {
    private static final transient Logger log = LoggerFactory.getLogger(RuleUtils.class)

    /**
     * Check Groovy Script
     * @param script
     * @return tuple2: tuple2.v1: true-check ok, false-check failed; tuple2.v2: if false-check failed, error info
     */
    static Tuple2<Boolean, String> checkGroovyScript(String script) {
        boolean status = true
        String msg = null
        // Parsing only compiles the script and never runs it; only compilation errors are caught,
        // so any other exception reaches the caller.
        GroovyShell shell = new GroovyShell()
        try {
            shell.parse(script)
        } catch (MultipleCompilationErrorsException e) {
            // Keeps the message text after its first occurrence of "groovy" and prefixes it with
            // "Line".
            msg = "Line" + e.getMessage().split("groovy")[1]
            status = false
        }
        return new Tuple2<>(status, msg)
    }

    static List<JSONObject> flattenExprJson(JSONObject exprJson) {
        List<JSONObject> exprList = []
        try {
            flattenExprJson0(exprJson, exprList)
        } catch (Exception ignored) {}
        return exprList
    }

    // one AST element, one feature
    static List<JSONObject> flattenExprJsonUniqueByField(JSONObject exprJson) {
        List<JSONObject> exprList = flattenExprJson(exprJson)
        // unique works on the list in place and keeps the first leaf seen for each field_id, in
        // traversal order.
        exprList.unique { JSONObject it -> it.get(SimpleExpression.KeysEnum.field_id.name()) }
        return exprList
    }

    private static void flattenExprJson0(JSONObject json, List<JSONObject> exprList) {
        if (json == null)
            return
        if (json.containsKey(Expression.OR) || json.containsKey(Expression.AND)) {
            // For an OR or AND node, the first map value is taken as the array of children.
            JSONArray exprJsonArray = json.values().first() as JSONArray
            for (def e : exprJsonArray) {
                flattenExprJson0(e as JSONObject, exprList)
            }
        } else {
            exprList.add(json)
        }
    }

    /**
     * Render the Json expression to exprList.
     *
     * @param exprJson expression json
     * @return List<JSONObject>
     */
    static List<JSONObject> renderExprJsonToExprList(JSONObject exprJson) {
        List<JSONObject> exprList = []
        try {
            renderExprJsonToExprList0(exprJson, exprList, null)
        } catch (Exception ignored) {
        }
        return exprList
    }

    /**
     * Render the Json expression to String.
     *
     * @param exprJson expression json
     * @return String
     */
    static String renderExprJsonToString(JSONObject exprJson) {
        List<JSONObject> exprList = renderExprJsonToExprList(exprJson)

        // Initial capacity is a rough guess of 64 characters per leaf; the builder grows if
        // needed.
        StringBuilder strBuf = new StringBuilder(exprList.size() * 2 * 32)

        final int PADDING_LEN = 8
        final String PADDING = ' ' * PADDING_LEN
        for (int i = 0; i < exprList.size(); i++) {
            JSONObject expr = exprList.get(i)
            String logicalOp = expr.getString(Expression.LOGICAL_OP_KEY)
            if (logicalOp)
                // Pads the operator to 8 columns, so a three-letter operator gets 5 spaces; a leaf
                // with no operator gets 8 spaces instead.
                strBuf.append(logicalOp).append(' ' * (PADDING_LEN - logicalOp.size()))
            else
                strBuf.append(PADDING)

            // Each line holds the source, field and operator as "id. name" pairs, then the
            // threshold, separated by 8 spaces.
            strBuf.append(expr.getLong(SimpleExpression.KeysEnum.feature_source_id.name()).longValue())
                    .append(". ")
                    .append(expr.getString(SimpleExpression.KeysEnum.feature_source_name.name()))
                    .append(PADDING)
                    .append(expr.getLong(SimpleExpression.KeysEnum.field_id.name()).longValue())
                    .append(". ")
                    .append(expr.getString(SimpleExpression.KeysEnum.field_name.name()))
                    .append(PADDING)
                    .append(expr.getLong(SimpleExpression.KeysEnum.operator_id.name()).longValue())
                    .append(". ")
                    .append(expr.getString(SimpleExpression.KeysEnum.operator_name.name()))
                    .append(PADDING)
                    .append(expr.getString(SimpleExpression.KeysEnum.threshold_value.name()))

            // The separator goes only between lines, so there is no trailing line end.
            if (i < exprList.size() - 1)
                strBuf.append(Constant.LINE_END)
        }
        return strBuf.toString()
    }

    private static void renderExprJsonToExprList0(JSONObject json, List<JSONObject> exprList, String lastLogicalOp) {
        if (json == null)
            return
        if (json.containsKey(Expression.OR)) {
            renderExprJsonArrayToExprList(json.getJSONArray(Expression.OR), exprList, Expression.OR, lastLogicalOp)
        } else if (json.containsKey(Expression.AND)) {
            renderExprJsonArrayToExprList(json.getJSONArray(Expression.AND), exprList, Expression.AND, lastLogicalOp)
        } else { // expression
            // The first leaf of the whole tree has no preceding operator, so nothing is written
            // and it renders with padding only.
            if (lastLogicalOp)
                json.put(Expression.LOGICAL_OP_KEY, lastLogicalOp)
            exprList.add(json)
        }
    }

    private static void renderExprJsonArrayToExprList(JSONArray jsonArray, List<JSONObject> exprList, String logicalOp, String lastLogicalOp) {
        for (int i = 0; i < jsonArray.size(); i++) {
            // The first child inherits the operator from its parent's context, and later children
            // get this node's operator. For {OR:[a,{AND:[b,c]}]}, a gets none, b gets OR and c
            // gets AND.
            renderExprJsonToExprList0(jsonArray.getJSONObject(i), exprList, (i == 0) ? lastLogicalOp : logicalOp)
        }
    }

}
