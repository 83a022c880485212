/*
 * Maps one row of the rule_execution_log table through JPA. Each row records how one rule in one
 * rule set was evaluated for a call log: its outcome status, its score, the fields it involved and
 * the time it took. The class holds data only, and the persistence provider reads and writes it
 * through its annotated properties.
 */
package ai.advance.jumei.domain

import ai.advance.jumei.enums.RuleResultStatus

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table
import javax.persistence.Temporal
import javax.persistence.TemporalType

@Entity
@Table(name = 'rule_execution_log')
class RuleExecutionLog implements Serializable {
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "id")
  Long id
  @Column(name = "call_log_id")
  Long callLogId
  @Column(name = "rule_id")
  Long ruleId
  @Column(name = "rule_name")
  String ruleName
  @Column(name = "rule_set_id")
  Long ruleSetId
  @Column(name = "rule_set_name")
  String ruleSetName
  /**
   * Stored as the constant's name, so renaming a RuleResultStatus constant leaves rows already
   * written under the old name unreadable.
   */
  @Column(name = "rule_status")
  @Enumerated(EnumType.STRING)
  RuleResultStatus ruleStatus
  @Column(name = "rule_score")
  Integer ruleScore
  @Deprecated
  @Column(name = "rule_field_id")
  Long ruleFieldId
  /**
   * Plural counterpart of the deprecated singular column, held in one string column.
   */
  @Column(name = "rule_field_ids")
  String ruleFieldIds
  @Deprecated
  @Column(name = "rule_field_name")
  String ruleFieldName
  @Column(name = "rule_field_names")
  String ruleFieldNames
  @Deprecated
  @Column(name = "rule_field_value")
  String ruleFieldValue
  @Column(name = "rule_field_values")
  String ruleFieldValues
  @Column(name = "cost_time")
  Long costTime
  @Column(name = "date_created")
  @Temporal(TemporalType.TIMESTAMP)
  Date dateCreated
}
