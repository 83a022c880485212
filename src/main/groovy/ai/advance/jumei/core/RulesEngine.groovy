/*
 * Evaluates risk rules for an event: touchOffEvent fires each rule set linked to the event,
 * combines their scores into an event status and saves call and rule execution logs. Each rule set
 * runs either as a decision tree or as a level-ordered list, and may hand over to further rule
 * sets through score-range transitions. Rules are parsed into expressions whose simple conditions
 * are rendered from operator templates into Groovy scripts and run against field values. Field
 * values live in the per-instance cachedFields map. It is filled first from the caller's basic
 * info, then by one batched HTTP request for non-chargeable sources before each rule set runs, and
 * by a request per chargeable source during evaluation. Compiled templates and scripts sit in
 * static caches keyed by MD5, so every engine instance shares them.
 */
package ai.advance.jumei.core

import ai.advance.jumei.core.expr.Expression
import ai.advance.jumei.core.expr.SimpleExpression
import ai.advance.jumei.domain.CallLog
import ai.advance.jumei.domain.Event
import ai.advance.jumei.domain.FeatureField
import ai.advance.jumei.domain.FeatureSource
import ai.advance.jumei.domain.LogicalOperator
import ai.advance.jumei.domain.Rule
import ai.advance.jumei.domain.RuleExecutionLog
import ai.advance.jumei.domain.RuleRelation
import ai.advance.jumei.domain.RuleSet
import ai.advance.jumei.domain.RuleSetTransition
import ai.advance.jumei.enums.EventResultStatus
import ai.advance.jumei.enums.EventScoreOperator
import ai.advance.jumei.enums.RuleResultStatus
import ai.advance.jumei.enums.RuleSetResultStatus
import ai.advance.jumei.enums.RuleSetType
import ai.advance.jumei.exception.EvalErrorException
import ai.advance.jumei.exception.ParseErrorException
import ai.advance.jumei.exception.RulesEngineFailException
import ai.advance.jumei.exception.UnknownFieldValueException
import ai.advance.jumei.util.RuleSetUtils
import ai.advance.jumei.util.RuleUtils

import com.alibaba.fastjson.JSONObject

import groovy.json.JsonBuilder
import groovy.json.JsonSlurper
import groovy.text.SimpleTemplateEngine
import groovy.text.Template
import groovy.util.logging.Slf4j

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

import org.asynchttpclient.AsyncCompletionHandler
import org.asynchttpclient.AsyncHttpClient
import org.asynchttpclient.DefaultAsyncHttpClient
import org.asynchttpclient.RequestBuilder
import org.asynchttpclient.Response
import org.codehaus.groovy.control.MultipleCompilationErrorsException
import org.codehaus.groovy.runtime.InvokerHelper
import org.springframework.util.LinkedCaseInsensitiveMap

/**
 * Field values gathered in cachedFields accumulate for the life of the instance and are never
 * cleared between rule sets or events.
 */
@Slf4j
class RulesEngine {

    /**
     * Supplies every repository the engine reads from and writes logs to.
     */
    RulesEngineContext context
    /**
     * Maps feature source names, case-insensitively, to maps of field name to value, alongside
     * flat basic-info entries such as id and transactionId; a later merge overwrites an earlier
     * entry with the same key.
     */
    Map<String, Object> cachedFields = new LinkedCaseInsensitiveMap<>()

    /**
     * One shared non-blocking client for all data source requests; results come back as futures
     * that callers block on.
     */
    static AsyncHttpClient asyncHttpClient = new DefaultAsyncHttpClient()
    /**
     * Compiled condition scripts keyed by the MD5 of their source text.
     */
    static Map<String, Script> cachedRuleScripts = new ConcurrentHashMap<>()
    /**
     * Compiled operator templates keyed by the MD5 of the template source.
     */
    static Map<String, Template> cachedOperator = new ConcurrentHashMap<>()
    /**
     * True only when the env.test system property reads true in any case; in that mode data source
     * URLs get the user id appended as a path segment.
     */
    static final boolean isTestEnv = Boolean.valueOf(System.getProperty("env.test"))

    public RulesEngine(RulesEngineContext context) {
        this.context = context
    }

