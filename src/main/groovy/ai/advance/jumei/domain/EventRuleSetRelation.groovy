/*
 * Links an event to a rule set through plain id columns rather than entity associations. Each row
 * is one pairing, and loading a row fetches neither the event nor the rule set.
 */
package ai.advance.jumei.domain

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table
import javax.persistence.Temporal
import javax.persistence.TemporalType

@Entity
@Table(name = "event_rule_set_relation")
class EventRuleSetRelation implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    @Column(name = "event_id")
    Long eventId

    @Column(name = "rule_set_id")
    Long ruleSetId

    /**
     * This stores the date and time the pairing was created.
     */
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated

}
