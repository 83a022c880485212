/*
 * JPA entity for one row of operation_log, recording an action on some content. It stores the
 * content's type, id and name, along with the action type, operator and role, launch time, audit
 * status and event message. Unlike the other entities here, it does not implement Serializable.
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

/**
 * The auditStatus property maps to the status column, so JPQL refers to auditStatus while native
 * SQL uses status. The type, eventMessage and role fields set no length.
 */
@Entity
@Table(name = 'operation_log')
/**
 * OperationLog：用于记录操作日志
 */
class OperationLog {

    // id, primary key
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    /**
     * content type
     */
    @Column(name = 'content_type', length = 80)
    String contentType

    /**
     * content id
     */
    @Column(name = 'content_id')
    Long contentId

    /**
     * content name
     */
    @Column(name = 'content_name', length = 256)
    String contentName

    /**
     * type
     */
    @Column(name = 'type')
    String type

    /**
     * operator
     */
    @Column(name = 'operator', length = 100)
    String operator

    /**
     * launch time
     */
    @Column(name = 'launch_time')
    @Temporal(TemporalType.TIMESTAMP)
    Date launchTime

    /**
     * audit status, stored in the status column
     */
    @Column(name = "status", length = 45)
    String auditStatus

    /**
     * event message
     */
    @Column(name = "event_message")
    String eventMessage

    /**
     * date created
     */
    @Column(name = 'date_created')
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated

    // role
    @Column(name = 'role')
    String role
}
