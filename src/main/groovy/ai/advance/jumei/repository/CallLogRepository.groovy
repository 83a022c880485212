/*
 * Spring Data CRUD repository for CallLog records, adding lookup by id and by creation-time
 * windows.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.CallLog

import org.springframework.data.repository.CrudRepository

public interface CallLogRepository extends CrudRepository<CallLog, Long> {
    CallLog findById(Long id)

    List<CallLog> findByDateCreatedBetween(Date start, Date end)

    List<CallLog> findByDateCreatedGreaterThanEqual(Date start)
}
