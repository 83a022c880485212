/*
 * Serves the event admin pages and JSON endpoints: listing, editing, saving, deleting and
 * exporting events, each tied to an event type, an app type and a set of rule sets through
 * relation rows. Save and delete write to the repositories directly only for a superuser or when
 * the request attribute system is true; otherwise they only record a pending audit entry through
 * the operation log service. The edit and show pages get their reference data from
 * prepareEditPageData, which also computes each rule set's maximum reachable score by walking rule
 * set transitions recursively. Test endpoints build a rules engine from the application context
 * and fire an event, and the export endpoint streams an xlsx sheet with one row per event.
 */
package ai.advance.jumei.controller

import ai.advance.jumei.core.EventResult
import ai.advance.jumei.core.RulesEngine
import ai.advance.jumei.core.RulesEngineBuilder
import ai.advance.jumei.domain.Event
import ai.advance.jumei.domain.EventRuleSetRelation
import ai.advance.jumei.domain.RuleSet
import ai.advance.jumei.domain.RuleSetTransition
import ai.advance.jumei.enums.AuditStatusType
import ai.advance.jumei.enums.ContentType
import ai.advance.jumei.enums.EventScoreOperator
import ai.advance.jumei.enums.OperationType
import ai.advance.jumei.repository.AppTypeRepository
import ai.advance.jumei.repository.EventRepository
import ai.advance.jumei.repository.EventRuleSetRelationRepository
import ai.advance.jumei.repository.EventTypeRepository
import ai.advance.jumei.repository.RuleSetRepository
import ai.advance.jumei.repository.RuleSetTransitionRepository
import ai.advance.jumei.service.OperationLogService
import ai.advance.jumei.session.CurrentUser
import ai.advance.jumei.util.Constant
import ai.advance.jumei.util.RuleSetUtils

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import groovy.transform.CompileStatic
import groovy.transform.PackageScope

import javax.persistence.EntityManager
import javax.persistence.FlushModeType
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.transaction.Transactional

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Controller
import org.springframework.ui.ModelMap
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestAttribute
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.servlet.view.document.AbstractXlsxView

@CompileStatic
@Controller
@RequestMapping("/event")
class EventController {

	@Autowired
	ApplicationContext context
	@Autowired
	EventRepository eventRepository
	@Autowired
	EventRuleSetRelationRepository eventRuleSetRelationRepository
	@Autowired
	RuleSetRepository ruleSetRepository
	@Autowired
	RuleSetTransitionRepository ruleSetTransitionRepository
	@Autowired
	AppTypeRepository appTypeRepository
	@Autowired
	EventTypeRepository eventTypeRepository
	@Autowired
	EntityManager entityManager
	@Autowired
    OperationLogService operationLogService

	private static final transient Logger log = LoggerFactory.getLogger(EventController.class)


	@RequestMapping("/list")
	String list(ModelMap model, @RequestParam(defaultValue = "1", name = "page") Integer page) {
		// The page parameter is 1-based and PageRequest is 0-based, so page 1 maps to index 0;
		// sorting by id descending puts the newest events first.
		Page pageModel = eventRepository.findAll(new PageRequest(page-1, Constant.PAGE_SIZE, Sort.Direction.DESC, "id"))
		model.put("eventList", pageModel.getContent())
		model.put("totalPage", pageModel.getTotalPages())
		// Converts the 0-based page number back to the 1-based form the view uses.
		model.put("curPage", pageModel.number+1)
		return "eventList"
	}

	@RequestMapping("/listEvent")
	@ResponseBody
	List<Event> listAllEvent() {
		return eventRepository.findAll()
	}

	@RequestMapping("/getEventId/by/{eventType}")
	@ResponseBody
	Long findIdByEventType(@PathVariable("eventType") String eventType){
		eventRepository.findIdByName(eventType)
	}

	@RequestMapping("/list/by/eventType/{eventTypeId}/appType/{appTypeId}")
	@ResponseBody
	List<Event> listByEventTypeAndAppType(@PathVariable("eventTypeId") Long eventTypeId, @PathVariable("appTypeId") Long appTypeId) {
		return eventRepository.findByEventTypeIdAndAppTypeId(eventTypeId, appTypeId)
	}

