/*
 * Writes operation_log rows for changes to events and feature fields, each waiting for audit
 * or recording what a change did, with the signed-in user as operator when there is one.
 */
package ai.advance.jumei.service

import ai.advance.jumei.domain.Content
import ai.advance.jumei.domain.OperationLog
import ai.advance.jumei.domain.User
import ai.advance.jumei.enums.AuditStatusType
import ai.advance.jumei.enums.ContentType
import ai.advance.jumei.enums.OperationType
import ai.advance.jumei.repository.OperationLogRepository
import ai.advance.jumei.session.CurrentUser

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Writes one operation_log row per call; the listed-content variant runs the same write once per
 * item.
 */
@Service
class OperationLogService {

    @Autowired
    OperationLogRepository operationLogRepository

    /**
     * The signed-in user may be absent, and then operator and role are stored as null. contentType
     * and operationType must not be null, since name() is called on them directly, while
     * auditStatus may be null. launchTime and dateCreated take the same instant.
     */
    OperationLog save(ContentType contentType, Long contentId, String contentName, OperationType operationType,
                      AuditStatusType auditStatus, String eventMessage) {
        User user = CurrentUser.getUser()
        Date now = new Date()
        OperationLog operationLog = new OperationLog(contentType: contentType.name(), contentId: contentId,
                contentName: contentName, type: operationType.name(), operator: user?.username, role: user?.role,
                launchTime: now, auditStatus: auditStatus?.name(), eventMessage: eventMessage, dateCreated: now)
        // The row the repository hands back is returned, so callers see any id it assigned.
        return operationLogRepository.save(operationLog)
    }

    /**
     * Each content gets its own row, in list order, with no audit status and no event message. An
     * empty list writes nothing and returns an empty list.
     */
    List<OperationLog> saveList(ContentType contentType, List<? extends Content> contents, OperationType operationType) {
        return contents.collect { Content content ->
            save(contentType, content.getId(), content.getName(), operationType, null, null)
        }
    }
}
