/*
 * Outcome of one rule set within an event call.
 */
package ai.advance.jumei.enums

enum RuleSetResultStatus {
    PASS, HINT, REFUSE, INACTIVE, TRANSITION, UNKNOWN
}