    /**
     * Returns NONE without firing anything or writing logs when the event has no rule sets.
     * Otherwise each related rule set is fired in repository order and the results are combined by
     * buildEventResult. One call log per rule set is then saved, using the id and transactionId
     * read from the field cache, which fireRuleSet fills from basicInfo.
     */
    public EventResult touchOffEvent(Long eventId, Map<String, Object> basicInfo) {
        Event event = context.eventRepository.findOne(eventId)
        List eventRuleSetRelations = context.eventRuleSetRelationRepository.findByEventId(event.id)
        if (eventRuleSetRelations.size() == 0) {
            EventResult result = new EventResult()
            result.setId(event.id)
            result.setName(event.name)
            result.setStatus(EventResultStatus.NONE)
            return result
        }
        List ruleSetIds = eventRuleSetRelations.collect { it.ruleSetId }
        List<RuleSetResult> ruleSetResultList = []
        ruleSetIds.each {
            RuleSetResult ruleSetResult = fireRuleSet(it, basicInfo)
            ruleSetResultList.add(ruleSetResult)
        }
        EventResult eventResult = buildEventResult(event, ruleSetResultList)
        String userId = cachedFields.get("id", null) as String
        String transactionId = cachedFields.get("transactionId", null) as String
        saveCallLog(event, userId, transactionId, eventResult)

        return eventResult
    }

    /**
     * Cost time is the sum over all rule sets. With several rule sets, the event's score operator
     * combines the totals of the active sets only.
     */
    private static EventResult buildEventResult(Event event, List<RuleSetResult> ruleSetResultList) {
        EventResult eventResult = new EventResult()
        eventResult.setId(event.id)
        eventResult.setName(event.name)
        eventResult.setStatus(EventResultStatus.UNKNOWN)
        eventResult.setRuleSetResults(ruleSetResultList)
        eventResult.setCostTime(ruleSetResultList*.costTime.collect().sum() as Long)

        // the event is skipped only when every rule set is inactive
        if (ruleSetResultList.every { it.status == RuleSetResultStatus.INACTIVE }) {
            eventResult.setStatus(EventResultStatus.SKIPPED)
            return eventResult
        }

        Integer score = null
        // A single rule set here is never inactive, since that case returned SKIPPED above, so its
        // total is taken without applying the score operator.
        if (ruleSetResultList.size() == 1) {
            score = ruleSetResultList[0].totalScore
        } else {
            // inactive rule sets don't count towards the score
            def validResults = ruleSetResultList.findAll { it.status != RuleSetResultStatus.INACTIVE }
            switch (event.scoreOperator) {
                case EventScoreOperator.MAX:
                    score = validResults.collect { it.totalScore }.max()
                    break
                case EventScoreOperator.MIN:
                    score = validResults.collect { it.totalScore }.min()
                    break
                case EventScoreOperator.SUM:
                    score = validResults*.totalScore.collect().sum() as Integer
                    break
                case EventScoreOperator.AVERAGE:
                    // Integer division truncates: active totals 30 and 45 sum to 75, and 75 intdiv
                    // 2 gives 37.
                    score = (validResults*.totalScore.collect().sum() as Integer).intdiv(validResults.size()) as Integer
                    break
                // Operators not handled above fall back to the maximum.
                default:
                    score = validResults.collect { it.totalScore }.max()
            }
        }

        // The ranges are checked in order and each match overwrites the previous one, so with
        // overlapping ranges HINT beats PASS and PASS beats REFUSE; a score in none of them leaves
        // UNKNOWN.
        if (score >= event.refuseScoreMin && score <= event.refuseScoreMax) {
            eventResult.setStatus(EventResultStatus.REFUSE)
        }
        if (score >= event.passScoreMin && score <= event.passScoreMax) {
            eventResult.setStatus(EventResultStatus.PASS)
        }
        if (score >= event.hintScoreMin && score <= event.hintScoreMax) {
            eventResult.setStatus(EventResultStatus.HINT)
        }
        eventResult.setScore(score)
        return eventResult
    }

