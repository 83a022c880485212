/*
 * Serves the pages and JSON endpoints for managing feature sources and the feature fields attached
 * to them, backed by Spring Data repositories. The list, edit and new handlers fill a ModelMap for
 * the featureSourceList and featureSource views. Save takes one JSON body holding the source's
 * attributes, its field list and, when editing, the ids of fields to remove. Any deletion of
 * fields is refused while a rule still references one of their ids. Field changes made through
 * save are recorded by the operation log service.
 */
package ai.advance.jumei.controller

import ai.advance.jumei.domain.FeatureField
import ai.advance.jumei.domain.FeatureSource
import ai.advance.jumei.enums.ContentType
import ai.advance.jumei.enums.FeatureFieldStatus
import ai.advance.jumei.enums.FeatureFieldType
import ai.advance.jumei.enums.OperationType
import ai.advance.jumei.repository.FeatureFieldRepository
import ai.advance.jumei.repository.FeatureSourceRepository
import ai.advance.jumei.repository.RuleRepository
import ai.advance.jumei.service.OperationLogService
import ai.advance.jumei.util.Constant

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Controller
import org.springframework.ui.ModelMap
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.servlet.mvc.support.RedirectAttributes

@Controller
@RequestMapping('/source')
class FeatureSourceController {
    @Autowired
    RuleRepository ruleRepository

    @Autowired
    FeatureFieldRepository featureFieldRepository

    @Autowired
    FeatureSourceRepository featureSourceRepository

    @Autowired
    OperationLogService operationLogService

    private static final transient Logger log = LoggerFactory.getLogger(FeatureSourceController.class)

    @RequestMapping('/list')
    String list(ModelMap model, @RequestParam(name = 'page', defaultValue = '1') Integer page) {
        // The incoming page is 1-based while PageRequest is 0-based, so page=1 asks for index 0;
        // rows come newest first by dateCreated.
        PageRequest pageable = new PageRequest(page - 1, Constant.PAGE_SIZE, Sort.Direction.DESC, 'dateCreated')
        Page<FeatureSource> pageModel = featureSourceRepository.findAll(pageable)
        model.put('featureSources', pageModel.getContent())
        model.put('totalPage', pageModel.getTotalPages())
        // Converts back to 1-based for the view, so index 0 shows as page 1.
        model.put('curPage', pageModel.getNumber() + 1)
        return 'featureSourceList'
    }

    @RequestMapping('/listAll')
    @ResponseBody
    List<FeatureSource> listAll() {
        return featureSourceRepository.findAll()
    }

    @RequestMapping('/{id}')
    String edit(@PathVariable('id') Long id, ModelMap model) {
        FeatureSource featureSource = featureSourceRepository.findById(id)
        model.put('featureSource', featureSource)
        // Fields are looked up by the loaded source's own id and shown in the same form as the
        // source.
        List<FeatureField> featureFieldList = featureFieldRepository.findByFeatureSourceId(featureSource.getId())
        model.put('featureFieldList', featureFieldList)
        model.put('fieldTypes', FeatureFieldType.values())
        return 'featureSource'
    }

    @RequestMapping('/new')
    String newFeatureSource(ModelMap model) {
        // An empty map and list let the shared featureSource view render a blank form; because no
        // id is present, the later save takes the add branch.
        model.put('featureSource', [:])
        model.put('featureFieldList', [])
        model.put('fieldTypes', FeatureFieldType.values())
        return 'featureSource'
    }

    @RequestMapping('/delete/{id}')
    String deleteFeatureSource(@PathVariable('id') Long id, RedirectAttributes redirectAttributes) {
        FeatureSource featureSource = featureSourceRepository.findById(id)
        List<FeatureField> featureFields = featureFieldRepository.findByFeatureSourceId(id)
        // In Groovy an empty list is false, so a source without fields skips the rule lookup; the
        // spread collects every field id. If any rule matches, nothing is deleted and the user is
        // redirected with the refusal message.
        if (featureFields && ruleRepository.findByFieldIdIn(featureFields*.id).size() > 0) {
            redirectAttributes.addFlashAttribute('message', '不能删除还在使用的规则字段')
            return "redirect:/source/list"
        }
        // The source row goes first, then all its fields in one batch statement.
        featureSourceRepository.delete(id)
        featureFieldRepository.deleteInBatch(featureFields)

        redirectAttributes.addFlashAttribute('message', 'Success delete feature source.')
        return "redirect:/source/list"
    }

