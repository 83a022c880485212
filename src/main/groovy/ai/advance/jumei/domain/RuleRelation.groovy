/*
 * Maps one row of rule_relation, which links a rule in a rule set to the child rule that follows
 * each of its outcomes: hit, not hit or unknown. @AutoClone generates clone(), which copies every
 * property into a new instance, id included.
 */
package ai.advance.jumei.domain

import groovy.transform.AutoClone

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = 'rule_relation')
@AutoClone
class RuleRelation implements Serializable, Cloneable {
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO)
  @Column(name = "id")
  Long id

  @Column(name = "rule_set_id")
  Long ruleSetId

  @Column(name = "rule_id")
  Long ruleId

  //hit rule child
  @Column(name = "hit_child_rule_id")
  Long hitChildRuleId

  //not hit rule child
  @Column(name = "not_hit_child_rule_id")
  Long notHitChildRuleId

  //unknown rule child
  @Column(name = "unknown_child_rule_id")
  Long unknownChildRuleId

  //the level of rules structure
  @Column(name = "level")
  Integer level
}