    /**
     * Fires the rule set and then follows its transitions into linked rule sets.
     */
    public RuleSetResult fireRuleSet(Long ruleSetId, Map<String, Object> basicInfo) {
        // Merging basicInfo first makes the caller's values visible to every rule until a later
        // data source response overwrites the same key.
        cachedFields.putAll(basicInfo)

        // Rule results of the head set and every linked set are collected into this one list.
        List<RuleResult> allRuleResults = []

        HashSet<Long> executedRuleSets = new HashSet<>()
        RuleSetResult ruleSetResult = new RuleSetResult()
        ruleSetResult.setId(ruleSetId)
        ruleSetResult.setCostTime(0L)
        ruleSetResult.setScore(0)
        ruleSetResult.setRuleResults(allRuleResults)

        // Only the head rule set is checked for being enabled and gives the result its name;
        // linked sets are fired without that check.
        boolean isHead = true
        // The loop ends when judgeRuleSetResultByScore yields no next rule set id.
        while (ruleSetId) {
            if (executedRuleSets.contains(ruleSetId)) { // each rule set runs at most once
                return ruleSetResult
            }

            RuleSet ruleSet = context.ruleSetRepository.findById(ruleSetId)
            if (isHead) {
                ruleSetResult.setName(ruleSet.name)
                if (!RuleSetUtils.isEnabled(ruleSet)) {
                    ruleSetResult.setStatus(RuleSetResultStatus.INACTIVE)
                    return ruleSetResult
                }
            }

            // Prefetches non-chargeable feature data for this set's rules before any of them are
            // evaluated.
            cacheFeatureSource(ruleSetId, basicInfo)
            List<RuleResult> ruleResults = null
            if (ruleSet.type == RuleSetType.TREE) {
                ruleResults = fireTreeRules(ruleSet)
            } else if (ruleSet.type == RuleSetType.PRIORITY) {
                ruleResults = firePriorityRules(ruleSet)
            }
            allRuleResults.addAll(ruleResults)

            executedRuleSets.add(ruleSet.id)
            // Summing an empty list of rule results gives null, hence the zero fallback.
            ruleSetResult.costTime += (ruleResults*.costTime.collect().sum() as Long) ?: 0L

            // A set's score is the sum of its rule scores; the head set's score becomes score, and
            // each linked set's score is appended to linkedRuleSetScores in firing order.
            Integer score = (ruleResults*.score.collect().sum() as Integer) ?: 0
            if (isHead) {
                ruleSetResult.setScore(score)
            } else {
                if (ruleSetResult.getLinkedRuleSetScores() == null) {
                    ruleSetResult.setLinkedRuleSetScores([])
                }
                ruleSetResult.getLinkedRuleSetScores().add(score)
            }

            // Example: the head set scores 40 and matches no result range but a transition
            // covering 30 to 50, so its status becomes TRANSITION and the loop fires the
            // destination set, whose status then replaces TRANSITION as the final one.
            Tuple2 statusAndNext = judgeRuleSetResultByScore(ruleSet, score)
            ruleSetResult.setStatus(statusAndNext.first)
            ruleSetId = statusAndNext.second
            isHead = false
        }
        log.info("fireRuleSet {${ruleSetResult.toString()}")
        return ruleSetResult
    }

    /**
     * Unlike the event ranges, the first matching range wins here, in the order refuse, pass,
     * hint. Only when none match are the set's outgoing transitions tried in repository order; the
     * first whose range holds the score supplies the next rule set id, and otherwise the status is
     * UNKNOWN with no successor.
     */
    private Tuple2<RuleSetResultStatus, Long> judgeRuleSetResultByScore(RuleSet ruleSet, Integer score) {
        if (score >= ruleSet.refuseScoreMin && score <= ruleSet.refuseScoreMax) {
            return new Tuple2(RuleSetResultStatus.REFUSE, null)
        }
        if (score >= ruleSet.passScoreMin && score <= ruleSet.passScoreMax) {
            return new Tuple2(RuleSetResultStatus.PASS, null)
        }
        if (score >= ruleSet.hintScoreMin && score <= ruleSet.hintScoreMax) {
            return new Tuple2(RuleSetResultStatus.HINT, null)
        }

        List transitions = context.ruleSetTransitionRepository.findBySrcSetID(ruleSet.id)
        for (RuleSetTransition trans : transitions) {
            if (score >= trans.scoreMin && score <= trans.scoreMax) {
                return new Tuple2(RuleSetResultStatus.TRANSITION, trans.dstSetID)
            }
        }

        return new Tuple2(RuleSetResultStatus.UNKNOWN, null)
    }

