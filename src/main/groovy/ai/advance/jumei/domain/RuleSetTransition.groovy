/*
 * JPA entity for the rule_set_transition table, linking a source rule set to a destination rule
 * set under a root set for scores from scoreMin to scoreMax. @AutoClone gives it a generated
 * clone().
 */
package ai.advance.jumei.domain

import groovy.transform.AutoClone

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table
import javax.persistence.Temporal
import javax.persistence.TemporalType

@Entity
@Table(name = "rule_set_transition")
@AutoClone
class RuleSetTransition implements Serializable, Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id
    /**
     * The set links are plain Long columns, not entity relations, so loading a transition never
     * loads the rule sets.
     */
    @Column(name = "src_set_id")
    Long srcSetID
    @Column(name = "dst_set_id")
    Long dstSetID
    @Column(name = "root_set_id")
    Long rootSetID
    @Column(name = "score_min")
    Integer scoreMin
    @Column(name = "score_max")
    Integer scoreMax
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated
    @Column(name = "date_modified")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateModified

}
