/*
 * Builds a RulesEngine by fetching each repository bean from a Spring ApplicationContext and
 * storing it in a new RulesEngineContext. build() calls prepareContext() and passes the filled
 * context to the RulesEngine constructor. prepareContext() can also be called on its own to get
 * the context without an engine. Each call creates a new context object, while the repositories
 * themselves come from the Spring container.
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

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j
import org.springframework.context.ApplicationContext

@Slf4j
@CompileStatic
class RulesEngineBuilder {
    /**
     * This is the source of every repository bean, so it must be non-null before build or
     * prepareContext runs.
     */
    ApplicationContext applicationContext

    /**
     * constructor
     * @param applicationContext
     */
    public RulesEngineBuilder(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext
    }

    /**
     * build rules engine
     * @return
     */
    RulesEngine build() {
        // Each build call makes a new context and a new engine, so no context is shared between
        // engines built here.
        RulesEngineContext rulesEngineContext = prepareContext()
        return new RulesEngine(rulesEngineContext)
    }

    /**
     * prepare rules engine context
     * @return RulesEngineContext
     */
    RulesEngineContext prepareContext() {
        RulesEngineContext context = new RulesEngineContext()

        // getBean(Class) throws when no bean, or more than one bean, of the type is registered. A
        // missing repository therefore stops the build here instead of leaving a null field in the
        // context.
        context.userRepository = applicationContext.getBean(UserRepository)
        context.ruleSetRepository = applicationContext.getBean(RuleSetRepository)
        context.ruleSetTransitionRepository = applicationContext.getBean(RuleSetTransitionRepository)
        context.ruleRepository = applicationContext.getBean(RuleRepository)
        context.ruleRelationRepository = applicationContext.getBean(RuleRelationRepository)
        context.featureFieldRepository = applicationContext.getBean(FeatureFieldRepository)
        context.featureSourceRepository = applicationContext.getBean(FeatureSourceRepository)
        context.logicalOperatorRepository = applicationContext.getBean(LogicalOperatorRepository)
        context.eventRuleSetRelationRepository = applicationContext.getBean(EventRuleSetRelationRepository)
        context.callLogRepository = applicationContext.getBean(CallLogRepository)
        context.ruleExecutionLogRepository = applicationContext.getBean(RuleExecutionLogRepository)
        context.eventRepository = applicationContext.getBean(EventRepository)
        // All twelve repository fields of the context are assigned above before it is returned.
        return context
    }
}
