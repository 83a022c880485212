/*
 * CRUD repository for links between events and rule sets, queried from either side and deleted per
 * event.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.EventRuleSetRelation

import javax.transaction.Transactional

import org.springframework.data.repository.CrudRepository

interface EventRuleSetRelationRepository extends CrudRepository<EventRuleSetRelation, Long> {

    List<EventRuleSetRelation> findByEventId(Long eventId)

    List<EventRuleSetRelation> findByRuleSetId(Long ruleSetId)

    /**
     * Derived delete; returns how many relation rows were removed for the event.
     */
    @Transactional
    Long deleteByEventId(Long eventId)
}
