/*
 * Holds a rule execution's call log id, rule id and status without RuleExecutionLog's other
 * columns.
 */
package ai.advance.jumei.domain

import ai.advance.jumei.enums.RuleResultStatus

class RuleExecutionLogDTO {
  Long callLogId
  Long ruleId
  RuleResultStatus ruleStatus

  RuleExecutionLogDTO() {}

  /**
   * Takes the rule id before the call log id, the reverse of the field order.
   */
  RuleExecutionLogDTO(Long ruleId, Long callLogId, RuleResultStatus ruleStatus) {
    this.callLogId = callLogId
    this.ruleId = ruleId
    this.ruleStatus = ruleStatus
  }
}
