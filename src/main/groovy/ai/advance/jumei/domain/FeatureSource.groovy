/*
 * JPA entity for the feature_source table, describing a source by its url, HTTP method, params,
 * source text, chargeable flag and description, plus created and modified timestamps. It declares
 * no relations; FeatureField rows refer to a source only through their numeric featureSourceId.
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
@Table(name = 'feature_source')
/**
 * feature source
 */
class FeatureSource implements Serializable, Content {
    // id, primary key
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    Long id

    // feature source name
    @Column(name = 'name', length = 128)
    String name

    // url
    @Column(name = 'url', length = 256)
    String url

    // HTTP method
    @Column(name = 'method', length = 8)
    String method

    // parameters
    @Column(name = 'params', length = 128)
    String params

    // source
    @Column(name = 'source', length = 128)
    String source

    // charged or not?
    @Column(name = 'chargeable')
    Boolean chargeable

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
