/*
 * Checks that the score bands configured on rule sets and events do not overlap, detects cycles in
 * rule-set transitions and in generic ordered pairs, decides from date and time windows whether a
 * rule set is currently active, and renders a rule set's rules as text. The score checks all turn
 * each complete min/max pair into a Guava closed Range and pass the list to the list-based
 * validScoreRange. The rendering path sorts relations by level and then either lists them flat or
 * walks the hit, not-hit and unknown child links recursively, building an indented tree.
 */
package ai.advance.jumei.util

import ai.advance.jumei.domain.Event
import ai.advance.jumei.domain.Rule
import ai.advance.jumei.domain.RuleRelation
import ai.advance.jumei.domain.RuleSet
import ai.advance.jumei.domain.RuleSetTransition
import ai.advance.jumei.enums.RuleResultStatus
import ai.advance.jumei.enums.RuleSetType

import com.google.common.collect.Range
import com.google.common.graph.GraphBuilder
import com.google.common.graph.Graphs
import com.google.common.graph.MutableGraph

import groovy.lang.Tuple2

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import javax.annotation.Nonnull

/**
 * 规则集合的工具类
 */
class RuleSetUtils {

  /**
   * 判断规则集的评分范围是否合法
   * @param ruleSet 规则集
   * @param ruleSetTransitions 规则集转移的集合，可为null
   * @return 如果range合法返回true，否则返回false
   */
  static boolean validRuleSetScoreRange(@Nonnull RuleSet ruleSet, List<RuleSetTransition> ruleSetTransitions) {
    // An inverted transition band fails at once; the others become closed ranges that are checked
    // together with the rule set's own bands.
    List transRanges = new ArrayList()
    if (ruleSetTransitions != null) {
      for (RuleSetTransition transition : ruleSetTransitions) {
        if (transition.scoreMin > transition.scoreMax) {
          return false
        }
        transRanges.add(Range.closed(transition.scoreMin, transition.scoreMax))
      }
    }
    return validScoreRange(ruleSet, transRanges)
  }

  /**
   * 判断规则集及其转出分数范围是否合法
   * @param ruleSet 规则集
   * @param transRanges 规则集的输入转出分数范围
   * @return 如果range合法返回true，否则返回false
   */
  static boolean validScoreRange(@Nonnull RuleSet ruleSet, List<Range> transRanges) {
    List allRanges = new ArrayList()
    // A band is only checked when both ends are set, so a band with just one end is ignored.
    if (ruleSet.refuseScoreMin != null && ruleSet.refuseScoreMax != null) {
      if (ruleSet.refuseScoreMin > ruleSet.refuseScoreMax) {
        return false
      }
      allRanges.add(Range.closed(ruleSet.refuseScoreMin, ruleSet.refuseScoreMax))
    }
    if (ruleSet.passScoreMin != null && ruleSet.passScoreMax != null) {
      if (ruleSet.passScoreMin > ruleSet.passScoreMax) {
        return false
      }
      allRanges.add(Range.closed(ruleSet.passScoreMin, ruleSet.passScoreMax))
    }
    if (ruleSet.hintScoreMin != null && ruleSet.hintScoreMax != null) {
      if (ruleSet.hintScoreMin > ruleSet.hintScoreMax) {
        return false
      }
      allRanges.add(Range.closed(ruleSet.hintScoreMin, ruleSet.hintScoreMax))
    }
    if (transRanges != null) {
      allRanges.addAll(transRanges)
    }
    return validScoreRange(allRanges)
  }

