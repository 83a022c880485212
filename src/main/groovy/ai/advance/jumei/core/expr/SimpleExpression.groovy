/*
 * Leaf of an expression tree: one feature field compared with a threshold through a logical
 * operator. fromJson reads the ids and the threshold under the KeysEnum key names; the source,
 * field and operator names are only carried in the JSON for display. eval hands the comparison to
 * the engine, which fetches the field value.
 */
package ai.advance.jumei.core.expr

import ai.advance.jumei.core.RulesEngine

import com.alibaba.fastjson.JSONObject

import javax.annotation.Nonnull

class SimpleExpression extends Expression {

    enum KeysEnum {
        feature_source_id, feature_source_name, field_id, field_name, operator_id, operator_name, threshold_value
    }

    Long fieldId
    Long operatorId
    String thresholdValue

    @Override
    boolean eval(RulesEngine engine) {
        return engine.evalSimpleExpression(this)
    }

    @Override
    void fromJson(@Nonnull JSONObject json) {
        fieldId = json.getLong(KeysEnum.field_id.name())
        operatorId = json.getLong(KeysEnum.operator_id.name())
        thresholdValue = json.getString(KeysEnum.threshold_value.name())
        if (fieldId == null || operatorId == null) {
            throw new IllegalArgumentException("SimpleExpression format error")
        }
    }
}
