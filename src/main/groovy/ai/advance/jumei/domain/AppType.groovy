/*
 * JPA entity for the app_type table, holding a generated id and a name; Event refers to it through
 * its app_type_id column.
 */
package ai.advance.jumei.domain

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "app_type")
class AppType implements Serializable{

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    @Column(name = "name")
    String name
}