	@RequestMapping("/new")
	String toNew(ModelMap model){
		// An empty map lets the shared "event" template render a blank form, so new and edit can
		// use the same view.
		model.put("event", [:])
		prepareEditPageData(model)
		return "event"
	}

	/**
	 * Builds all reference data for the event form, including rule sets whose maxScore has been
	 * filled in by calcRuleSetMaxScore.
	 */
	private void prepareEditPageData(ModelMap modelMap) {
		Iterable allEventTypes = eventTypeRepository.findAll()
		modelMap.put("all_event_types", allEventTypes)
		Iterable allAppTypes = appTypeRepository.findAll()
		modelMap.put("all_app_types", allAppTypes)
		List allRuleSets = ruleSetRepository.findAll()
		// Both lookups are built once so the recursive score walk needs no further queries: rule
		// sets by id, and transitions by source set id.
		Map idRuleSetMap = allRuleSets.collectEntries {[((RuleSet) it).id, it]}
		Map groupedTransitions = ruleSetTransitionRepository.findAll().groupBy {it.srcSetID}
		// 计算规则集的最大分值
		allRuleSets.each {rs -> calcRuleSetMaxScore((RuleSet) rs, idRuleSetMap, groupedTransitions)}
		modelMap.put("all_rule_sets", allRuleSets)
		modelMap.put("score_operators", EventScoreOperator.values())
	}

	/**
	 * Returns nothing and instead stores the result on rs.maxScore: the largest of the set's own
	 * refuse, pass and hint maxima and, for each outgoing transition, that transition's scoreMax
	 * plus the destination set's maxScore. For example, with own maxima 10, 20 and 15 and one
	 * transition of scoreMax 5 to a set whose maxScore is 30, the candidates are 10, 20, 15 and
	 * 35, so 35 is stored. The destination objects come from the same list passed to the view, so
	 * their computed values show there too.
	 */
	@PackageScope
	final void calcRuleSetMaxScore(RuleSet rs, Map<Long, RuleSet> idRuleSetMap, Map<Long, List<RuleSetTransition>> groupedTransitions){
		// A set that is already computed is skipped, so a set reached through several transitions
		// is evaluated only once.
		if (rs.maxScore != null) return
		List maybeMaxScores = [rs.refuseScoreMax, rs.passScoreMax, rs.hintScoreMax]
		List transitions = groupedTransitions.get(rs.id)
		if (transitions != null && transitions.size() > 0) {
			maybeMaxScores.addAll(transitions.collect {trans ->
				RuleSet nextRs = idRuleSetMap.get(((RuleSetTransition) trans).dstSetID)
				calcRuleSetMaxScore(nextRs, idRuleSetMap, groupedTransitions)
				((RuleSetTransition) trans).scoreMax + nextRs.maxScore
			})
		}
		def max = maybeMaxScores.max()
		// When no candidate yields a usable value, or the maximum is 0, the stored score is 0.
		rs.maxScore = max ? (Integer) max : 0
	}

	@RequestMapping("/{id}")
	String edit(@PathVariable("id") Long id, ModelMap model){
		Event event = eventRepository.findOne(id)
		model.put("event", event)
		List ruleSetRelations = eventRuleSetRelationRepository.findByEventId(id)
		model.put("ruleSetRelations", ruleSetRelations)
		prepareEditPageData(model)
		return "event"
	}

	@GetMapping("/show/{id}")
	String show(@PathVariable("id") Long id, ModelMap model){
		Event event = eventRepository.findOne(id)
		model.put("event", event)
		List ruleSetRelations = eventRuleSetRelationRepository.findByEventId(id)
		model.put("ruleSetRelations", ruleSetRelations)
		prepareEditPageData(model)
		// Same data as edit; the show_mode flag lets the template render the form read-only.
		model.put("show_mode", true)
		return "event"
	}

