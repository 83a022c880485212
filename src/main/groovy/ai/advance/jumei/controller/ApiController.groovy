/*
 * Serves one rule-call endpoint under /api. It checks the caller id, transaction id and event type
 * name, resolves the type to its first stored event, runs a newly built rules engine on it, and
 * returns the event's score and status. Every reply has the same shape: a map of code, errorMsg
 * and data. Missing parameters give code 400, an unknown type 404, a type without events 600, and
 * any exception during evaluation gives 500 after an ERROR call log is saved.
 */
package ai.advance.jumei.controller

import ai.advance.jumei.core.EventResult
import ai.advance.jumei.core.RulesEngine
import ai.advance.jumei.core.RulesEngineBuilder
import ai.advance.jumei.domain.CallLog
import ai.advance.jumei.domain.Event
import ai.advance.jumei.domain.EventType
import ai.advance.jumei.enums.EventResultStatus
import ai.advance.jumei.repository.CallLogRepository
import ai.advance.jumei.repository.EventRepository
import ai.advance.jumei.repository.EventTypeRepository

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.ApplicationContext
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@Slf4j
@RestController
@RequestMapping("/api")
class ApiController {
	@Autowired
	ApplicationContext context
	@Autowired
	EventRepository eventRepository
	@Autowired
	EventTypeRepository eventTypeRepository
	@Autowired
	CallLogRepository callLogRepository

	/**
	 * Accepts GET or POST. An absent parameter arrives as an empty string, so the checks below
	 * reject both absent and empty values.
	 */
	@RequestMapping(method = [RequestMethod.GET, RequestMethod.POST], value = '/v1/callRule')
	Map<String, Object> callRule(@RequestParam(value = 'uid', defaultValue = "") String uid,
	                             @RequestParam(value = 'transactionId', defaultValue = "") String transactionId,
	                             @RequestParam(value = 'event', defaultValue = "") String eventTypeName) {
		// uid判断
		if (uid == "") {
			return buildErrorResult(400, '用户ID参数缺失')
		}

		// 进件号判断
		if (transactionId == "") {
			return buildErrorResult(400, '进件号参数缺失')
		}

		// 事件判断
		if (eventTypeName == "") {
			return buildErrorResult(400, '事件参数缺失')
		}

		EventType eventType = eventTypeRepository.findByName(eventTypeName)
		if (eventType == null) {
			return buildErrorResult(404, '没有该事件类型')
		}
		List<Event> eventList = eventRepository.findByEventTypeId(eventType.getId())
		if (eventList.size() == 0) {
			// 600 is only a code placed in the response body; the controller sets no HTTP status
			// for it.
			return buildErrorResult(600, '该事件类型没有对应事件定义')
		}
		// Only the first event the repository returns is run; any other events of the same type
		// are ignored.
		Event event = eventList[0]
		// The event is known by this point, so the catch block can record the failure against it.
		try {
			// 基本参数
			Map<String, Object> basicInfo = [
					'transactionId': transactionId,
					'id'           : uid
			]
			// The engine is built anew on each request from the application context.
			RulesEngine engine = new RulesEngineBuilder(context).build()
			EventResult eventResult = engine.touchOffEvent(event.getId(), basicInfo)
			LinkedHashMap data = [
					'id'    : event.getId(),
					'name'  : event.getName(),
					'score' : eventResult.getScore(),
					'status': eventResult.getStatus(),
			]
			return buildSuccessResult(data)
		} catch (Exception e) {
			// Only failures inside this try block are logged as ERROR call logs; the validation
			// returns above write no log.
			saveErrorCallLog(event, uid, transactionId)
			log.warn 'callRule v1 error', e
			// Groovy's Elvis operator swaps in the generic message when the exception message is
			// null or empty.
			return buildErrorResult(500, e.getMessage() ?: '未知错误')
		}
	}

	/**
	 * Copies the ids and names of the event, its type and its app type, plus the caller's ids, and
	 * returns the saved entity.
	 */
	private saveErrorCallLog(Event event, String uid, String transactionId) {
		CallLog callLog = new CallLog()
		callLog.setEventId(event.getId())
		callLog.setEventName(event.getName())
		callLog.setEventTypeId(event.getEventType().getId())
		callLog.setEventType(event.getEventType().getName())
		callLog.setApplicationId(event.getAppType().getId())
		callLog.setApplicationType(event.getAppType().getName())
		callLog.setEventResult(EventResultStatus.ERROR)
		callLog.setUserId(uid)
		callLog.setTransactionId(transactionId)
		callLog.setDateCreated(new Date())
		return callLogRepository.save(callLog)
	}

	private Map<String, Object> buildSuccessResult(Object data) {
		return buildResult(200, '', data)
	}

	private Map<String, Object> buildErrorResult(Integer code, String errorMsg) {
		return buildResult(code, errorMsg, null)
	}

	/**
	 * LinkedHashMap keeps the keys in the order code, errorMsg, data in the serialized reply.
	 * Success results carry code 200 with an empty errorMsg, and error results carry null data.
	 */
	private Map<String, Object> buildResult(Integer code, String errorMsg, Object data) {
		LinkedHashMap model = [:]
		model.put('code', code)
		model.put('errorMsg', errorMsg)
		model.put('data', data)
		return model
	}
}
