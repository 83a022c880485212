/*
 * Serves the BI statistics pages. Two GET handlers render the day and hour views, with event-type
 * and app-type lists for their query forms. Two JSON endpoints compute the figures behind those
 * views. The daily POST loads call logs created in a date range and narrows them by optional ids.
 * It then groups them per user and per transaction, each paired with the event id, and feeds the
 * groups through overview, lineChart and ruleHitRate in that order, because lineChart works on the
 * deduplicated logs that overview returns. The hourly endpoint scans the last 30 days of call logs
 * and counts distinct refused and total transactions and users per hour of day, over three
 * windows.
 */
package ai.advance.jumei.controller

import ai.advance.jumei.domain.CallLog
import ai.advance.jumei.domain.EventRuleSetRelation
import ai.advance.jumei.domain.EventType
import ai.advance.jumei.domain.Rule
import ai.advance.jumei.domain.RuleExecutionLogDTO
import ai.advance.jumei.enums.EventResultStatus
import ai.advance.jumei.enums.RuleResultStatus
import ai.advance.jumei.repository.AppTypeRepository
import ai.advance.jumei.repository.CallLogRepository
import ai.advance.jumei.repository.EventRepository
import ai.advance.jumei.repository.EventRuleSetRelationRepository
import ai.advance.jumei.repository.EventTypeRepository
import ai.advance.jumei.repository.FeatureFieldRepository
import ai.advance.jumei.repository.LogicalOperatorRepository
import ai.advance.jumei.repository.RuleExecutionLogRepository
import ai.advance.jumei.repository.RuleRepository
import ai.advance.jumei.util.DateUtils

import com.alibaba.fastjson.JSONObject
import com.google.common.collect.HashMultimap
import com.google.common.collect.Lists

import groovy.util.logging.Slf4j

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.stereotype.Controller
import org.springframework.ui.ModelMap
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.ResponseBody

/**
 * BI 统计
 */
@Slf4j
@Controller
@RequestMapping('/statistics')
class BIController {

    @Autowired
    EventTypeRepository eventTypeRepository
    @Autowired
    EventRuleSetRelationRepository eventRuleSetRelationRepository
    @Autowired
    EventRepository eventRepository
    @Autowired
    AppTypeRepository appTypeRepository
    @Autowired
    RuleRepository ruleRepository
    @Autowired
    RuleExecutionLogRepository ruleExecutionLogRepository
    @Autowired
    FeatureFieldRepository featureFieldRepository
    @Autowired
    LogicalOperatorRepository logicalOperatorRepository
    @Autowired
    ApplicationContext applicationContext
    @Autowired
    CallLogRepository callLogRepository

    /**
     * Ranks results when distinctCallLogs falls back to sorting a whole group: PASS first, then
     * HINT, then REFUSE. Any status missing from this map sorts last with rank 99.
     */
    static Map<EventResultStatus, Integer> statusToSeqMap = [
            (EventResultStatus.PASS)  : 1,
            (EventResultStatus.HINT)  : 2,
            (EventResultStatus.REFUSE): 3]

    /**
     * 按天统计
     */
    @RequestMapping(method = RequestMethod.GET, value = '/day')
    String countByDay(ModelMap model) {
        prepareQueryFormData(model)
        'statisticsByDay'
    }