	@RequestMapping(method = RequestMethod.POST, value = "/save")
	@ResponseBody
	@Transactional
	ModelMap save(@RequestBody JSONObject json, @RequestAttribute(required = false) Boolean system) {
		Long id = json.getLong("id")
		List ruleSetRelationList = parseRuleSetRelations(json)
		if (id) {
			return updateEvent(id, json, ruleSetRelationList, system)
		} else {
			return insertEvent(json, ruleSetRelationList, system)
		}
	}

	/**
	 * Creates one relation per entry in "ruleSets" with its ruleSetId and creation time; eventId
	 * stays unset until the caller knows the event id.
	 */
	private List<EventRuleSetRelation> parseRuleSetRelations(JSONObject json) {
		JSONArray ruleSetList = json.getJSONArray("ruleSets")
		List ruleSetRelations = ruleSetList.collect {
			EventRuleSetRelation rr = new EventRuleSetRelation()
			rr.setRuleSetId(it['ruleSetId'] as Long)
			rr.setDateCreated(new Date())
			return rr
		}
		return  ruleSetRelations
	}

	private ModelMap insertEvent(JSONObject json, List<EventRuleSetRelation> ruleSetRelationList, Boolean system) {
		Event event = new Event()
		assignEventByJson(event, json)
        //校验事件类型是否重复
        List origEventsByEventType = eventRepository.findByEventTypeId(event.eventType.id)
        // Any existing event with the same type blocks the insert, and the response carries only a
        // message, without an id or isAudit.
        if (origEventsByEventType.size() > 0) {
            ModelMap model = new ModelMap()
            model.put("message", "每个事件类型指定绑定一个事件，\"" + event.eventType.name + "\"已经绑定到其他事件")
            return model
        }
        // Score ranges are validated only when two or more rule sets are linked.
        if (ruleSetRelationList.size() >= 2) {
            if (!RuleSetUtils.validEventScoreRange(event)) {
                ModelMap model = new ModelMap()
                model.put("message", "分值范围设置错误")
                return model
            }
        }

        ModelMap model = new ModelMap()
        if (CurrentUser.isSuperuser() || system) {
            Date date = new Date()
            event.setDateCreated(date)
            // save returns the persisted event with its generated id, which the relations need, so
            // they are saved only after it.
            event = eventRepository.save(event)
            ruleSetRelationList.each {
                it.eventId = event.id
            }
            eventRuleSetRelationRepository.save(ruleSetRelationList)
            model.put("new", true)
            model.put("id", event.id)
            model.put("isAudit", false)
        }else {
            // In this branch nothing is persisted; the request JSON is stored with the audit
            // entry.
            operationLogService.save(ContentType.EVENT, event.getId(), event.getName(), OperationType.ADD, AuditStatusType.TO_AUDIT, json.toString())
            model.put("isAudit", true)
        }
        return model
	}

	private ModelMap updateEvent(Long id, JSONObject json, List<EventRuleSetRelation> ruleSetRelationList, Boolean system) {
		// With COMMIT flush mode and the context cleared, the loaded event is detached before its
		// fields are overwritten, so the following duplicate-type query cannot flush the edits,
		// and the edits reach the database only through the explicit save below.
		entityManager.setFlushMode(FlushModeType.COMMIT)
		Event event = eventRepository.findOne(id)
		entityManager.clear()
		assignEventByJson(event, json)
        //校验事件类型是否重复
        List origEventsByEventType = eventRepository.findByEventTypeId(event.eventType.id)
        // The event itself is excluded so that keeping its current type is not reported as a
        // conflict.
        origEventsByEventType = origEventsByEventType.findAll {((Event) it).id != event.id}
        if (origEventsByEventType.size() > 0) {
            ModelMap model = new ModelMap()
            model.put("message", "每个事件类型指定绑定一个事件，\"" + event.eventType.name + "\"已经绑定到其他事件")
            return model
        }
        ruleSetRelationList.each {
            it.eventId = event.id
        }
		if (ruleSetRelationList.size() >= 2) {
            if (!RuleSetUtils.validEventScoreRange(event)) {
				ModelMap model = new ModelMap()
                model.put("message", "分值范围设置错误")
                return model
            }
		}

		ModelMap model = new ModelMap()
		if (CurrentUser.isSuperuser() || system) {
			eventRepository.save(event)
			// Relations are replaced as a whole: every old row for the event is deleted before the
			// new list is saved.
			eventRuleSetRelationRepository.deleteByEventId(event.id)
			eventRuleSetRelationRepository.save(ruleSetRelationList)
			model.put("id", id)
			model.put("isAudit", false)
		}else {
			operationLogService.save(ContentType.EVENT, event.getId(), event.getName(), OperationType.CHANGE, AuditStatusType.TO_AUDIT, json.toString())
			model.put("isAudit", true)
		}
		return model
	}

