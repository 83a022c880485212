/*
 * The rules the engine's jobs rest on, without Spring: expressions from rule JSON, operator
 * templates and scripts, field-type conversion, rule outcomes and the scoring of rule sets and
 * events.
 */
package ai.advance.jumei.core

import ai.advance.jumei.core.expr.AndExpression
import ai.advance.jumei.core.expr.Expression
import ai.advance.jumei.core.expr.OrExpression
import ai.advance.jumei.core.expr.SimpleExpression
import ai.advance.jumei.domain.Event
import ai.advance.jumei.domain.FeatureField
import ai.advance.jumei.domain.FeatureSource
import ai.advance.jumei.domain.LogicalOperator
import ai.advance.jumei.domain.Rule
import ai.advance.jumei.domain.RuleSet
import ai.advance.jumei.domain.RuleSetTransition
import ai.advance.jumei.enums.EventResultStatus
import ai.advance.jumei.enums.EventScoreOperator
import ai.advance.jumei.enums.FeatureFieldType
import ai.advance.jumei.enums.RuleResultStatus
import ai.advance.jumei.exception.EvalErrorException
import ai.advance.jumei.exception.ParseErrorException
import ai.advance.jumei.exception.RulesEngineFailException
import ai.advance.jumei.exception.UnknownFieldValueException
import ai.advance.jumei.repository.FeatureFieldRepository
import ai.advance.jumei.repository.FeatureSourceRepository
import ai.advance.jumei.repository.LogicalOperatorRepository
import ai.advance.jumei.repository.RuleSetTransitionRepository
import com.alibaba.fastjson.JSON
import org.junit.Test

import static ai.advance.jumei.enums.EventResultStatus.SKIPPED
import static ai.advance.jumei.enums.RuleResultStatus.HIT
import static ai.advance.jumei.enums.RuleResultStatus.NOT_HIT
import static ai.advance.jumei.enums.RuleSetResultStatus.HINT
import static ai.advance.jumei.enums.RuleSetResultStatus.INACTIVE
import static ai.advance.jumei.enums.RuleSetResultStatus.PASS
import static ai.advance.jumei.enums.RuleSetResultStatus.REFUSE
import static ai.advance.jumei.enums.RuleSetResultStatus.TRANSITION
import static ai.advance.jumei.enums.RuleSetResultStatus.UNKNOWN
import static groovy.test.GroovyAssert.shouldFail

class EngineTest {

    // answers each simple expression by its field id; an exception given as the answer is thrown
    private static RulesEngine engineAnswering(Map answers) {
        // The context is null, so only this override runs and no repository is touched. Answers
        // are looked up by int, because the map literals' keys are Integers while fieldId is a
        // Long.
        new RulesEngine(null) {
            @Override
            boolean evalSimpleExpression(SimpleExpression expr) {
                def answer = answers[expr.fieldId.intValue()]
                if (answer instanceof Exception) {
                    // Throwing the given exception lets a test act out a failing field lookup.
                    throw answer
                }
                return answer
            }
        }
    }

    @Test
    void expressionsParseFromRuleJsonAndEvaluateAndOr() {
        // This is an or of one leaf and an and of two leaves.
        Expression expr = Expression.parse(JSON.parseObject('{"or":[{"field_id":1,"operator_id":2,"threshold_value":"18"},' +
                '{"and":[{"field_id":2,"operator_id":1},{"field_id":3,"operator_id":1}]}]}'))
        assert expr instanceof OrExpression && expr.subs[1] instanceof AndExpression
        // The ids come back as Long and the threshold as a String.
        assert expr.subs[0].properties.subMap('fieldId', 'operatorId', 'thresholdValue') == [fieldId: 1L, operatorId: 2L, thresholdValue: '18']
        // false OR (true AND true) gives true.
        assert expr.eval(engineAnswering([1: false, 2: true, 3: true]))
        // false OR (true AND false) gives false.
        assert !expr.eval(engineAnswering([1: false, 2: true, 3: false]))
        // Field 2's answer would throw, so this passing shows the or stops after its first true
        // child.
        assert expr.eval(engineAnswering([1: true, 2: new IllegalStateException('evaluated after a true child')]))
    }

    @Test
    void malformedExpressionsAreRefused() {
        // These lack field_id, lack operator_id, have an empty and, and have an or whose child is
        // not an object.
        ['{"operator_id":1}', '{"field_id":1}', '{"and":[]}', '{"or":[1]}'].each { text ->
            shouldFail(IllegalArgumentException) { Expression.parse(JSON.parseObject(text)) }
        }
    }

    @Test
    void operatorTemplatesRenderScriptsThatHitOrNot() {
        String script = RulesEngine.generateConditionScript(new LogicalOperator(script: '${FieldName} > ${ThresholdValue}'), 'age', '18')
        assert script == 'age > 18'
        // 30 > 18 hits and 16 does not. A null value gives NOT_HIT rather than an error.
        assert [30, 16, null].collect { RulesEngine.evalGroovyScript(script, 'age', it) } == [HIT, NOT_HIT, NOT_HIT]
        // A script that does not compile gives ParseErrorException.
        shouldFail(ParseErrorException) { RulesEngine.evalGroovyScript('age >', 'age', 30) }
        // An Integer has no size(), so the script fails at run time and gives EvalErrorException.
        shouldFail(EvalErrorException) { RulesEngine.evalGroovyScript('age.size() > 1', 'age', 30) }
    }

    @Test
    void aScriptRunOnManyThreadsSeesEachCallsOwnValue() {
        List<Boolean> right = Collections.synchronizedList([])
        (1..4).collect { Thread.start { 2000.times { right << (RulesEngine.evalGroovyScript('n > 0', 'n', it % 2 ? 1 : -1) == (it % 2 ? HIT : NOT_HIT)) } } }*.join()
        // 8000 = 4 threads × 2000 runs, and every comparison must have held.
        assert right.size() == 8000 && right.every()
    }

