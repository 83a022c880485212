/*
 * Records one evaluation call as a call_log row. The event, its type, the application and the rule
 * set are kept as plain id and text columns rather than entity links, so each row stores names by
 * value next to the scores, decisions and timings.
 */
package ai.advance.jumei.domain

import ai.advance.jumei.enums.EventResultStatus
import ai.advance.jumei.enums.RuleSetResultStatus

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
@Table(name = "call_log")
class CallLog implements Serializable{

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    @Column(name = "event_id")
    Long eventId

    @Column(name = "event_name")
    String eventName

    @Column(name = "event_type_id")
    Long eventTypeId

    @Column(name = "event_type")
    String eventType

    @Column(name = 'application_id')
    Long applicationId

    @Column(name = 'application_type')
    String applicationType

    @Column(name = "event_score")
    Integer eventScore

    /**
     * The enum is stored as its constant name, so renaming an EventResultStatus constant leaves
     * existing rows unreadable as that enum.
     */
    @Column(name = "event_result")
    @Enumerated(EnumType.STRING)
    EventResultStatus eventResult

    @Column(name = "rule_set_id")
    Long ruleSetId

    @Column(name = "rule_set_name")
    String ruleSetName

    @Column(name = "rule_set_score")
    Integer ruleSetScore

    /**
     * This is stored by constant name in the same way, so existing rows depend on
     * RuleSetResultStatus keeping its constant names.
     */
    @Column(name = "rule_set_result")
    @Enumerated(EnumType.STRING)
    RuleSetResultStatus ruleSetResult

    @Column(name = "user_id")
    String userId

    @Column(name = 'transaction_id')
    String transactionId

    @Column(name = "rule_set_cost_time")
    Long ruleSetCostTime

    @Column(name = "event_cost_time")
    Long eventCostTime

    /**
     * TIMESTAMP keeps both the date and the time of day, not just the calendar date.
     */
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated

    @Override
    String toString(){
        // Only the id is printed; under Groovy, an unsaved log whose id is still null prints as
        // the text null.
        return id.toString()
    }

}
