package ai.advance.jumei.domain

import ai.advance.jumei.enums.FeatureFieldStatus
import ai.advance.jumei.enums.FeatureFieldType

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

/**
 * Feature field
 */
@Entity
@Table(name = 'feature_field')
class FeatureField implements Serializable, Content {
    // id, primary key
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = 'id')
    Long id

    // feature source id, foreign key
    @Column(name = 'feature_source_id')
    Long featureSourceId

    // feature source name, not persisted
    @Transient
    String featureSourceName

    // feature name
    @Column(name = 'name')
    String name

    // type
    @Column(name = 'type', length = 20)
    @Enumerated(EnumType.STRING)
    FeatureFieldType type

    // status
    @Column(name = 'status', length = 20)
    @Enumerated(EnumType.STRING)
    FeatureFieldStatus status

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
