/*
 * Runs each job of the program through the application as Spring joins it, on an in-memory
 * database loaded with example/seed.sql, with the feature sources pointed at a FeatureServer.
 * Each test rolls back.
 */
package ai.advance.jumei

import ai.advance.jumei.util.Constant
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import javax.persistence.EntityManager
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.context.jdbc.Sql
import org.springframework.test.context.junit4.SpringRunner
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.RequestBuilder
import org.springframework.transaction.annotation.Transactional

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post

@RunWith(SpringRunner)
@SpringBootTest(properties = [
        'spring.datasource.url=jdbc:h2:mem:jumei;MODE=MySQL',
        'spring.datasource.driver-class-name=org.h2.Driver',
        'spring.jpa.database-platform=org.hibernate.dialect.H2Dialect'])
@AutoConfigureMockMvc
@Transactional
@Sql('file:example/seed.sql')
class ApplicationTest {
    /**
     * A single server serves the whole class, so what it records is cleared before each test.
     * Changes made to its users map are not cleared.
     */
    static FeatureServer features = new FeatureServer()

    @Autowired
    MockMvc mvc
    @Autowired
    JdbcTemplate jdbc
    @Autowired
    EntityManager entityManager

    /**
     * Runs after the seed. It sends every source's requests to the test server, adds event type 2
     * for new events to bind to, and adds the superuser that the session name 'admin' resolves to.
     */
    @Before
    void pointSourcesAtTheFeatureServer() {
        jdbc.update('update feature_source set url = ?', features.url)
        jdbc.update('insert into event_type (id, name) values (?, ?)', 2, 'card')
        jdbc.update('insert into user (id, username, is_super) values (?, ?, ?)', 1, 'admin', 1)
        features.requests.clear()
        features.paths.clear()
    }

    /**
     * The body is parsed whatever the HTTP status is, so error replies can be compared as maps
     * too.
     */
    private def fetch(RequestBuilder request) {
        new JsonSlurper().parseText(mvc.perform(request).andReturn().response.contentAsString)
    }

    private def fetch(String url) {
        fetch(get(url))
    }

    /**
     * With superuser set, the request carries the session attribute that CurrentUser reads. It
     * then finds 'admin', inserted with is_super 1. Without it there is no user, and so no
     * superuser.
     */
    private def postJson(String url, Map body, boolean superuser = false) {
        def request = post(url).contentType(MediaType.APPLICATION_JSON).content(JsonOutput.toJson(body))
        fetch(superuser ? request.sessionAttr(Constant.JUMEI_USERINFO, 'admin') : request)
    }

    /**
     * Flushing first makes writes still pending in JPA visible to the JDBC query. Each row gives
     * one value, so the result is a plain list.
     */
    private List column(String sql, Object... args) {
        entityManager.flush()
        jdbc.queryForList(sql, Object, args)
    }

    /**
     * The defaults are a valid event: pass 0–29, hint 30–99 and refuse 100–1000 are adjacent
     * without touching. The given values replace matching keys, because the map on the right of +
     * wins.
     */
    private static Map eventJson(Map values) {
        [name: 'card application', eventType: 2, appType: 1, scoreOperator: 'SUM', refuseScoreMin: 100, refuseScoreMax: 1000,
         passScoreMin: 0, passScoreMax: 29, hintScoreMin: 30, hintScoreMax: 99, ruleSets: [[ruleSetId: 1], [ruleSetId: 2]]] + values
    }

    @Test
    void callRuleScoresEachUserAndLogsTheCalls() {
        assert fetch('/api/v1/callRule?uid=100658239&transactionId=t1&event=loan') ==
                [code: 200, errorMsg: '', data: [id: 1, name: 'loan application', score: 0, status: 'PASS']]
        assert fetch('/api/v1/callRule?uid=200000001&transactionId=t2&event=loan').data.subMap('score', 'status') == [score: 100, status: 'REFUSE']
        assert fetch('/api/v1/callRule?uid=200000002&transactionId=t3&event=loan').data.subMap('score', 'status') == [score: 60, status: 'HINT']
        assert column('select event_result from call_log order by transaction_id') == ['PASS', 'REFUSE', 'HINT']
        // The total counts rule_execution_log rows across all three calls.
        assert column('select count(*) from rule_execution_log') == [2 + 1 + 4]
    }

    @Test
    void callRuleRefusesMissingParametersAndUnknownEvents() {
        // Each of the first three queries lacks one of uid, transactionId and event, the fourth
        // names no event, and the fifth asks for 'card'. Each expected code pairs with the query
        // in the same position.
        assert ['uid=1&transactionId=t', 'uid=1&event=loan', 'transactionId=t&event=loan', 'uid=1&transactionId=t&event=none', 'uid=1&transactionId=t&event=card']
                .collect { fetch("/api/v1/callRule?$it").code } == [400, 400, 400, 404, 600]
        // None of these refusals writes a call_log row.
        assert column('select count(*) from call_log') == [0]
    }

