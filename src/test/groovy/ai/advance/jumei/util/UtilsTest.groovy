/*
 * The utilities the jobs rest on: event score ranges, rule-set date and time windows, the field
 * list of an expression and the date patterns of the statistics.
 */
package ai.advance.jumei.util

import ai.advance.jumei.domain.Event
import ai.advance.jumei.domain.RuleSet
import com.alibaba.fastjson.JSON
import java.sql.Time
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeParseException
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class UtilsTest {

    @Test
    void eventScoreRangesMustNotTouchOrBeInverted() {
        // The base ranges pass 0–29, hint 30–79 and refuse 80–1000 are adjacent but do not touch.
        Closure<Boolean> valid = { Map ranges ->
            RuleSetUtils.validEventScoreRange(new Event([refuseScoreMin: 80, refuseScoreMax: 1000, passScoreMin: 0,
                    passScoreMax: 29, hintScoreMin: 30, hintScoreMax: 79] + ranges))
        }
        assert valid([:])
        // hintScoreMax 80 touches refuseScoreMin 80.
        assert !valid(hintScoreMax: 80)
        // The pass range is inverted: 29 is above 28.
        assert !valid(passScoreMin: 29, passScoreMax: 28, hintScoreMin: 50)
        // It is accepted even though 500 lies past refuseScoreMin 80, once hintScoreMin is null.
        assert valid(hintScoreMin: null, hintScoreMax: 500)
    }

    @Test
    void ruleSetsAreEnabledInsideTheirDateAndTimeWindows() {
        LocalDateTime now = LocalDateTime.of(2026, 12, 24, 18, 0, 30)
        Closure<Boolean> enabled = { Map window -> RuleSetUtils.isEnabled(new RuleSet(window), now) }
        assert enabled([:])
        // A dateEnd at midnight of today still enables at 18:00:30, so the end date counts for the
        // whole day.
        assert enabled(dateBegin: java.sql.Date.valueOf('2026-12-24'), dateEnd: DateUtils.parseFullDateTime('2026-12-24 00:00:00'))
        assert !enabled(dateBegin: java.sql.Date.valueOf('2026-12-25'))
        assert !enabled(dateEnd: java.sql.Date.valueOf('2026-12-23'))
        // A start equal to now is inside the window, and a stop of 00:00:00 does not close it.
        assert enabled(timeStart: Time.valueOf('18:00:30'), timeStop: Time.valueOf('00:00:00'))
        // This start's date is earlier, yet it is one second after now's time of day and disables
        // the set. So only the time of day is compared.
        assert !enabled(timeStart: DateUtils.parseFullDateTime('2026-01-01 18:00:31'))
        assert !enabled(timeStop: Time.valueOf('18:00:00'))
    }

    @Test
    void expressionsFlattenToTheirLeavesOncePerField() {
        // The leaves are field 1 with 'a', field 2, and field 1 with 'b'. Only the first leaf of
        // each field is kept.
        def expr = JSON.parseObject('{"or":[{"field_id":1,"threshold_value":"a"},{"and":[{"field_id":2},{"field_id":1,"threshold_value":"b"}]}]}')
        assert RuleUtils.flattenExprJsonUniqueByField(expr).collect { [it.field_id, it.threshold_value] } == [[1, 'a'], [2, null]]
        // An 'and' whose value is not a list adds no leaves.
        assert RuleUtils.flattenExprJsonUniqueByField(JSON.parseObject('{"or":[{"field_id":1},{"and":3}]}'))*.field_id == [1]
        assert RuleUtils.flattenExprJsonUniqueByField(null) == []
    }

    @Test
    void datesParseAndFormatInFixedPatterns() {
        Date end = DateUtils.parseFullDateTime('2026-12-24 23:59:59')
        assert [DateUtils.formatDate(end), DateUtils.formatDate(LocalDate.of(2026, 1, 2)), DateUtils.toLocalDateTime(end).second] == ['2026-12-24', '2026-01-02', 59]
        // An empty string parses to null, and a null date formats to null.
        assert [DateUtils.parseFullDateTime(''), DateUtils.formatDate((Date) null)] == [null, null]
        // The pattern requires a two-digit hour, so '9:00:00' is rejected.
        shouldFail(DateTimeParseException) { DateUtils.parseFullDateTime('2026-12-24 9:00:00') }
    }
}
