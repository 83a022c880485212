/*
 * CRUD repository for EventType entities, with lookup by exact name.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.EventType

import org.springframework.data.repository.CrudRepository

interface EventTypeRepository extends CrudRepository<EventType, Long> {
    EventType findByName(String name)
}