    @Test
    void callRuleLogsAnErrorWhenTheFeatureSourceFails() {
        // The test server answers code 404 for a user id it has no data for. The call then fails
        // with code 500 but is still logged, as ERROR.
        assert fetch('/api/v1/callRule?uid=999&transactionId=t9&event=loan').code == 500
        assert column('select event_result from call_log where user_id = ?', '999') == ['ERROR']
    }

    @Test
    void eventTestWalksThePriorityListThenTheTreeByTransition() {
        assert fetch('/event/test/1').result.status == 'PASS'
        Map result = fetch('/event/test/1/200000002').result
        Map ruleSet = result.ruleSetResults[0]
        // The rule set reports the score of the set it moved to (30) in linkedRuleSetScores, next
        // to its own result.
        assert [result.status, result.score, ruleSet.status, ruleSet.linkedRuleSetScores] == ['HINT', 60, 'HINT', [30]]
        // Rules 1 and 3 come first, then 2 and 4, in the order the priority list and the tree
        // reached them.
        assert ruleSet.ruleResults.collect { [it.id, it.status] } == [[1, 'NOT_HIT'], [3, 'HIT'], [2, 'NOT_HIT'], [4, 'HIT']]
    }

    @Test
    void aMissingFieldValueGivesUnknownAndItsScore() {
        // User 300 has a city but no other profile values, so a rule on a missing profile field
        // gives UNKNOWN.
        features.users['300'] = [profile: [city: 'Remote'], credit: [score: 400, blacklisted: false]]
        Map ruleSet = fetch('/event/test/1/300').result.ruleSetResults[0]
        assert ruleSet.ruleResults.collect { [it.id, it.status, it.score] } ==
                [[1, 'UNKNOWN', 10], [3, 'HIT', 30], [2, 'NOT_HIT', 0], [4, 'UNKNOWN', 0]]
        assert ruleSet.totalScore == 40
    }

    @Test
    void chargeableSourcesAreFetchedOnlyWhenARuleNeedsThem() {
        fetch('/event/test/1/200000001')
        // The server records one dataKey list per request. Here a single request asked only for
        // 'profile'.
        assert features.requests == [['profile']]
        fetch('/event/test/1/100658239')
        // This user's rules needed the credit source as well. It was fetched in a request of its
        // own, after the profile one.
        assert features.requests == [['profile'], ['profile'], ['credit']]
    }

    @Test
    void theBatchGoesToTheNonChargeableSourcesUrl() {
        // This flips every source's chargeable flag and ends each url with the source id, so the
        // request path shows which source got the batch.
        jdbc.update('update feature_source set chargeable = not chargeable, url = concat(url, id)')
        fetch('/event/test/1/200000001')
        // '/features2/200000001' is source 2's url followed by the user id, so the batch went to
        // credit, now the non-chargeable source.
        assert [features.requests[0], features.paths[0]] == [['credit'], '/features2/200000001']
    }

    @Test
    void eventsAreListedAndFound() {
        assert fetch('/event/listEvent')*.name == ['loan application']
        assert fetch('/event/list/by/eventType/1/appType/1')*.id == [1]
        assert fetch('/event/list/by/eventType/2/appType/1') == []
        assert fetch('/event/getEventId/by/loan application') == 1
    }

    @Test
    void aSuperusersEventSavesApplyAtOnce() {
        Map reply = postJson('/event/save', eventJson([:]), true)
        assert reply.isAudit == false
        // A superuser's save is written at once, with one relation row per listed rule set, in the
        // listed order.
        assert column('select rule_set_id from event_rule_set_relation where event_id = ?', reply.id) == [1L, 2L]
        // Saving id 1 again replaces its relations. Only rule set 2 remains, as the next query
        // checks.
        assert postJson('/event/save', eventJson(id: 1, name: 'loan', eventType: 1, ruleSets: [[ruleSetId: 2]]), true) == [id: 1, isAudit: false]
        assert column('select name from business_event order by id') == ['loan', 'card application']
        assert column('select rule_set_id from event_rule_set_relation where event_id = ?', 1) == [2L]
    }

    @Test
    void savingAnEventIsRefusedForATakenTypeOrTouchingScoreRanges() {
        // Event type 1 is already bound to the seeded 'loan' event.
        assert postJson('/event/save', eventJson(eventType: 1), true).message.contains('"loan"已经绑定到其他事件')
        // hintScoreMax 100 equals refuseScoreMin 100, so the ranges touch. The same check applies
        // when saving an existing event id.
        assert postJson('/event/save', eventJson(hintScoreMax: 100), true).message == '分值范围设置错误'
        assert postJson('/event/save', eventJson(id: 1, eventType: 2, hintScoreMax: 100), true).message == '分值范围设置错误'
        // None of the refused saves added or changed an event row.
        assert column('select count(*) from business_event') == [1]
    }