    /**
     * Fires the rules as a tree, starting at level 0 and following the child chosen by each rule's status.
     */
    public List<RuleResult> fireTreeRules(RuleSet ruleSet) throws ParseErrorException, EvalErrorException {
        List<RuleRelation> ruleRelations = context.ruleRelationRepository.findByRuleSetId(ruleSet.id)

        LinkedList<RuleResult> ruleResults = new LinkedList<>()

        Integer level = 0
        // The tree walk starts from the rule relation at level 0.
        RuleRelation root = ruleRelations.find { it -> it.level == 0 }
        Rule rule = context.ruleRepository.findById(root.ruleId)
        RuleRelation node = root

        Long childRuleId = null
        while (true) {
            // Cost time covers only fireRule, not the result bookkeeping that follows.
            long begin = System.currentTimeMillis()

            def result = fireRule(rule)

            long end = System.currentTimeMillis()

            RuleResultStatus status = result.first
            Integer score = result.second

            // Recorded field ids, names and values follow the flattened expression fields, each
            // field once; values are read from the cache after evaluation, so a field never
            // fetched is joined as the text null.
            List<JSONObject> exprList = RuleUtils.flattenExprJsonUniqueByField(rule.exprJson)
            List fieldValueList = exprList.collect { item ->
                def fsName = item.get(SimpleExpression.KeysEnum.feature_source_name.name())
                def fieldName = item.get(SimpleExpression.KeysEnum.field_name.name())
                return (cachedFields.get(fsName) as Map)?.get(fieldName)
            }

            RuleResult ruleResult = new RuleResult()
            ruleResult.setId(rule.id)
            ruleResult.setRuleSetId(node.ruleSetId)
            ruleResult.setName(rule.name)
            ruleResult.setRuleSetName(ruleSet.name)
            ruleResult.setStatus(status)
            ruleResult.setScore(score)
            ruleResult.setFieldIds(exprList.collect { it.getLongValue(SimpleExpression.KeysEnum.field_id.name()) }.join(','))
            ruleResult.setFieldNames(exprList.collect { it.getString(SimpleExpression.KeysEnum.field_name.name()) }.join(','))
            ruleResult.setFieldValues(fieldValueList.join(','))
            ruleResult.setCostTime(end - begin)
            ruleResults.add(ruleResult)

            // The running total includes every rule fired so far along the path, so the refuse
            // check is cumulative.
            Integer currentTotalScore = ruleResults.collect { it.score }.sum() as Integer
            if (currentTotalScore >= ruleSet.refuseScoreMin && currentTotalScore <= ruleSet.refuseScoreMax) {
                // the refuse range is reached, no need to go further
                return ruleResults
            }

            log.info("RuleSet { id: ${root.ruleSetId} }, ${ruleResult.toString()}")

            // Reset so that a status outside the three handled ones chooses no child, and the
            // lookup below ends the walk.
            childRuleId = null
            // a child rule id of 0 marks a leaf
            if (status == RuleResultStatus.HIT) {
                if (node.hitChildRuleId == 0) {
                    return ruleResults
                }
                childRuleId = node.hitChildRuleId
            } else if (status == RuleResultStatus.NOT_HIT) {
                if (node.notHitChildRuleId == 0) {
                    return ruleResults
                }
                childRuleId = node.notHitChildRuleId
            } else if (status == RuleResultStatus.UNKNOWN) {
                if (node.unknownChildRuleId == 0) {
                    return ruleResults
                }
                childRuleId = node.unknownChildRuleId
            }

            // The child must be registered at the next level with the chosen rule id; the same
            // rule id at another level does not match.
            level++
            node = ruleRelations.find { it.level == level && it.ruleId == childRuleId }
            // A missing relation ends the walk and falls through to the warning below instead of
            // returning directly.
            if (node == null) {
                break
            }
            rule = context.ruleRepository.findById(node.ruleId)
        }
        // Reached only when a child id was chosen but its relation is missing; leaf and refuse
        // exits return earlier.
        log.warn("RuleSet { id: $root.ruleSetId } at level ${level+1} can't find Rule { id: ${childRuleId} }'s rule relation.")
        return ruleResults
    }

