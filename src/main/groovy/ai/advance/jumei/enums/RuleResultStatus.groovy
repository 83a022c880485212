/*
 * Outcome of one rule; decision-tree children are walked in this order.
 */
package ai.advance.jumei.enums

enum RuleResultStatus {
    HIT, NOT_HIT, UNKNOWN
}
