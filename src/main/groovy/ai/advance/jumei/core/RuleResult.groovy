/*
 * Carries the outcome of one rule within a rule set: its decision status, score, the triggering
 * field or fields, and the time the rule took.
 */
package ai.advance.jumei.core

import ai.advance.jumei.enums.RuleResultStatus

class RuleResult {

    Long id

    Long ruleSetId

    String name

    String ruleSetName

    RuleResultStatus  status     // 最终决策
    Integer           score

    Long fieldId          // 触发字段Id
    String fieldName        // 触发字段名称
    String fieldValue       // 触发字段值

    String fieldIds        // 触发字段Id
    String fieldNames        // 触发字段名称
    String fieldValues       // 触发字段值

    Long costTime            // 该规则花费时间

    @Override
    String toString() {
        // Prints the plural fieldIds, fieldNames and fieldValues under singular labels, and leaves
        // out the single-field values and the rule set id and name.
        return "RuleResult { id: ${id}, costTime: ${costTime}, name: ${name}, status: ${status}, score: ${score}," +
                " fieldId: ${fieldIds}, fieldName: ${fieldNames}, fieldValue: ${fieldValues} }"
    }

}
