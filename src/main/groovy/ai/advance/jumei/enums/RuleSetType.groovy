/*
 * How a rule set runs its rules: as a decision tree or as a priority list.
 */
package ai.advance.jumei.enums

enum RuleSetType {
    TREE, PRIORITY
}