    /**
     * Fires the rules ordered by level, stopping once the refuse range is reached.
     */
    public List<RuleResult> firePriorityRules(RuleSet ruleSet) throws ParseErrorException, EvalErrorException {
        List<RuleRelation> ruleRelations = context.ruleRelationRepository.findByRuleSetId(ruleSet.id)

        LinkedList<RuleResult> ruleResults = new LinkedList<>()

        // Groovy's sort with a closure reorders ruleRelations in place: relations without a level
        // come first, then ascending level.
        List sortedRuleRelations = ruleRelations.sort { a,b ->
            if (a.level == b.level) return 0
            if (a.level == null) return -1
            if (b.level == null) return 1
            return a.level.compareTo(b.level)
        }

        // Unlike the tree walk, a null rule score counts as 0 here.
        int currentTotalScore = 0
        for (RuleRelation ruleRelation : sortedRuleRelations) {
            Rule rule = context.ruleRepository.findById(ruleRelation.ruleId)

            long begin = System.currentTimeMillis()

            def result = fireRule(rule)

            long end = System.currentTimeMillis()

            RuleResultStatus status = result.first
            Integer score = result.second

            List<JSONObject> exprList = RuleUtils.flattenExprJsonUniqueByField(rule.exprJson)
            // Values are read from the cache after the rule ran, so chargeable values fetched
            // during evaluation are included.
            List fieldValueList = exprList.collect { item ->
                def fsName = item.get(SimpleExpression.KeysEnum.feature_source_name.name())
                def fieldName = item.get(SimpleExpression.KeysEnum.field_name.name())
                return (cachedFields.get(fsName) as Map)?.get(fieldName)
            }

            RuleResult ruleResult = new RuleResult()
            ruleResult.setId(rule.id)
            ruleResult.setRuleSetId(ruleRelation.ruleSetId)
            ruleResult.setName(rule.name)
            ruleResult.setRuleSetName(ruleSet.name)
            ruleResult.setStatus(status)
            ruleResult.setScore(score)
            ruleResult.setFieldIds(exprList.collect { it.getLongValue(SimpleExpression.KeysEnum.field_id.name()) }.join(','))
            ruleResult.setFieldNames(exprList.collect { it.getString(SimpleExpression.KeysEnum.field_name.name()) }.join(','))
            ruleResult.setFieldValues(fieldValueList.join(','))
            ruleResult.setCostTime(end - begin)
            ruleResults.add(ruleResult)

            log.info("RuleSet { id: ${ruleRelation.ruleSetId} }, ${ruleResult.toString()}")

            currentTotalScore += (ruleResult.score ?: 0)
            // Example: with a refuse range of 80 to 100, rule scores 50 then 40 bring the total to
            // 90 and stop the loop before a third rule.
            if (currentTotalScore >= ruleSet.refuseScoreMin && currentTotalScore <= ruleSet.refuseScoreMax) {
                // the refuse range is reached, no need to go further
                break
            }
        }
        return ruleResults
    }

    /**
     * The rule's expression JSON is parsed anew on every call and evaluated with this engine
     * passed in. True maps to HIT with hitScore, false to NOT_HIT with notHitScore, and an
     * UnknownFieldValueException anywhere inside to UNKNOWN with unknownScore. Every other
     * exception is logged and rethrown wrapped in RulesEngineFailException, which propagates out
     * of the rule set firing.
     */
    public Tuple2<RuleResultStatus, Integer> fireRule(Rule rule) throws ParseErrorException, EvalErrorException {
        try {
            JSONObject exprJson = rule.exprJson

            Expression expr = Expression.parse(exprJson)

            boolean flag = expr.eval(this)
            if (flag) {
                return new Tuple2(RuleResultStatus.HIT, rule.hitScore)
            } else {
                return new Tuple2(RuleResultStatus.NOT_HIT, rule.notHitScore)
            }
        } catch (UnknownFieldValueException ignored) {
            return new Tuple2(RuleResultStatus.UNKNOWN, rule.unknownScore)
        } catch (Exception ex) {
            String errorMsg = rule ? "Failed to fire rule[${rule.id}](${rule.name})" : "Failed to fire null rule"
            log.error(errorMsg, ex)
            throw new RulesEngineFailException(errorMsg, ex)
        }
    }