    @Test
    void otherUsersEventChangesWaitForAuditEvenAskedAsSystem() {
        // No user is in the session, so even with system=true the change only waits for audit.
        assert postJson('/event/save?system=true', eventJson([:])) == [isAudit: true]
        assert postJson('/event/save?system=true', eventJson(id: 1, eventType: 1)) == [isAudit: true]
        assert fetch(post('/event/delete/1?system=true')) == [isAudit: true]
        // Each of the three requests left one operation_log row, in request order.
        assert column('select type from operation_log order by id') == ['ADD', 'CHANGE', 'DELETE']
        // The only event left is the seeded one, unchanged.
        assert column('select name from business_event') == ['loan application']
    }

    @Test
    void aSuperuserDeletingAnEventRemovesItsRuleSetRelations() {
        assert fetch(post('/event/delete/1').sessionAttr(Constant.JUMEI_USERINFO, 'admin')) == [isAudit: false, ok: true]
        // The two counts are put into one list, so this checks that both tables are empty.
        assert column('select count(*) from business_event') + column('select count(*) from event_rule_set_relation') == [0, 0]
    }

    @Test
    void eventsExportAsAWorkbook() {
        byte[] file = mvc.perform(get('/event/list/export')).andReturn().response.contentAsByteArray
        // Row 1 of the first sheet is read as the seeded event.
        def row = WorkbookFactory.create(new ByteArrayInputStream(file)).getSheetAt(0).getRow(1)
        // Cell 3 shows the operator's text ('max'), and each score range is written as '[min,
        // max]'.
        assert (0..7).collect { row.getCell(it).stringCellValue } == ['loan', 'web', 'loan application', 'max', '[100, 1000]', '[0, 29]', '[30, 99]', 'basic checks']
    }

    @Test
    void featureSourcesAreSavedWithTheirFieldsAndLogged() {
        Map reply = postJson('/source/save', [name: 'extra', url: features.url, method: 'POST', chargeable: true,
                fieldList: [[name: 'income', type: 'DOUBLE', status: 'ACTIVE'], [name: 'job', type: 'STRING', status: 'ACTIVE']]])
        List fields = fetch("/field/list/by/fs/$reply.id")
        assert fields*.name == ['income', 'job']
        // In one save, field 0 is renamed, a new field is added and 'job' is deleted.
        assert postJson('/source/save', [id: reply.id, name: 'extra', method: 'POST', toDeleteFieldIds: [fields[1].id],
                fieldList: [[id: fields[0].id, name: 'salary', type: 'DOUBLE', status: 'ACTIVE'], [name: 'age', type: 'INTEGER', status: 'ACTIVE']]]) == [id: reply.id]
        assert fetch("/field/list/by/fs/$reply.id")*.name == ['salary', 'age']
        // Every field in fieldList is logged under CHANGE on an update, including the new 'age'.
        // Deletions are logged after them.
        assert column('select concat(type, content_name) from operation_log order by id') ==
                ['ADDincome', 'ADDjob', 'CHANGEsalary', 'CHANGEage', 'DELETEjob']
    }

    @Test
    void featureSourcesKeepFieldsThatRulesUse() {
        // One of fields 2 and 1 is still used by a rule, so the whole deletion is refused.
        assert postJson('/source/save', [id: 1, name: 'profile', toDeleteFieldIds: [2, 1]]).message == '不能删除还在使用的规则字段'
        // Neither field was deleted.
        assert fetch('/field/list/by/fs/1')*.name == ['age', 'city']
    }

    @Test
    void featureSourcesAreListedSearchedAndDeleted() {
        assert fetch('/source/listAll')*.name == ['profile', 'credit']
        // The search text 'i' on source 1 matches 'city' but not 'age'.
        assert fetch('/source/search/i?featureSourceId=1&page=0&limit=5').result*.name == ['city']
        // This refusal arrives as a flash attribute on a redirect, not as JSON.
        assert mvc.perform(get('/source/delete/2')).andReturn().flashMap.message == '不能删除还在使用的规则字段'
        // With no rule pointing at a field any more, source 2 can be deleted.
        jdbc.update('update rule set field_id = null')
        def result = mvc.perform(get('/source/delete/2')).andReturn()
        assert result.response.redirectedUrl == '/source/list'
        assert result.flashMap.message == 'Success delete feature source.'
        // Deleting the source also removed its fields.
        assert fetch('/source/listAll')*.name == ['profile'] && fetch('/field/list/by/fs/2') == []
    }

