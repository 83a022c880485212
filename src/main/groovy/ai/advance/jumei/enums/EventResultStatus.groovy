/*
 * Outcome of a whole event call.
 */
package ai.advance.jumei.enums

enum EventResultStatus {
    PASS, HINT, REFUSE, ERROR, NONE, SKIPPED, UNKNOWN
}
