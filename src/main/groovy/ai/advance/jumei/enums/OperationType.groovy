/*
 * Change recorded in an operation log row.
 */
package ai.advance.jumei.enums

enum OperationType {
    ADD, CHANGE, DELETE
}