	/**
	 * Copies form fields onto the event, resolving the type and app type ids through their
	 * repositories.
	 */
	private void assignEventByJson(Event event, JSONObject json) {
		event.setName((String) json.get("name"))
		event.setEventType(eventTypeRepository.findOne(json.get("eventType") as Long))
        event.setAppType(appTypeRepository.findOne(json.get("appType") as Long))
		event.setDateModified(new Date())
		// A blank or missing operator clears it; a non-empty name must match an EventScoreOperator
		// constant, since valueOf throws otherwise.
		if (json.get("scoreOperator")) {
			event.setScoreOperator(EventScoreOperator.valueOf(json.get("scoreOperator") as String))
		} else {
			event.setScoreOperator(null)
		}
		// The elvis turns falsy values such as an empty string into null before the Integer
		// conversion, so a cleared field stores null.
		event.setRefuseScoreMin((json.get("refuseScoreMin")?:null) as Integer)
		event.setRefuseScoreMax((json.get("refuseScoreMax")?:null) as Integer)
		event.setPassScoreMin((json.get("passScoreMin")?:null) as Integer)
		event.setPassScoreMax((json.get("passScoreMax")?:null) as Integer)
		event.setHintScoreMin((json.get("hintScoreMin")?:null) as Integer)
		event.setHintScoreMax((json.get("hintScoreMax")?:null) as Integer)
	}

	@RequestMapping(method = RequestMethod.POST, value = "/delete/{id}")
	@ResponseBody
	ModelMap delete(@PathVariable Long id, @RequestAttribute(required = false) Boolean system) {
		ModelMap model = new ModelMap()
		Event event = eventRepository.findOne(id)
		if (CurrentUser.isSuperuser() || system) {
			// The event and then its relation rows are removed; the audit branch below records the
			// request with a null payload and deletes nothing.
			eventRepository.delete(id)
			eventRuleSetRelationRepository.deleteByEventId(id)
			model.put("isAudit", false)
			model.put("ok", true)
		} else {
			operationLogService.save(ContentType.EVENT, event.getId(), event.getName(), OperationType.DELETE, AuditStatusType.TO_AUDIT, null)
			model.put("isAudit", true)
		}
		return model
	}

	@RequestMapping("/test/{id}")
	@ResponseBody
	Object test(@PathVariable("id") Long id){
		// Uses a fixed user id and a random "Test-" transaction id; any exception is returned as
		// an "Error" entry instead of propagating.
		LinkedHashMap basicInfo = [:]
		basicInfo.put("id", "100658239")
		basicInfo.put("transactionId", "Test-" + UUID.randomUUID().toString())
		try {
			RulesEngine engine = new RulesEngineBuilder(context).build()
			EventResult eventResult = engine.touchOffEvent(id, basicInfo)
			return ["result": eventResult]
		} catch (Exception e) {
			return ["Error": e.getMessage()]
		}
	}

	@RequestMapping("/test/{eventId}/{userId}")
	@ResponseBody
	Object test(@PathVariable("eventId") Long eventId, @PathVariable("userId") String userId){
		// Same as the fixed-id test but with the user id taken from the path.
		LinkedHashMap basicInfo = [:]
		basicInfo.put("id", userId)
		basicInfo.put("transactionId", "Test-" + UUID.randomUUID().toString())
		try {
			RulesEngine engine = new RulesEngineBuilder(context).build()
			EventResult eventResult = engine.touchOffEvent(eventId, basicInfo)
			return ["result": eventResult]
		} catch (Exception e) {
			return ["Error": e.getMessage()]
		}
	}

