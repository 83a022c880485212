/*
 * Groups the twelve repositories the rules engine works with. They cover users, rule sets and
 * their transitions, rules and rule relations, feature fields and sources, logical operators,
 * events, event to rule set relations, call logs and rule execution logs.
 */
package ai.advance.jumei.core

import ai.advance.jumei.repository.CallLogRepository
import ai.advance.jumei.repository.EventRepository
import ai.advance.jumei.repository.EventRuleSetRelationRepository
import ai.advance.jumei.repository.FeatureFieldRepository
import ai.advance.jumei.repository.FeatureSourceRepository
import ai.advance.jumei.repository.LogicalOperatorRepository
import ai.advance.jumei.repository.RuleExecutionLogRepository
import ai.advance.jumei.repository.RuleRelationRepository
import ai.advance.jumei.repository.RuleRepository
import ai.advance.jumei.repository.RuleSetRepository
import ai.advance.jumei.repository.RuleSetTransitionRepository
import ai.advance.jumei.repository.UserRepository

/**
 * These are plain properties with no checks, so any field left unset stays null.
 * RulesEngineBuilder.prepareContext fills all twelve.
 */
class RulesEngineContext {
    UserRepository userRepository
    RuleSetRepository ruleSetRepository
    RuleSetTransitionRepository ruleSetTransitionRepository
    RuleRepository ruleRepository
    RuleRelationRepository ruleRelationRepository
    FeatureFieldRepository featureFieldRepository
    FeatureSourceRepository featureSourceRepository
    LogicalOperatorRepository logicalOperatorRepository
    EventRepository eventRepository
    EventRuleSetRelationRepository eventRuleSetRelationRepository
    CallLogRepository callLogRepository
    RuleExecutionLogRepository ruleExecutionLogRepository
}
