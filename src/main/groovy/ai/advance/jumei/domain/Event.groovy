/*
 * Persists a business event in business_event, joined many-to-one to an event type and an app
 * type. It stores creation and modification timestamps, a score operator, and three score ranges
 * for refuse, pass and hint outcomes.
 */
package ai.advance.jumei.domain

import ai.advance.jumei.enums.EventScoreOperator

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table
import javax.persistence.Temporal
import javax.persistence.TemporalType

@Entity
@Table(name = "business_event")
class Event implements Serializable, Content {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    @Column(name = "name")
    String name

    /**
     * JPA loads ManyToOne links eagerly by default, so reading an Event also reads its EventType
     * through the event_type_id foreign key.
     */
    @ManyToOne
    @JoinColumn(name = "event_type_id")
    EventType eventType

    /**
     * This is eager by default as well; app_type_id holds the AppType key.
     */
    @ManyToOne
    @JoinColumn(name = "app_type_id")
    AppType appType

    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated

    @Column(name = "date_modified")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateModified

    //事件评分规则
    @Column(name = 'score_operator')
    @Enumerated(EnumType.STRING)
    EventScoreOperator scoreOperator

    //该事件拒绝区间的最小值
    //该事件拒绝区间的最大值
    @Column(name = 'refuse_score_min')
    Integer refuseScoreMin

    /**
     * Each bound is a nullable Integer, so a column left empty maps to null rather than zero.
     */
    @Column(name = 'refuse_score_max')
    Integer refuseScoreMax

    //该事件通过区间的最小值
    //该事件通过区间的最大值
    @Column(name = 'pass_score_min')
    Integer passScoreMin

    /**
     * The upper bound of the pass range sits in its own column, separate from the minimum.
     */
    @Column(name = 'pass_score_max')
    Integer passScoreMax

    //该事件观察提示区间的最小值
    //该事件观察提示区间的最大值
    @Column(name = 'hint_score_min')
    Integer hintScoreMin

    /**
     * The upper bound of the hint range is likewise a separate nullable column.
     */
    @Column(name = 'hint_score_max')
    Integer hintScoreMax

}
