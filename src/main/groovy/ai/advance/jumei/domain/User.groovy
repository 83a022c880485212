/*
 * JPA entity for the user table, holding login name, password, numeric status, super-user flag,
 * role and audit timestamps; unlike the rule set classes it is not cloneable.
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
@Table(name = "user")
class User implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id
    @Column(name = "username", length = 100)
    String username
    @Column(name = "password", length = 255)
    String password
    @Column(name = "status")
    Integer status
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated
    @Column(name = "date_modified")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateModified
    /**
     * The flag is an Integer column, so callers compare it as a number, not as a boolean.
     */
    @Column(name = "is_super")
    Integer isSuper
    @Column(name = "role")
    String role

}
