/*
 * JPA entity for the logical_operator table, pairing an operator name of up to 64 characters with
 * a script of up to 512 characters.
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
 * No lifecycle callbacks are declared, so dateCreated and dateModified hold whatever values are
 * set on the object before it is saved.
 */
@Entity
@Table(name = 'logical_operator')
class LogicalOperator implements Serializable {
    // id, primary key
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    // logical operator name
    @Column(name = 'name', length = 64)
    String name

    // script
    @Column(name = 'script', length = 512)
    String script

    // description
    @Column(name = 'description', length = 256)
    String description

    // date created
    @Column(name = 'date_created')
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated

    // date modified
    @Column(name = 'date_modified')
    @Temporal(TemporalType.TIMESTAMP)
    Date dateModified

}