  /**
   * 判断一些分数范围是否合法
   * @param scoreRanges 要判断的分数范围的集合
   * @return 如果range合法返回true，否则返回false
   */
  static boolean validScoreRange(@Nonnull List<Range> scoreRanges) {
    // 相同的范围不视为相等，都保留在集合中
    SortedSet ranges = new TreeSet(new Comparator<Range>() {
      @Override
      int compare(Range o1, Range o2) {
        int diff = o1.lowerEndpoint() <=> o2.lowerEndpoint()
        if (diff != 0) {
          return diff
        }
        diff = o1.upperEndpoint() <=> o2.upperEndpoint()
        if (diff != 0) {
          return diff
        }
        return -1
      }
    })
    ranges.addAll(scoreRanges)
    Range[] rangeArray = new Range[ranges.size()]
    ranges.toArray(rangeArray)
    // Closed ranges that merely touch are also connected, so [0,10] and [10,20] fail while [0,10]
    // and [11,20] pass. An empty or single-element list returns true.
    for (int i = 0; i < rangeArray.length; i++) {
      Range curRange = rangeArray[i]
      // 如果存在两相邻的分数范围相连
      if (i < rangeArray.length - 1 && curRange.isConnected(rangeArray[i + 1])) {
        return false
      }
    }
    return true
  }

  /**
   * 判断分数范围是否合法
   * @param event 要判断的event事件
   * @return 如果range合法返回true，否则返回false
   */
  static boolean validEventScoreRange(@Nonnull Event event) {
    // Same pairwise check as for rule sets, but without any transition ranges.
    List scoreRanges = new ArrayList()
    if (event.refuseScoreMin != null && event.refuseScoreMax != null) {
      if (event.refuseScoreMin > event.refuseScoreMax) {
        return false
      }
      scoreRanges.add(Range.closed(event.refuseScoreMin, event.refuseScoreMax))
    }
    if (event.passScoreMin != null && event.passScoreMax != null) {
      if (event.passScoreMin > event.passScoreMax) {
        return false
      }
      scoreRanges.add(Range.closed(event.passScoreMin, event.passScoreMax))
    }
    if (event.hintScoreMin != null && event.hintScoreMax != null) {
      if (event.hintScoreMin > event.hintScoreMax) {
        return false
      }
      scoreRanges.add(Range.closed(event.hintScoreMin, event.hintScoreMax))
    }
    return validScoreRange(scoreRanges)
  }

  /**
   * 判断规则集之间的审批流程中是否含有环状结构
   * @param ruleSetTransitions 规则集转移的集合
   * @return 如果含有环状结构返回true，否则返回false
   */
  static boolean hasCycle(@Nonnull List<RuleSetTransition> ruleSetTransitions) {
    // Each transition adds a directed edge from source set to destination set; an empty list gives
    // an empty graph and false.
    MutableGraph graph = GraphBuilder.directed().build()
    ruleSetTransitions.each {
      graph.putEdge(it.srcSetID, it.dstSetID)
    }
    return Graphs.hasCycle(graph)
  }

  /**
   * 判断有序对的集合中是否含有环状结构
   * @param tuple2List 有序对的集合
   * @return 如果含有环状结构，返回true；否则返回false
   */
  static boolean hasCycleTuple2List(@Nonnull List<Tuple2> tuple2List) {
    // Each pair adds an edge from its first to its second element, so (A,B),(B,A) is a cycle.
    MutableGraph graph = GraphBuilder.directed().build()
    tuple2List.each {
      graph.putEdge(it.first, it.second)
    }
    return Graphs.hasCycle(graph)
  }

  static boolean isEnabled(RuleSet ruleSet) {
    // Evaluates against the current system clock.
    return isEnabled(ruleSet, LocalDateTime.now())
  }

  static boolean isEnabled(RuleSet ruleSet, LocalDateTime now) {
    // Both date bounds are inclusive and compared by calendar day, so the end date counts as
    // active for the whole day.
    if (ruleSet.dateBegin != null) {
      LocalDate dateBegin = DateUtils.toLocalDate(ruleSet.dateBegin)
      if (now.toLocalDate().isBefore(dateBegin)) {
        return false
      }
    }
    if (ruleSet.dateEnd != null) {
      LocalDate dateEnd = DateUtils.toLocalDate(ruleSet.dateEnd)
      if (now.toLocalDate().isAfter(dateEnd)) {
        return false
      }
    }
    // The time window applies on every day inside the date range. For example, with start 09:00
    // and stop 18:00, 18:00:30 is rejected and 18:00:00 is accepted.
    if (ruleSet.timeStart != null) {
      LocalTime timeStart = DateUtils.toLocalTime(ruleSet.timeStart)
      if (now.toLocalTime().isBefore(timeStart)) {
        return false
      }
    }
    // A stop time of exactly 00:00:00 is treated as having no stop limit.
    if (ruleSet.timeStop != null && !DateUtils.isTime000000(ruleSet.timeStop)) {
      LocalTime timeStop = DateUtils.toLocalTime(ruleSet.timeStop)
      if (now.toLocalTime().isAfter(timeStop)) {
        return false
      }
    }
    return true
  }

