/*
 * Holds the outcome of running one event, including its status, score, time cost and the results
 * of each rule set run for it.
 */
package ai.advance.jumei.core

import ai.advance.jumei.enums.EventResultStatus

class EventResult {
    Long id
    String name
    EventResultStatus status

    // 这里的 score 为 事件和首个规则集关联的分数
    Integer score

    Long costTime
    List<RuleSetResult> ruleSetResults

    String toString() {
        "EventResult { id: $id, costTime: ${costTime}, name: $name, status: $status, score: $score }"
    }
}
