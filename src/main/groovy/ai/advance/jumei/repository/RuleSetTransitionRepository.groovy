/*
 * CRUD repository for transitions between rule sets, queried by source or destination set id.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.RuleSetTransition

import javax.transaction.Transactional

import org.springframework.data.repository.CrudRepository

interface RuleSetTransitionRepository extends CrudRepository<RuleSetTransition, Long> {
    List<RuleSetTransition> findBySrcSetID(Long srcSetId)
    List<RuleSetTransition> findByDstSetID(Long dstSetId)

    /**
     * Derived delete of all transitions leaving a source set; returns the count removed.
     */
    @Transactional
    Long deleteBySrcSetID(Long srcSetId)
}