    /**
     * Resolves the field value from the cache, fetching a chargeable source on demand, converts it
     * to the field type's class and evaluates the operator condition against it. A missing or
     * empty value raises UnknownFieldValueException so that fireRule reports UNKNOWN.
     */
    public boolean evalSimpleExpression(SimpleExpression expr) {
        FeatureField field = context.featureFieldRepository.findById(expr.fieldId)
        FeatureSource featureSource = context.featureSourceRepository.findById(field.featureSourceId)

        Class clazz = field.type.clazz
        def fieldValue = null
        // A cached source entry is read as a map of field name to value.
        if (cachedFields.containsKey(featureSource.name) && (cachedFields.get(featureSource.name) as HashMap).containsKey(field.name)) {
            fieldValue = (cachedFields.get(featureSource.name) as HashMap).get(field.name)
        } else if (featureSource.chargeable == true) {
            // chargeable sources are only requested when one of their fields is needed
            HashMap params = [:]
            // Only this source's name is requested, using the same dataKey and transactionId body
            // as the batched prefetch.
            params.put("dataKey", [featureSource.name])
            String url = featureSource.url
            if (isTestEnv) {
                url = url + "/" + cachedFields.get("id")
                log.info("env.test url {}", url)
            }
            String method = featureSource.method
            params.put("transactionId", cachedFields.get("transactionId"))
            // Blocks until the response arrives; the body is parsed as JSON with a code field and,
            // on success, a data map keyed by source name.
            HashMap response = new JsonSlurper().parseText(request(url, params, method).get()) as HashMap
            if (response["code"] == 200) {
                // Merging the whole data map can also add or replace other sources' entries.
                cachedFields.putAll(response.get("data") as HashMap)
            } else {
                log.warn("data source error {}", response)
            }
            // A failed or incomplete response leaves fieldValue null, which becomes
            // UnknownFieldValueException below.
            if (cachedFields.containsKey(featureSource.name) && (cachedFields.get(featureSource.name) as HashMap).containsKey(field.name)) {
                fieldValue = (cachedFields.get(featureSource.name) as HashMap).get(field.name)
            }
        }

        // Conversion follows the field type's class: for example, the text 42 becomes the number
        // 42 for an Integer field, and a value that does not parse throws, which fireRule wraps.
        fieldValue = toObject(clazz, fieldValue)

        if (fieldValue == null || fieldValue == "" || fieldValue == []) {
            throw new UnknownFieldValueException("No value for field ${field.name}")
        }

        // The operator's script template is filled with the field name and threshold, and the
        // resulting condition is run with the value bound under the field name, so the template
        // has to refer to the field through that variable.
        LogicalOperator logicalOperator = context.logicalOperatorRepository.findById(expr.operatorId)
        String conditionScript = generateConditionScript(logicalOperator, field.name, expr.thresholdValue)
        RuleResultStatus status = evalGroovyScript(conditionScript, field.name, fieldValue)

        if (status == RuleResultStatus.HIT) {
            return true
        } else if (status == RuleResultStatus.NOT_HIT) {
            return false
        } else {
            throw new UnknownFieldValueException("No value for field ${field.name}")
        }
    }

    /**
     * Renders the operator's template with FieldName and ThresholdValue bound; for instance a
     * template of ${FieldName} > ${ThresholdValue} with field age and threshold 18 yields the
     * script age > 18. Identical template sources share one compiled template, and the rendered
     * Writable is returned as its text.
     */
    public static String generateConditionScript(LogicalOperator logicalOperator, String fieldName, String thresholdValue) {
        String scriptTemplate = logicalOperator.script
        String key = generateMD5(scriptTemplate)

        // templates are cached by the MD5 of their source
        Template template = cachedOperator.get(key)
        if (template == null) {
            def engine = new SimpleTemplateEngine(new GroovyClassLoader())
            template = engine.createTemplate(scriptTemplate)
            cachedOperator.put(key, template)
        }
        return template.make(FieldName: fieldName, ThresholdValue: thresholdValue)
    }

