/*
 * CRUD repository for RuleRelation rows grouped under a rule set.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.RuleRelation

import javax.transaction.Transactional

import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository

interface RuleRelationRepository extends CrudRepository<RuleRelation, Long> {

    List<RuleRelation> findByRuleSetId(Long ruleSetId)

    /**
     * Bulk JPQL delete removes all relations of the rule set in one statement without loading the
     * entities.
     */
    @Modifying
    @Transactional
    @Query("delete from RuleRelation rr where rr.ruleSetId = ?1")
    void deleteByRuleSetId(Long ruleSetId)
}
