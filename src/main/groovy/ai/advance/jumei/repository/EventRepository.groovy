/*
 * JPA repository for Event entities with derived queries filtering by event type, optionally
 * narrowed by app type, and by name.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.Event

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query

interface EventRepository extends JpaRepository<Event, Long> {
    List<Event> findByEventTypeId(Long eventTypeId)
    List<Event> findByEventTypeIdAndAppTypeId(Long eventTypeId, Long appTypeId)

    // 只返回一个 id，事件名称需唯一
    @Query("select e.id from Event e where e.name = ?1")
    Long findIdByName(String name)
}