    /**
     * JSON variant of the same path. It takes the form fields as a JSON body and returns every
     * figure for the page in one insertion-ordered map.
     */
    @RequestMapping(method = RequestMethod.POST, value = '/day')
    @ResponseBody
    public Map<String, Object> countByDay(@RequestBody JSONObject data) {

        LinkedHashMap responseData = [:]

        // 条件
        def dateBegin = data['dateBegin'] as String
        def dateEnd = data['dateEnd'] as String
        // Missing id fields become null, and queryByConditions then ignores them as filters.
        Long eventTypeId = data['eventTypeId'] as Long
        Long eventId = data['eventId'] as Long
        Long appTypeId = data['appTypeId'] as Long
        Long ruleSetId = data['ruleSetId'] as Long

        // Widens the range to whole days: the begin date starts at midnight and the end date runs
        // to 23:59:59, so equal begin and end dates cover that full day. The parsed values replace
        // the strings and are passed where Date parameters are expected.
        dateBegin = DateUtils.parseFullDateTime(dateBegin + ' 00:00:00')
        dateEnd = DateUtils.parseFullDateTime(dateEnd + ' 23:59:59')

        // This timestamp also starts the total time that is logged at the end.
        long queryTimeBegin = System.currentTimeMillis() // 开始查数据库
        // 条件查询
        List<CallLog> callLogs = queryByConditions(dateBegin, dateEnd, eventTypeId, eventId, appTypeId, ruleSetId) as List
        log.info("查询调用日志耗时: ${System.currentTimeMillis() - queryTimeBegin}ms") // 查数据库结束

        // 按 用户号&进件号 分组
        long groupTimeBegin = System.currentTimeMillis() // 开始分组
        // Keys combine the user id with the event id, so one user calling two events forms two
        // groups. A list from groupBy is never empty, and overview relies on that when it reads
        // the first log.
        Map<String, List<CallLog>> callLogsGroupByUserId = callLogs.groupBy { it.userId.toString() + '&' + it.eventId.toString() }
        // Same grouping per transaction. In Groovy, a null transactionId still concatenates as
        // text, so such logs share one key per event.
        Map<String, List<CallLog>> callLogsGroupByTransactionId = callLogs.groupBy { it.transactionId + '&' + it.eventId.toString() }
        log.info("按用户或进件号分组耗时: ${System.currentTimeMillis() - groupTimeBegin}ms") // 分组结束

        long countTimeBegin = System.currentTimeMillis() // 开始统计顶部数字
        // overview 顶部的数字
        def overviewByUserId = overview(callLogsGroupByUserId, ruleSetId)
        def overviewByTransactionId = overview(callLogsGroupByTransactionId, ruleSetId)
        log.info("统计进件的总数耗时: ${System.currentTimeMillis() - countTimeBegin}ms") // 统计顶部数字结束

        responseData.put('passCountByUserId', overviewByUserId['passCount'])
        responseData.put('refuseCountByUserId', overviewByUserId['refuseCount'])
        responseData.put('totalCountByUserId', overviewByUserId['totalCount'])
        responseData.put('passCountByTransactionId', overviewByTransactionId['passCount'])
        responseData.put('refuseCountByTransactionId', overviewByTransactionId['refuseCount'])
        responseData.put('totalCountByTransactionId', overviewByTransactionId['totalCount'])

        long analysisTimeBegin = System.currentTimeMillis() // 开始统计折线图 x、y 轴数据
        // 折线图 x、y 轴
        def lineChartByUserId = lineChart(overviewByUserId['callLogsUniq'] as List, dateBegin, dateEnd, true)
        def lineChartByTransactionId = lineChart(overviewByTransactionId['callLogsUniq'] as List, dateBegin, dateEnd, false)
        log.info("统计折线图 x、y 轴数据耗时: ${System.currentTimeMillis() - analysisTimeBegin}ms") // 统计折线图 x、y 轴数据结束

        responseData.put('xByUserId', lineChartByUserId['x'])
        responseData.put('yByUserId', lineChartByUserId['y'])
        responseData.put('xByTransactionId', lineChartByTransactionId['x'])
        responseData.put('yByTransactionId', lineChartByTransactionId['y'])

        long countHitRateTimeBegin = System.currentTimeMillis() // 开始统计规则命中率
        // 触发了哪些规则，规则的命中率
        responseData.put('hitRules', ruleHitRate(callLogs))
        log.info("统计规则命中率耗时: ${System.currentTimeMillis() - countHitRateTimeBegin}ms") // 统计规则命中率结束
        log.info("总耗时: ${System.currentTimeMillis() - queryTimeBegin}ms")

        responseData
    }

    /**
     * 条件查询
     * @param begin
     * @param end
     * @param eventTypeId
     * @param appTypeId（非必填）
     */
    public Object queryByConditions(Date begin, Date end, Long eventTypeId, Long eventId, Long appTypeId,
                                    Long ruleSetId) {

        // Loads every call log in the range and filters it in memory. Each filter applies only
        // when its id is non-null and non-zero, because Groovy truth treats 0 as false.
        List<CallLog> callLogs = callLogRepository.findByDateCreatedBetween(begin, end)

        if (eventTypeId) {
            callLogs = callLogs.findAll { it.eventTypeId == eventTypeId }
        }
        if (eventId) {
            callLogs = callLogs.findAll { it.eventId == eventId }
        }
        if (appTypeId) {
            // The app type id is compared with the log's applicationId.
            callLogs = callLogs.findAll { it.applicationId == appTypeId }
        }
        if (ruleSetId) {
            callLogs = callLogs.findAll { it.ruleSetId == ruleSetId }
        }

        callLogs
    }

