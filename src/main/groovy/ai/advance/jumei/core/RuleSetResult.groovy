/*
 * Holds the outcome of one rule set run for an event, plus the scores of rule sets linked to it.
 */
package ai.advance.jumei.core

import ai.advance.jumei.enums.RuleSetResultStatus

 class RuleSetResult {
    Long id
    String name
    RuleSetResultStatus status

    // 这里的 score 为 事件和规则集关联的分数
    Integer score

    Long costTime
    List<RuleResult> ruleResults

    /**
     * 规则集如果存在关联关系，关联规则集的执行结果的分数也会累加
     */
    List<Integer> linkedRuleSetScores

    Integer getTotalScore() {
        // A null score counts as 0, and a null list adds 0. An empty list also adds 0, because
        // sum() on it gives null. For example, score 5 with linked scores [3, 2] gives 10.
        return (score ?: 0) + (linkedRuleSetScores == null ? 0 : (linkedRuleSetScores.sum() as Integer) ?: 0)
    }

    String toString() {
        "RuleSetResult { id: $id, costTime: ${costTime}, name: $name, status: $status, score: $score }"
    }
}
