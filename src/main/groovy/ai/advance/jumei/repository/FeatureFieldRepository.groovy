/*
 * JPA repository for FeatureField entities, queried by status, id list, owning feature source, or
 * a paged name search.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.FeatureField
import ai.advance.jumei.enums.FeatureFieldStatus

import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface FeatureFieldRepository extends JpaRepository<FeatureField, Long> {

    List<FeatureField> findByStatus(FeatureFieldStatus status)

    List<FeatureField> findByIdIn(List<Long> ids)

    List<FeatureField> findByFeatureSourceId(Long featureSourceId)

    FeatureField findById(Long featureFieldId)

    /**
     * Matches names containing the given text within one source; the Pageable limits page size and
     * offset.
     */
    List<FeatureField> findByNameContainingAndFeatureSourceId(String name, Long sourceId, Pageable page)
}
