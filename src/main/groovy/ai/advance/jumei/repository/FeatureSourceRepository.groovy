/*
 * JPA repository for FeatureSource entities with lookups by single id, id list, or name, which may
 * match several rows.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.FeatureSource

import org.springframework.data.jpa.repository.JpaRepository

interface FeatureSourceRepository extends JpaRepository<FeatureSource, Long> {
    FeatureSource findById(Long id)
    List<FeatureSource> findByName(String name)
    List<FeatureSource> findByIdIn(List<Long> ids)
}