    /**
     * 顶部的数字
     * @param callLogsGroup
     */
    public Object overview(Map<String, List<CallLog>> callLogsGroup, Long ruleSetId) {
        // A group whose first counted log is HINT, or any status other than PASS or REFUSE, adds
        // to totalCount only.
        Integer passCount = 0, refuseCount = 0, totalCount = 0
        totalCount = callLogsGroup.size()

        // <进件, 规则集id>
        List<EventRuleSetRelation> eventRuleSetRelations = eventRuleSetRelationRepository.findAll() as List
        // 调用日志唯一集合
        List<CallLog> callLogsUniq = []
        // 遍历有调用日志的进件集合
        callLogsGroup.each { String k, List<CallLog> callLogs ->
            Long eid = k.split('&')[1] as Long
            // 根据进件号，查询关系列表
            List<EventRuleSetRelation> eventRuleSets = eventRuleSetRelations.findAll { EventRuleSetRelation r -> r.eventId == eid }
            // eid is the part of the group key after '&'. The number of rule sets bound to that
            // event is how many logs one call is expected to produce.
            int ruleSetSize = eventRuleSets.size()
            List<Long> ruleSetIds = eventRuleSets.collect { EventRuleSetRelation r -> r.ruleSetId }

            // With no rule-set filter and no more logs than bound rule sets, the group is kept as
            // it is. Otherwise distinctCallLogs keeps one log per bound rule set. Example: an
            // event bound to two rule sets with three logs goes through distinctCallLogs.
            List<CallLog> countedCallLogs = null
            // 当用户没选规则集，并且进件调用日志的大小小于等于进件绑定的规则集的大小
            if (!ruleSetId && callLogs.size() <= ruleSetSize) {
                countedCallLogs = callLogs
            } else {
                // 去重复调用日志
                countedCallLogs = distinctCallLogs(callLogs, ruleSetIds)
            }

            // Collects the kept logs of every group for lineChart, possibly several per group.
            callLogsUniq.addAll(countedCallLogs)

            // 按第一条调用日志的结果计数
            if (countedCallLogs[0].eventResult == EventResultStatus.PASS) {
                // Only the first kept log decides the group's outcome. That log always exists,
                // because groups are non-empty and distinctCallLogs returns either picked logs or
                // the whole non-empty list.
                passCount++
            } else if (countedCallLogs[0].eventResult == EventResultStatus.REFUSE) {
                refuseCount++
            }
        }

        ['passCount': passCount, 'refuseCount': refuseCount, 'totalCount': totalCount, 'callLogsUniq': callLogsUniq]
    }

    /**
     * 对日志进行去重，一个规则集应该只返回一个结果集
     * @param callLogs
     */
    public static List<CallLog> distinctCallLogs(List<CallLog> callLogs, List<Long> ruleSetIds) {
        // For each rule set it keeps one log, by preference: the first PASS, else the first HINT,
        // else the first REFUSE, else the newest log of that rule set. Example: a rule set with a
        // HINT log and a REFUSE log keeps the HINT.
        List<CallLog> distinctLogs = []

        // Groovy's List.sort with a closure reorders callLogs in place. So from the second rule
        // set on, every find scans the list newest first, and the caller's list is reordered as
        // well.
        for (Long ruleSetId : ruleSetIds) {
            // 通过
            CallLog passCallLog = callLogs.find { CallLog callLog -> callLog.ruleSetId == ruleSetId && callLog.eventResult == EventResultStatus.PASS }
            // 提示
            CallLog hintCallLog = callLogs.find { CallLog callLog -> callLog.ruleSetId == ruleSetId && callLog.eventResult == EventResultStatus.HINT }
            // 拒绝
            CallLog refuseCallLog = callLogs.find { CallLog callLog -> callLog.ruleSetId == ruleSetId && callLog.eventResult == EventResultStatus.REFUSE }
            // 其他
            CallLog otherCallLog = callLogs
                    .sort { CallLog a, CallLog b -> b.dateCreated <=> a.dateCreated }
                    .find { CallLog callLog -> callLog.ruleSetId == ruleSetId }

            // The chain stops at the first match, so at most one log is added per rule set. A rule
            // set with no logs adds nothing.
            if (passCallLog) {
                distinctLogs.add(passCallLog)
            } else if (hintCallLog) {
                distinctLogs.add(hintCallLog)
            } else if (refuseCallLog) {
                distinctLogs.add(refuseCallLog)
            } else if (otherCallLog) {
                distinctLogs.add(otherCallLog)
            }
        }
        // Reached when no bound rule set matched any log, or when the event has no bound rule set.
        // All logs are then returned, sorted in place as PASS, HINT, REFUSE, then others. Example:
        // [REFUSE, PASS] becomes [PASS, REFUSE], so overview counts a pass.
        if (distinctLogs.size() == 0) {
            distinctLogs = callLogs.sort { CallLog a, CallLog b ->
                Integer ia = statusToSeqMap.get(a.eventResult) ?: 99
                Integer ib = statusToSeqMap.get(b.eventResult) ?: 99
                // The result is negative when a ranks before b. Two unmapped statuses both rank 99
                // and compare as 0.
                ia - ib
            }
        }
        distinctLogs
    }

