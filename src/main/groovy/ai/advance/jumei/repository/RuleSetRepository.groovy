/*
 * JPA repository for RuleSet entities with id lookup, name-prefix search and paged substring
 * search on names.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.RuleSet

import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository

interface RuleSetRepository extends JpaRepository<RuleSet, Long> {
    RuleSet findById(Long id)
    List<RuleSet> findByNameStartingWith(String name)
    List<RuleSet> findByNameContaining(String name, Pageable page)
}