    @RequestMapping(method = RequestMethod.POST, value = '/save')
    @ResponseBody
    Map<String, Object> save(@RequestBody JSONObject json) {
        FeatureSource featureSource
        List<FeatureField> fields = parseFieldList(json)
        List<FeatureField> toDeleteField = null
        OperationType operationType

        // A present, non-null id selects editing (logged as CHANGE); otherwise a new source is
        // built (logged as ADD).
        if (json.containsKey('id') && json['id'] != null) {
            // edit feature source
            operationType = OperationType.CHANGE

            // A missing array becomes empty. The rule check runs before any write, so a refused
            // save leaves the source and its fields untouched.
            def toDeleteFieldIdList = json.getJSONArray('toDeleteFieldIds') ?: []
            if (toDeleteFieldIdList.size() > 0) {
                List<Long> toDeleteFieldIds = toDeleteFieldIdList.collect { it as Long }
                // The entities are loaded now so they can still be written to the operation log
                // after deletion.
                toDeleteField = featureFieldRepository.findAll(toDeleteFieldIds)
                List rules = ruleRepository.findByFieldIdIn(toDeleteFieldIds)
                if (rules.size() > 0) {
                    return ['message': '不能删除还在使用的规则字段']
                }
            }

            featureSource = featureSourceRepository.findById(json['id'] as Long)
            featureSource.setName(json['name'] as String)
            featureSource.setUrl(json['url'] as String)
            featureSource.setMethod(json['method'] as String)
            featureSource.setParams(json['params'] as String)
            featureSource.setSource(json['source'] as String)
            featureSource.setChargeable(json['chargeable'] as Boolean)
            featureSource.setDescription(json['description'] as String)
            featureSource.setDateModified(new Date())
        } else {
            // add new feature source
            operationType = OperationType.ADD
            featureSource = new FeatureSource(
                    name: json['name'] as String,
                    url: json['url'] as String,
                    method: json['method'] as String,
                    params: json['params'] as String,
                    source: json['source'] as String,
                    chargeable: json['chargeable'] as Boolean,
                    description: json['description'] as String,
                    dateModified: new Date(),
                    dateCreated: new Date())
        }

        // The source is saved before its fields so a new source has an id to stamp on each field.
        featureSource = featureSourceRepository.save(featureSource)

        fields.each {
            it.setFeatureSourceId(featureSource.getId())
        }
        // The saved list returned here is the one written to the log.
        fields = featureFieldRepository.save(fields)

        // save log
        operationLogService.saveList(ContentType.FEATURE_FIELD, fields, operationType)

        // Removed fields are deleted only after the kept fields are saved and logged, then logged
        // themselves as DELETE.
        if (toDeleteField != null && toDeleteField.size() > 0) {
            featureFieldRepository.deleteInBatch(toDeleteField)
            operationLogService.saveList(ContentType.FEATURE_FIELD, toDeleteField, OperationType.DELETE)
        }
        return ['id': featureSource.getId()]
    }

    /**
     * Builds unsaved FeatureField entities from json.fieldList: an entry with a truthy id is
     * loaded and updated in place, and any other entry (including id 0, which Groovy treats as
     * false) becomes a new field with dateCreated set. featureSourceId is left for save to fill
     * in.
     */
    private List<FeatureField> parseFieldList(JSONObject json) {
        JSONArray fieldList = json.getJSONArray('fieldList')
        // A missing or empty fieldList yields an empty list, so save then stores no fields.
        if (!fieldList) {
            return []
        }

        return fieldList.collect {
            FeatureField ff = null
            if (it['id']) {
                ff = featureFieldRepository.findOne(it['id'] as Long)
            } else {
                ff = new FeatureField()
                ff.setDateCreated(new Date())
            }
            ff.setName(it['name'] as String)
            // valueOf needs the exact constant name, so an unknown type or status string throws
            // and the whole save fails before anything is written.
            ff.setType(FeatureFieldType.valueOf(it['type'] as String))
            ff.setStatus(FeatureFieldStatus.valueOf(it['status'] as String))
            ff.setDateModified(new Date())

            return ff
        }
    }

    @RequestMapping('/search/{name}')
    @ResponseBody
    Object search(@PathVariable("name") String name, Long featureSourceId, Integer page, Integer limit) {
        // Unlike list, page here is 0-based: a null page means 0, and a null or zero limit falls
        // back to Constant.PAGE_SIZE. The name must occur as a substring of a field name, and only
        // fields of the given source are searched.
        PageRequest pageable = new PageRequest(page ?: 0, limit ?: Constant.PAGE_SIZE)
        List<FeatureField> result = featureFieldRepository.findByNameContainingAndFeatureSourceId(name, featureSourceId, pageable)
        return ['result': result]
    }
}