    /**
     * 构建折线图 x、y 轴数据
     * @param callLogs
     * @param dateBegin
     * @param dateEnd
     */
    public static Object lineChart(List<CallLog> callLogs, Date dateBegin, Date dateEnd, boolean isUser) {
        // Buckets the logs by their formatted creation day. A day's lookup below matches only when
        // formatDate gives the same string for a Date and for a LocalDate of that day.
        Map<String, List<CallLog>> callLogsGroupByDate = callLogs.groupBy { CallLog callLog ->
            DateUtils.formatDate(callLog.dateCreated)
        }

        // Both ends of the range are converted in the server's default time zone.
        LocalDate start = dateBegin.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        // end is moved one day past dateEnd, so the loop, which stops before end, still includes
        // the last day. A three-day range yields three x labels.
        LocalDate end = dateEnd.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1)

        List<String> x = []
        List<Map<String, Integer>> y = []

        // Every day in range gets an x label and a y entry, so the two lists stay equal in length
        // and aligned by index.
        for (LocalDate date = start; date.isBefore(end); date = date.plusDays(1)) {
            String sDate = DateUtils.formatDate(date)
            x.add(sDate)
            List<CallLog> callLogsOfADay = callLogsGroupByDate.get(sDate)
            if (callLogsOfADay) {

                // The logs are regrouped within each day, so a user who calls on two days counts
                // on both days.
                Map<String, List<CallLog>> callLogsOfADayGroup = isUser ? callLogsOfADay.groupBy { it.userId.toString() + '&' + it.eventId.toString() } :
                        callLogsOfADay.groupBy { it.transactionId.toString() + '&' + it.eventId.toString() }

                Integer refuseCountOfADay = 0
                // A group counts as refused when its first log, in callLogsUniq order, is REFUSE.
                callLogsOfADayGroup.each { k, v ->
                    if (v[0].eventResult == EventResultStatus.REFUSE) {
                        refuseCountOfADay++
                    }
                }
                int totalCountOfADay = callLogsOfADayGroup.size()
                y.add(['refuseCount': refuseCountOfADay, 'totalCount': totalCountOfADay])
            } else {
                // Days without logs get zero counts instead of being skipped.
                y.add(['refuseCount': 0, 'totalCount': 0])
            }
        }