	@RequestMapping("/list/export")
	void exportExcel(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		def excelName = "事件列表"
		// Widths are in POI units of 1/256 of a character, so 16*256 is 16 characters; each entry
		// lines up by index with headers.
		def colWidths = [16*256, 16*256, 20*256, 16*256, 14*256, 14*256, 14*256, 50*256]// 每列的宽度
		def headers = ["事件类型", "应用类型", "事件名称", "事件总得分计算", "拒绝范围", "通过范围", "存在风险项范围", "规则集列表"]// 对应于colWidths
		def eventList = eventRepository.findAll()
		// The anonymous view reads headers, colWidths and eventList from the enclosing method
		// rather than from the model.
		AbstractXlsxView excelView = new AbstractXlsxView() {
			@Override
			protected void buildExcelDocument(Map<String, Object> model, Workbook workbook, HttpServletRequest request,
						HttpServletResponse response) throws Exception {

				Sheet sheet = workbook.createSheet(excelName)
				Row headerRow = sheet.createRow(0)

				// 创建头行样式
				Font headerFont = workbook.createFont()
				headerFont.setBold(true)

				CellStyle headerStyle = workbook.createCellStyle()
				headerStyle.setFont(headerFont)

				// 放置表格的头
				for (int i = 0; i < headers.size(); i++) {
					Cell cell = headerRow.createCell(i)
					cell.setCellStyle(headerStyle)
					cell.setCellValue(headers[i])
					sheet.setColumnWidth(i, colWidths[i])
				}

				// 放置数据
				for (int j = 0; j < eventList.size(); j++) {
					// Data starts at row 1 because row 0 is the header.
					Row dataRow = sheet.createRow(j+1)

					Event event = eventList[j]
					dataRow.createCell(0).setCellValue(event.getEventType().getName())
					dataRow.createCell(1).setCellValue(event.getAppType().getName())
					dataRow.createCell(2).setCellValue(event.getName())
					// An event without a score operator gets an empty cell.
					dataRow.createCell(3).setCellValue(event.getScoreOperator()?.getText()?: "")
					// A range is written as "[min, max]" only when both bounds are set; otherwise
					// the cell is left absent.
					if (event.getRefuseScoreMin() != null && event.getRefuseScoreMax() != null) {
						dataRow.createCell(4).setCellValue("["+event.getRefuseScoreMin()+", "+event.getRefuseScoreMax()+"]")
					}
					if (event.getPassScoreMin() != null && event.getPassScoreMax() != null) {
						dataRow.createCell(5).setCellValue("["+event.getPassScoreMin()+", "+event.getPassScoreMax()+"]")
					}
					if (event.getHintScoreMin() != null && event.getHintScoreMax() != null) {
						dataRow.createCell(6).setCellValue("["+event.getHintScoreMin()+", "+event.getHintScoreMax()+"]")
					}
					// Each event triggers one relation query and one rule set query, and the names
					// are joined with commas into the last column.
					List relations = eventRuleSetRelationRepository.findByEventId(event.getId())
					List ruleSetNames = ruleSetRepository.findAll(relations.collect {((EventRuleSetRelation) it).getRuleSetId()}).collect {it.getName()}
					dataRow.createCell(7).setCellValue(ruleSetNames.join(","))
				}
			}
		}
		// The name's bytes in the platform default charset are re-read as ISO-8859-1 so each byte
		// passes through the header as one character.
		httpResponse.setHeader("Content-Disposition", "attachment;filename=\"" + new String(excelName.getBytes(), "iso-8859-1") + ".xlsx" + "\"")
		// An empty model is enough because the view takes its data from the captured variables.
		excelView.render(Collections.EMPTY_MAP, httpRequest, httpResponse)
	}
}