    @Test
    void allFieldsCarryTheirSourceName() {
        assert fetch('/field/listAll').collect { [it.name, it.featureSourceName] } ==
                [['age', 'profile'], ['city', 'profile'], ['score', 'credit'], ['blacklisted', 'credit']]
    }

    @Test
    void dataSourcesRegisterByFormAndByApi() {
        Map source = fetch(post('/data-source/register').param('name', 'bank').param('url', features.url).param('chargeable', 'true'))
        Map field = fetch(post('/data-source/add_field').param('featureSourceId', "$source.id").param('name', 'debt').param('type', 'DOUBLE'))
        // A field added through the form without a status comes back ACTIVE.
        assert field.status == 'ACTIVE'
        assert fetch("/field/list/by/fs/$source.id")*.name == ['debt']

        Map api = [dataKey: 'tax', url: features.url, source: 'api', chargeable: false, fields: [[name: 'paid', type: 'BOOLEAN']]]
        assert postJson('/data-source/register_api', api) == [errcode: 200, errmsg: 'success']
        Long taxId = fetch('/source/listAll').find { it.name == 'tax' }.id
        List paid = fetch("/field/list/by/fs/$taxId")
        // Pending writes are flushed and every source and field is backdated. The persistence
        // context is then cleared, so the next request reads the backdated rows and not cached
        // entities.
        entityManager.flush()
        jdbc.batchUpdate("update feature_source set date_created = '2020-01-01'", "update feature_field set date_created = '2020-01-01'")
        entityManager.clear()
        // Registering the same dataKey again changes the type of 'paid' and adds 'owed'.
        api.fields = [[name: 'paid', type: 'STRING'], [name: 'owed', type: 'DOUBLE']]
        postJson('/data-source/register_api', api)
        // Only 'owed' is newer than the backdating, so the source and 'paid' were updated in
        // place, not created again.
        assert column("select name from feature_source where date_created > '2020-01-01' union select name from feature_field where date_created > '2020-01-01'") == ['owed']
        // 'paid' keeps its id, and 'owed' takes the next one.
        assert fetch("/field/list/by/fs/$taxId").collect { [it.id, it.name, it.type] } ==
                [[paid[0].id, 'paid', 'STRING'], [paid[0].id + 1, 'owed', 'DOUBLE']]
        assert fetch('/source/listAll')*.name.count('tax') == 1

        // A blank dataKey or url makes the API registration fail with HTTP 400.
        ['dataKey', 'url'].each { key ->
            def request = post('/data-source/register_api').contentType(MediaType.APPLICATION_JSON).content(JsonOutput.toJson(api + [(key): '']))
            assert mvc.perform(request).andReturn().response.status == 400
        }
    }

    @Test
    void statisticsCountTheCallsByDayAndByHour() {
        // This makes three engine calls: one for 100658239 and two for 200000001, as transactions
        // t0, t1 and t2.
        ['100658239', '200000001', '200000001'].eachWithIndex { user, i -> fetch("/api/v1/callRule?uid=$user&transactionId=t$i&event=loan") }
        // This adds a fourth call_log row for another user and transaction, written directly.
        jdbc.update("insert into call_log (id, event_id, event_type_id, application_id, event_result, user_id, transaction_id, date_created) values (1000, 91, 1, 1, 'PASS', '10065823', 't', now())")
        String today = new Date().format('yyyy-MM-dd')
        Map day = postJson('/statistics/day', [eventTypeId: 1, appTypeId: 1, dateBegin: today, dateEnd: today])
        // There are 3 distinct user ids, and 1 of them (200000001) was refused. There are 4
        // transaction rows, and 2 of them are refused, both from 200000001.
        assert day.subMap('totalCountByUserId', 'refuseCountByUserId', 'totalCountByTransactionId', 'refuseCountByTransactionId') ==
                [totalCountByUserId: 3, refuseCountByUserId: 1, totalCountByTransactionId: 4, refuseCountByTransactionId: 2]
        assert day.yByUserId == [[refuseCount: 1, totalCount: 3]]
        Map hour = fetch('/statistics/query/hour/0/0/0/0')
        // All four of today's rows fall in the bucket of the current hour.
        assert hour.transactionHourStatOfToday[new Date().hours] == [refuse: 2, total: 4]
    }

    @Test
    void eachPageOpens() {
        // Each page must return 200 and contain a text that comes from the seed data.
        ['/event/list': 'loan application', '/event/new': 'basic checks', '/event/1': 'credit tree', '/event/show/1': 'disabled',
         '/source/list': 'profile', '/source/new': 'INTEGER', '/source/1': 'city', '/field/list': 'blacklisted',
         '/statistics/day': 'loan', '/statistics/hour': 'web'].each { url, text ->
            def response = mvc.perform(get(url)).andReturn().response
            assert response.status == 200 && response.contentAsString.contains(text)
        }
    }
}