        ['x': x, 'y': y]
    }

    /**
     * 规则命中率
     * @param callLogs
     */
    public Object ruleHitRate(List<CallLog> callLogs) {
        // Indexes the logs by id, so each execution log can be traced back to its call log.
        Map<Long, CallLog> callLogsMap = callLogs.collectEntries { [it.id, it] }
        // Queries execution logs in batches of 2000 call-log ids, which keeps each query's id list
        // bounded.
        List<List<CallLog>> callLogBatches = Lists.partition(callLogs, 2000)
        // [ruleId: 调用日志的Id 或者 transactionId]
        HashMultimap<Long, String> ruleHitTransactionStat = HashMultimap.create(50, 1000)
        // Both multimaps map a rule id to a set of transaction ids, falling back to the call log
        // id as text. HashMultimap ignores duplicates, so repeated executions within one
        // transaction count once.
        HashMultimap<Long, String> ruleTotalTransactionStat = HashMultimap.create(50, 1000)

        for (List<CallLog> callLogsBatch : callLogBatches) {
            List<RuleExecutionLogDTO> ruleExecutionLogs = ruleExecutionLogRepository.findByCallLogIds(callLogsBatch*.id)
            for (RuleExecutionLogDTO ruleLog : ruleExecutionLogs) {
                CallLog callLog = callLogsMap[ruleLog.callLogId]
                // Every execution adds to the total set; only HIT executions also add to the hit
                // set.
                if (ruleLog.ruleStatus == RuleResultStatus.HIT) {
                    ruleHitTransactionStat.put(ruleLog.ruleId, callLog.transactionId ?: ('' + callLog.id))
                }
                // 所有记录
                ruleTotalTransactionStat.put(ruleLog.ruleId, callLog.transactionId ?: ('' + callLog.id))
            }
        }

        // Only rules with at least one hit are reported. Ids that findAll does not return are
        // dropped from the result.
        Set<Long> hitRuleIds = ruleHitTransactionStat.keySet()
        List<Rule> hitRuleEntityList = ruleRepository.findAll(hitRuleIds)
        List hitRules = []
        for (Rule rule : hitRuleEntityList) {
            // Every hit key is also in the total set, so ruleTotalCount is at least ruleHitCount.
            // Example: a rule hit in 3 distinct transactions and run in 4 gives 3 / 4, which
            // Groovy divides to the BigDecimal 0.75.
            int ruleHitCount = ruleHitTransactionStat.get(rule.id).size()
            int ruleTotalCount = ruleTotalTransactionStat.get(rule.id).size()
            BigDecimal hitRate = 0.00
            if (ruleTotalCount != 0) {
                hitRate = ruleHitCount / ruleTotalCount
            }
            hitRules.add(['ruleId': rule.id, 'ruleName': rule.name, 'ruleCategory': rule.category, 'hitRate': hitRate])
        }

        hitRules
    }

    @RequestMapping('/hour')
    String countByHour(ModelMap model) {
        // Fills the same form data as the daily view, for the statisticsByHour view.
        prepareQueryFormData(model)
        'statisticsByHour'
    }

    /**
     * Both GET views use this to supply the form's event-type and app-type choices.
     */
    private void prepareQueryFormData(ModelMap model) {
        model.put('allEventType', eventTypeRepository.findAll())
        model.put('allAppType', appTypeRepository.findAll())
    }

    /**
     * A path id of 0 means no filter on that field.
     */
    @RequestMapping('/query/hour/{eventTypeId}/{appTypeId}/{eventId}/{ruleSetId}')
    @ResponseBody
    public Map<String, Object> queryStatOfHourWithin30Day(
            @PathVariable('eventTypeId') Long eventTypeId,
            @PathVariable('appTypeId') Long appTypeId,
            @PathVariable('eventId') Long eventId,
            @PathVariable('ruleSetId') Long ruleSetId
    ) {
        LocalDate today = LocalDate.now()
        // Starts 29 days back, so the window spans 30 calendar days including today.
        LocalDate queryStartDay = today.minusDays(29)

        // An eventTypeId of 0 turns off the event-type filter. Otherwise the type is loaded so
        // that logs can be checked against both its id and its name.
        EventType eventType = eventTypeId == 0 ? null : eventTypeRepository.findOne(eventTypeId)

        List<CallLog> callLogList = callLogRepository.findByDateCreatedGreaterThanEqual(DateUtils.toDate(queryStartDay))
        // Twelve sets keyed by hour 0 to 23: refused and total, for transactions and for users,
        // over 30 days, 7 days and today. The second create argument is only an expected-size
        // hint.
        HashMultimap<Integer, Long> transactionHourRefuseOf30Day = HashMultimap.create(24, 100)
        HashMultimap<Integer, Long> transactionHourTotalOf30Day = HashMultimap.create(24, 400)
        HashMultimap<Integer, Long> transactionHourRefuseOf7Day = HashMultimap.create(24, 20)
        HashMultimap<Integer, Long> transactionHourTotalOf7Day = HashMultimap.create(24, 60)
        HashMultimap<Integer, Long> transactionHourRefuseOfToday = HashMultimap.create(24, 5)
        HashMultimap<Integer, Long> transactionHourTotalOfToday = HashMultimap.create(24, 10)

        HashMultimap<Integer, Long> userHourRefuseOf30Day = HashMultimap.create(24, 100)
        HashMultimap<Integer, Long> userHourTotalOf30Day = HashMultimap.create(24, 400)
        HashMultimap<Integer, Long> userHourRefuseOf7Day = HashMultimap.create(24, 20)
        HashMultimap<Integer, Long> userHourTotalOf7Day = HashMultimap.create(24, 60)
        HashMultimap<Integer, Long> userHourRefuseOfToday = HashMultimap.create(24, 5)
        HashMultimap<Integer, Long> userHourTotalOfToday = HashMultimap.create(24, 10)

        // When an event type is chosen, a log is skipped if its eventTypeId is set and differs, or
        // if its eventType name differs from the type's name. A matching id alone is therefore not
        // enough.
        for (CallLog callLog : callLogList) {
            // filter
            if (eventType != null &&
                    ((callLog.eventTypeId != null && callLog.eventTypeId != eventType.id) ||
                            callLog.eventType != eventType.name)) {
                continue
            }
            if (appTypeId != 0 && callLog.applicationId != appTypeId) {
                continue
            }
            if (eventId != 0 && callLog.eventId != eventId) {
                continue
            }
            if (ruleSetId != 0 && callLog.ruleSetId != ruleSetId) {
                continue
            }
            // A log without a creation time cannot be placed in an hour.
            if (callLog.dateCreated == null) {
                continue
            }

            // handle
            LocalDateTime dateCreated = DateUtils.toLocalDateTime(callLog.dateCreated)
            // diffDays counts whole calendar days between today and the log's local date: 0 for
            // today, 6 for six days ago. Below 1 means today, and below 7 means the last seven
            // days including today; every kept log goes into the 30-day sets.
            long diffDays = today.toEpochDay() - dateCreated.toLocalDate().toEpochDay()
            int hour = dateCreated.getHour()

            // Each refused log adds the same key to the refuse set and to the total set. So for
            // any hour and window, refuse never exceeds total.
            if (callLog.eventResult == EventResultStatus.REFUSE) {
                if (diffDays < 1) {
                    // Transactions fall back to the log id as text. Users are counted by userId,
                    // so one user refused many times in the same hour counts once.
                    transactionHourRefuseOfToday.put(hour, callLog.transactionId ?: ('' + callLog.id))
                    userHourRefuseOfToday.put(hour, callLog.userId)
                }
                if (diffDays < 7) {
                    transactionHourRefuseOf7Day.put(hour, callLog.transactionId ?: ('' + callLog.id))
                    userHourRefuseOf7Day.put(hour, callLog.userId)
                }
                transactionHourRefuseOf30Day.put(hour, callLog.transactionId ?: ('' + callLog.id))
                userHourRefuseOf30Day.put(hour, callLog.userId)
            }

            if (diffDays < 1) {
                transactionHourTotalOfToday.put(hour, callLog.transactionId ?: ('' + callLog.id))
                userHourTotalOfToday.put(hour, callLog.userId)
            }
            if (diffDays < 7) {
                transactionHourTotalOf7Day.put(hour, callLog.transactionId ?: ('' + callLog.id))
                userHourTotalOf7Day.put(hour, callLog.userId)
            }
            transactionHourTotalOf30Day.put(hour, callLog.transactionId ?: ('' + callLog.id))
            userHourTotalOf30Day.put(hour, callLog.userId)
        }

        // Each entry is a list of 24 maps indexed by hour, holding the distinct refused and total
        // counts. Hours without logs give 0, because HashMultimap.get returns an empty set.
        LinkedHashMap result = [:]

        result.put('transactionHourStatOf30Day', (0..23).collect {
            [
                    'refuse': transactionHourRefuseOf30Day.get(it).size(),
                    'total' : transactionHourTotalOf30Day.get(it).size()
            ]
        })
        result.put('transactionHourStatOf7Day', (0..23).collect {
            [
                    'refuse': transactionHourRefuseOf7Day.get(it).size(),
                    'total' : transactionHourTotalOf7Day.get(it).size()
            ]
        })
        result.put('transactionHourStatOfToday', (0..23).collect {
            [
                    'refuse': transactionHourRefuseOfToday.get(it).size(),
                    'total' : transactionHourTotalOfToday.get(it).size()
            ]
        })

        result.put('userHourStatOf30Day', (0..23).collect {
            [
                    'refuse': userHourRefuseOf30Day.get(it).size(),
                    'total' : userHourTotalOf30Day.get(it).size()
            ]
        })
        result.put('userHourStatOf7Day', (0..23).collect {
            [
                    'refuse': userHourRefuseOf7Day.get(it).size(),
                    'total' : userHourTotalOf7Day.get(it).size()
            ]
        })
        result.put('userHourStatOfToday', (0..23).collect {
            [
                    'refuse': userHourRefuseOfToday.get(it).size(),
                    'total' : userHourTotalOfToday.get(it).size()
            ]
        })

        result
    }
}
