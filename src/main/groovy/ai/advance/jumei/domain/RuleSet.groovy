/*
 * JPA entity for the rule_set table, holding a rule set's name and type, three score bands
 * (refuse, pass, hint) each given as a min and max, a daily time window, a calendar date range and
 * audit timestamps. @AutoClone generates clone() so a copy can be edited without touching the
 * loaded entity. getTimeStopString turns the stop time into display text.
 */
package ai.advance.jumei.domain

import ai.advance.jumei.enums.RuleSetType
import ai.advance.jumei.util.DateUtils
import groovy.transform.AutoClone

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
import javax.persistence.Transient

@Entity
@Table(name = "rule_set")
@AutoClone
class RuleSet implements Serializable, Content, Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id
    @Column(name = "name", length = 100)
    String name
    /**
     * Stored as the enum constant's name, so renaming a RuleSetType constant breaks reading
     * existing rows.
     */
    @Column(name = "type")
    @Enumerated(EnumType.STRING)
    RuleSetType type
    @Column(name = "refuse_score_min")
    Integer refuseScoreMin
    @Column(name = "refuse_score_max")
    Integer refuseScoreMax
    @Column(name = "pass_score_min")
    Integer passScoreMin
    @Column(name = "pass_score_max")
    Integer passScoreMax
    @Column(name = "hint_score_min")
    Integer hintScoreMin
    @Column(name = "hint_score_max")
    Integer hintScoreMax
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated
    @Column(name = "date_modified")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateModified
    /**
     * TIME keeps only the time of day, and DATE below keeps only the calendar day.
     */
    @Column(name = "time_start")
    @Temporal(TemporalType.TIME)
    Date timeStart
    @Column(name = "time_stop")
    @Temporal(TemporalType.TIME)
    Date timeStop
    @Column(name = "date_begin")
    @Temporal(TemporalType.DATE)
    Date dateBegin
    @Column(name = "date_end")
    @Temporal(TemporalType.DATE)
    Date dateEnd

    /**
     * Not mapped to any column, so it is never saved and is null after loading until code sets it.
     */
    @Transient
    Integer maxScore

    // A stop time of midnight means the end of the day
    String getTimeStopString() {
        // The null check runs first, so the midnight test only sees a real value; for example, a
        // stop of 00:00:00 gives "24:00", so 09:00 to 00:00 reads as running to the end of the
        // day.
        if (timeStop != null && DateUtils.isTime000000(timeStop)) {
            return "24:00"
        } else {
            return DateUtils.formatHHmm(timeStop)
        }
    }

}