    /**
     * Parses each distinct script text once and runs a fresh instance of its compiled class, binding
     * only the variable named by fieldName before each run. The result is read with Groovy truth,
     * so null, false, 0 or an empty collection count as NOT_HIT. Compilation errors surface as
     * ParseErrorException and failures while running as EvalErrorException.
     */
    public static RuleResultStatus evalGroovyScript(String script, String fieldName, Object fieldValue) {
        String md5Script = generateMD5(script)
        Script loadedScript = null
        if (!cachedRuleScripts.containsKey(md5Script)) {
            def shell = new GroovyShell(new GroovyClassLoader())
            try {
                loadedScript = shell.parse(script)
                cachedRuleScripts.put(md5Script, loadedScript)
            } catch (MultipleCompilationErrorsException parseException) {
                String errorMsg = "Parse error: ${script}"
                log.error(errorMsg, parseException)
                throw new ParseErrorException(errorMsg, parseException)
            }
        } else {
            loadedScript = cachedRuleScripts.get(md5Script)
        }
        // Each call runs its own instance of the cached script's class with a fresh Binding, so
        // calls on other threads cannot change the value it sees.
        def binding = new Binding()
        binding.setVariable(fieldName, fieldValue)
        loadedScript = InvokerHelper.createScript(loadedScript.getClass(), binding)

        try {
            return loadedScript.run() ? RuleResultStatus.HIT : RuleResultStatus.NOT_HIT
        } catch (Exception evalException) {
            String errorMsg = "Eval error: ${script}"
            log.error(errorMsg, evalException)
            throw new EvalErrorException(errorMsg, evalException)
        }
    }

    /**
     * Returns the digest as 32 lowercase hex characters over the string's bytes in the platform
     * default charset; in this class it serves only as a cache key.
     */
    public static String generateMD5(String s) {
        MessageDigest.getInstance("MD5").digest(s.bytes).encodeHex().toString()
    }

    /**
     * Works out which feature sources the set's rules depend on: relations give rule ids, each
     * rule's collectMultiFieldsIds gives field ids, and fields give source ids, each list
     * deduplicated. Names of the non-chargeable sources are sent together in one request, and the
     * response data is merged into cachedFields before the rules run.
     */
    public void cacheFeatureSource(Long ruleSetId, Map<String, ?> basicInfo) {
        List<RuleRelation> ruleRelations = context.ruleRelationRepository.findByRuleSetId(ruleSetId)
        List<Long> willFireRuleIds = ruleRelations.collect { ruleRelation -> ruleRelation.ruleId }.unique()
        List<Rule> rules = context.ruleRepository.findByIdIn(willFireRuleIds)

        List<Long> willUsedFieldIds = rules.collect { rule ->
            rule.collectMultiFieldsIds()
        }.flatten().unique()

        List<FeatureField> featureFields = context.featureFieldRepository.findByIdIn(willUsedFieldIds)

        List<Long> willCachedFeatureSourceIds = featureFields.collect { featureField ->
            featureField.featureSourceId
        }.unique()

        List<FeatureSource> featureSources = context.featureSourceRepository.findByIdIn(willCachedFeatureSourceIds)
        // chargeable sources are fetched lazily in evalSimpleExpression
        List<FeatureSource> notChargeableFeatureSources = featureSources.findAll {!it.chargeable}

        List<Future<String>> responseFutureList = []
        HashMap params = [:]
        List data = []
        // The transaction id comes from basicInfo here rather than from the cache.
        params.put("transactionId", basicInfo.get("transactionId"))
        for (FeatureSource featureSource : notChargeableFeatureSources) {
            data.add(featureSource.name)
        }
        params.put("dataKey", data)
        // With no non-chargeable source, nothing is requested.
        if (data.size() > 0) {
            // The whole batch is sent to the URL and method of the first non-chargeable source.
            String url = notChargeableFeatureSources.first().url
            if (isTestEnv) {
                url = url + "/" + basicInfo.get("id")
                log.info("env.test url {}", url)
            }
            String method = notChargeableFeatureSources.first().method
            responseFutureList.add(request(url, params, method))
        }
        responseFutureList.each { future ->
            HashMap response = new JsonSlurper().parseText(future.get()) as HashMap
            if (response["code"] == 200) {
                cachedFields.putAll(response["data"] as HashMap)
            } else {
                log.warn("Datasource response exception: {}", response)
                // A non-200 response aborts the rule set with a plain Exception, whereas the
                // on-demand fetch in evalSimpleExpression only logs.
                throw new Exception()
            }
        }
    }

