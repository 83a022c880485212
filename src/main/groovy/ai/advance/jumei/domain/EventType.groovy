/*
 * JPA entity mapping the event_type table to a generated Long id and a name column with no length
 * limit.
 */
package ai.advance.jumei.domain

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

/**
 * The id stays null until persisted, when the provider assigns it under the AUTO strategy.
 */
@Entity
@Table(name = 'event_type')
class EventType implements Serializable {
    // id, primary key
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    // event type name
    @Column(name = 'name')
    String name
}