    @Test
    void aListFieldKeepsItsItems() {
        // Maps coerced to the repository interfaces answer the one lookup each needs. The field
        // has type LIST.
        RulesEngine engine = new RulesEngine(new RulesEngineContext(
                featureFieldRepository: [findById: { new FeatureField(name: 'tags', type: FeatureFieldType.LIST, featureSourceId: 1) }] as FeatureFieldRepository,
                featureSourceRepository: [findById: { new FeatureSource(name: 'profile') }] as FeatureSourceRepository,
                logicalOperatorRepository: [findById: { new LogicalOperator(script: '${FieldName}.contains("${ThresholdValue}")') }] as LogicalOperatorRepository))
        // The cache is filled under the source name, so no fetch is needed.
        engine.cachedFields.profile = [tags: ['vip', 'new']]
        // The value reaches the script as a list, so contains("vip") is true.
        assert engine.evalSimpleExpression(new SimpleExpression(fieldId: 1, operatorId: 1, thresholdValue: 'vip'))
    }

    @Test
    void fieldValuesConvertToTheFieldTypesClass() {
        assert [RulesEngine.toObject(Integer, '42'), RulesEngine.toObject(Double, '3.5'), RulesEngine.toObject(String, 7)] == [42, 3.5d, '7']
        // 'TRUE' gives true and 'yes' gives false.
        assert [RulesEngine.toObject(Boolean, 'TRUE'), RulesEngine.toObject(Boolean, 'yes')] == [true, false]
        // null, '' and [] come back as the very objects passed in, not converted.
        assert [null, '', []].every { RulesEngine.toObject(Integer, it).is(it) }
        // '4.2' is not an integer, so the conversion throws.
        shouldFail(NumberFormatException) { RulesEngine.toObject(Integer, '4.2') }
    }

    @Test
    void rulesScoreByOutcomeAndFailuresStopTheRun() {
        Rule rule = new Rule(id: 1, name: 'minor', hitScore: 100, notHitScore: 0, unknownScore: 10, exprJsonText: '{"field_id":1,"operator_id":1}')
        assert engineAnswering([1: true]).fireRule(rule) as List == [HIT, 100]
        assert engineAnswering([1: false]).fireRule(rule) as List == [NOT_HIT, 0]
        // An unknown field value gives UNKNOWN and the rule's unknownScore, 10.
        assert engineAnswering([1: new UnknownFieldValueException('none')]).fireRule(rule) as List == [RuleResultStatus.UNKNOWN, 10]
        // Any other failure inside the rule stops the run with RulesEngineFailException.
        shouldFail(RulesEngineFailException) { engineAnswering([1: new IllegalStateException('source down')]).fireRule(rule) }
    }

    @Test
    void ruleSetScoresMatchTheFirstRangeThenTransitions() {
        List transitions = [new RuleSetTransition(srcSetID: 1, dstSetID: 2, scoreMin: 60, scoreMax: 89)]
        RulesEngine engine = new RulesEngine(new RulesEngineContext(
                ruleSetTransitionRepository: [findBySrcSetID: { transitions }] as RuleSetTransitionRepository))
        // The pass range 0–19 overlaps the hint range 15–49 at 15–19, and 50–89 is in no range.
        RuleSet ruleSet = new RuleSet(id: 1, refuseScoreMin: 90, refuseScoreMax: 1000, passScoreMin: 0, passScoreMax: 19, hintScoreMin: 15, hintScoreMax: 49)
        // 15 is in both pass and hint and gives PASS. 70 is in no range but falls in the
        // transition's 60–89, so it moves to set 2. 55 matches nothing and gives UNKNOWN.
        assert [100, 15, 40, 70, 55].collect { engine.judgeRuleSetResultByScore(ruleSet, it) as List } ==
                [[REFUSE, null], [PASS, null], [HINT, null], [TRANSITION, 2L], [UNKNOWN, null]]
    }

    private static RuleSetResult ruleSetResult(status, Integer score, List<Integer> linked = null) {
        new RuleSetResult(status: status, score: score, linkedRuleSetScores: linked, costTime: 1L)
    }

    @Test
    void eventScoresCombineTheActiveRuleSetsByOperator() {
        Event event = new Event(refuseScoreMin: 80, refuseScoreMax: 1000, passScoreMin: 0, passScoreMax: 35, hintScoreMin: 30, hintScoreMax: 69)
        // The first set counts as 30 (20 plus its linked 10). The INACTIVE set is left out, so the
        // values combined are 30 and 45.
        List results = [ruleSetResult(PASS, 20, [10]), ruleSetResult(HINT, 45), ruleSetResult(INACTIVE, 500)]
        assert [EventScoreOperator.MAX, EventScoreOperator.MIN, EventScoreOperator.SUM, EventScoreOperator.AVERAGE, null].collect {
            event.scoreOperator = it
            EventResult result = RulesEngine.buildEventResult(event, results)
            [result.score, result.status.name()]
        } == [[45, 'HINT'], [30, 'HINT'], [75, 'UNKNOWN'], [37, 'HINT'], [45, 'HINT']]
        // One set gives 30 = 20 + 10, and its costTime carries over.
        assert RulesEngine.buildEventResult(event, results.take(1)).properties.subMap('score', 'status', 'costTime') == [score: 30, status: EventResultStatus.HINT, costTime: 1L]
        // With only an inactive set, the event is SKIPPED.
        assert RulesEngine.buildEventResult(event, [results[2]]).status == SKIPPED
    }
}