  static String renderRulesDetailToString(RuleSetType type, List<RuleRelation> relations, List<Rule> rules) {
    // This sorts the caller's list in place by level.
    relations.sort { a, b -> a.level <=> b.level }
    Map ruleIdMap = rules.collectEntries { [it.id, it] }
    if (type == RuleSetType.PRIORITY) {
      // Priority sets give one line per relation in level order; a relation whose rule is missing
      // from rules gets the deleted-rule placeholder.
      List sortedRules = relations.collect {
        ruleIdMap[it.ruleId]
      }
      return sortedRules.collect {
        if (it != null) {
          "$it.id. $it.name"
        } else {
          "该规则已被删除"
        }
      }.join(Constant.LINE_END)
    }

    // The tree starts at the lowest-level relation, so relations must not be empty.
    RuleRelation firstRelation = relations.first()

    StringBuilder strBuf = new StringBuilder(rules.size() * 32)
    // 记录每个关系是由上一规则的哪种结果状态引出的
    LinkedHashMap relationLeadingStatusMap = [:]
    renderRulesDetailString(strBuf, firstRelation, relations, ruleIdMap, relationLeadingStatusMap)
    // Removes only the line ending written after the last rendered rule.
    if (strBuf.length() > Constant.LINE_END.length() && Constant.LINE_END.equals(strBuf.substring(strBuf.length() - Constant.LINE_END.length()))) {
      strBuf.setLength(strBuf.length() - Constant.LINE_END.length())
    }
    return strBuf.toString()
  }

  private static void renderRulesDetailString(StringBuilder strBuf,
                                              RuleRelation relation,
                                              List<RuleRelation> relations,
                                              Map<Long, Rule> ruleIdMap,
                                              Map<RuleRelation, RuleResultStatus> relationLeadingStatusMap) {
    int level = relation.level
    // Four spaces of indent per level; child lines are prefixed with the result status that led to
    // them, e.g. "    HIT: 12. name".
    strBuf.append(" " * (level * 4))
    if (level != 0 && relationLeadingStatusMap[relation]) {
      strBuf.append(relationLeadingStatusMap[relation]).append(": ")
    }
    Rule rule = ruleIdMap.get(relation.ruleId)
    if (rule != null) {
      strBuf.append(rule.id).append(". ").append(rule.name).append(Constant.LINE_END)
    } else {
      strBuf.append("该规则已被删除").append(Constant.LINE_END)
    }

    // Children are visited in the enum's declaration order, so the output order follows that
    // order.
    for (status in RuleResultStatus.values()) {
      Long nextRuleId = 0L
      switch (status) {
        case RuleResultStatus.HIT:
          nextRuleId = relation.hitChildRuleId
          break
        case RuleResultStatus.NOT_HIT:
          nextRuleId = relation.notHitChildRuleId
          break
        case RuleResultStatus.UNKNOWN:
          nextRuleId = relation.unknownChildRuleId
          break
      }
      // A null or 0 child id means no branch for this status.
      if (!nextRuleId) {
        continue
      }
      // Only a relation one level deeper that has not been claimed yet is used, so two branches
      // pointing to the same rule at one level map to separate relations.
      def nextRelation = relations.find {
        it.level == relation.level + 1 && it.ruleId == nextRuleId && !relationLeadingStatusMap[it]
      }
      // If no matching relation is found, only this status is skipped.
      if (!nextRelation) {
        continue
      }
      // Recording the status before recursing marks the relation as used and gives the child its
      // prefix.
      relationLeadingStatusMap[nextRelation] = status
      renderRulesDetailString(strBuf, nextRelation, relations, ruleIdMap, relationLeadingStatusMap)
    }

  }

}
