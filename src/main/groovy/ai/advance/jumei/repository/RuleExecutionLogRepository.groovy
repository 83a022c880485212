/*
 * CRUD repository for RuleExecutionLog rows, read by id, by call log, or in bulk for many call
 * logs.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.RuleExecutionLog
import ai.advance.jumei.domain.RuleExecutionLogDTO

import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository

public interface RuleExecutionLogRepository extends CrudRepository<RuleExecutionLog, Long> {
    RuleExecutionLog findById(Long id)

    List<RuleExecutionLog> findByCallLogId(Long callLogId)

    /**
     * Constructor expression projects only rule id, call log id and status into
     * RuleExecutionLogDTO for every call log in the list.
     */
    @Query("SELECT NEW ai.advance.jumei.domain.RuleExecutionLogDTO(r.ruleId, r.callLogId, r.ruleStatus) FROM RuleExecutionLog r WHERE r.callLogId IN ?1")
    List<RuleExecutionLogDTO> findByCallLogIds(List<Long> callLogIds)
}
