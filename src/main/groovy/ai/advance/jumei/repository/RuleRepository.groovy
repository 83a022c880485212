/*
 * JPA repository for Rule entities with lookups by ids, name, name prefix, field ids and paged
 * name search.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.Rule

import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface RuleRepository extends JpaRepository<Rule, Long> {
    Rule findById(Long id)
    List<Rule> findByIdIn(List<Long> ids)
    List<Rule> findByName(String name)
    List<Rule> findByNameStartingWith(String name)
    List<Rule> findByFieldIdIn(List<Long> fieldIds)
    /**
     * Lowest and highest ids respectively; each yields null when no rule exists.
     */
    Rule findFirstByOrderByIdAsc()
    Rule findTopByOrderByIdDesc()
    List<Rule> findByNameContaining(String name, Pageable page)
}
