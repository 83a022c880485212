/*
 * Audit state of an operation log row.
 */
package ai.advance.jumei.enums

enum AuditStatusType {
    TO_AUDIT
}