    /**
     * Sends params as a JSON body with the method upper-cased and returns a future of the response
     * body text; the HTTP status is not inspected, so callers rely on the body's own code field.
     */
    public static Future<String> request(String url, Map<String, String> params, String method) {
        RequestBuilder requestBuilder = new RequestBuilder().setUrl(url)
        requestBuilder.setBody(new JsonBuilder(params).toString())
        requestBuilder.setHeader("content-type", "application/json").setMethod(method.toUpperCase())

        log.info("Send request : {} {}", url, new JsonBuilder(params).toString())

        return asyncHttpClient.prepareRequest(requestBuilder.build()).execute(new AsyncCompletionHandler<String>() {
            @Override
            String onCompleted(Response response) throws Exception {
                return response.getResponseBody()
            }
        })
    }

    /**
     * null, an empty string and an empty list pass through unchanged so the caller can treat them
     * as missing. Text parses into the requested class, e.g. 3.5 into Double 3.5, and Boolean
     * parsing yields true only for the text true in any case, with any other text giving false.
     * Any other class returns the value unchanged.
     */
    public static Object toObject(Class clazz, Object value) {
        if (value == null || value == "" || value == []) {
            return value
        }
        if (String.class == clazz) {
            return String.valueOf(value)
        }
        if (Integer.class == clazz) {
            return Integer.parseInt(String.valueOf(value))
        }
        if (Double.class == clazz) {
            return Double.parseDouble(String.valueOf(value))
        }
        if (Boolean.class == clazz) {
            return Boolean.parseBoolean(String.valueOf(value))
        }
        if (List.class == clazz) {
            return value as List
        }
        return value
    }

    /**
     * Writes one call log per rule set result, repeating the event-level data on each, and all
     * records share one timestamp. Each call log is saved before its rule execution logs because
     * they reference the id returned by save.
     */
    public void saveCallLog(Event event, String userId, String transactionId, EventResult eventResult) {
        Date now = new Date()
        eventResult.getRuleSetResults().each { ruleSetResult ->
            CallLog callLog = new CallLog()
            callLog.setEventId(event.getId())
            callLog.setEventName(event.getName())
            callLog.setEventTypeId(event.getEventType().getId())
            callLog.setEventType(event.getEventType().getName())
            callLog.setApplicationId(event.getAppType().getId())
            callLog.setApplicationType(event.getAppType().getName())
            callLog.setEventScore(eventResult.score)
            callLog.setEventResult(eventResult.status)
            callLog.setRuleSetId(ruleSetResult.getId())
            callLog.setRuleSetName(ruleSetResult.getName())
            callLog.setRuleSetScore(ruleSetResult.getTotalScore())
            callLog.setRuleSetResult(ruleSetResult.status)
            callLog.setUserId(userId)
            callLog.setTransactionId(transactionId)
            callLog.setRuleSetCostTime(ruleSetResult.costTime)
            callLog.setEventCostTime(eventResult.costTime)
            callLog.setDateCreated(now)

            callLog = context.callLogRepository.save(callLog)
            // An inactive head set has an empty rule result list, so it gets a call log but no
            // execution logs.
            if (ruleSetResult.ruleResults != null) {
                ruleSetResult.getRuleResults().each { ruleResult ->
                    saveRuleExecutionLog(callLog.getId(), ruleResult, now)
                }
            }
        }
    }

    /**
     * Copies one rule's outcome, including its comma-joined field ids, names and values, into an
     * execution log tied to the given call log.
     */
    public void saveRuleExecutionLog(Long callLogId, RuleResult ruleResult, Date now) {
        RuleExecutionLog ruleExecutionLog = new RuleExecutionLog()
        ruleExecutionLog.setCallLogId(callLogId)
        ruleExecutionLog.setRuleId(ruleResult.getId())
        ruleExecutionLog.setRuleName(ruleResult.getName())
        ruleExecutionLog.setRuleSetId(ruleResult.getRuleSetId())
        ruleExecutionLog.setRuleSetName(ruleResult.getRuleSetName())
        ruleExecutionLog.setRuleScore(ruleResult.score)
        ruleExecutionLog.setRuleStatus(ruleResult.status)
        ruleExecutionLog.setRuleFieldIds(ruleResult.fieldIds)
        ruleExecutionLog.setRuleFieldNames(ruleResult.fieldNames)
        ruleExecutionLog.setRuleFieldValues(ruleResult.fieldValues)
        ruleExecutionLog.setCostTime(ruleResult.costTime)
        ruleExecutionLog.setDateCreated(now)

        context.ruleExecutionLogRepository.save(ruleExecutionLog)
    }
}
