/*
 * JPA repository for OperationLog records, queried by time range, audit status, role, operator and
 * content type, with two in-place update queries.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.OperationLog

import javax.transaction.Transactional

import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query

interface OperationLogRepository extends JpaRepository<OperationLog ,Long>{
    List<OperationLog> findByDateCreatedBetween(Date starTime,Date endTime)

    List<OperationLog> findByAuditStatusAndRoleIn(String auditStatus,List<String> roles)

    List<OperationLog> findByAuditStatus(String auditStatus)

    List<OperationLog> findByAuditStatusAndLaunchTimeBefore(String auditStatus,Date time)

    List<OperationLog> findByOperatorAndContentTypeIn(String operator,List<String> contentTypes)

    OperationLog findById(Long id)

    /**
     * Compare-and-set on audit status: the row changes only while its status still equals
     * oldStatus, so the count is 0 if the status already moved on or the id is absent, and 1 on
     * success.
     */
    @Transactional
    @Modifying
    @Query("update OperationLog o set o.auditStatus = ?3 where o.id=?1 and o.auditStatus = ?2")
    int updateStatusForOldStatus(Long id,String oldStatus,String newAuditStatus)

    /**
     * Returns the number of rows updated.
     */
    @Transactional
    @Modifying
    @Query("update OperationLog o set o.contentId = ?2 where o.id=?1")
    int updateContentId(Long id,Long contentId)

}
