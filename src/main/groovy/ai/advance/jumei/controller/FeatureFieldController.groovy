/*
 * Serves feature field data under /field: a paged HTML list view and two JSON lists. listAll fills
 * each field's feature source name from the source repository, caching lookups for the length of
 * one call.
 */
package ai.advance.jumei.controller

import ai.advance.jumei.domain.FeatureField
import ai.advance.jumei.domain.FeatureSource
import ai.advance.jumei.repository.FeatureFieldRepository
import ai.advance.jumei.repository.FeatureSourceRepository
import ai.advance.jumei.util.Constant

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Controller
import org.springframework.ui.ModelMap
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseBody

@Slf4j
@Controller
@RequestMapping(value = '/field')
class FeatureFieldController {

	@Autowired
	FeatureFieldRepository featureFieldRepository

	@Autowired
	FeatureSourceRepository featureSourceRepository

	@RequestMapping(value = ['/list'])
	String list(ModelMap model,
	            @RequestParam(value = 'page', defaultValue = "1") Integer page) {
		Sort sort = new Sort(
				new Sort.Order(Sort.Direction.ASC, 'featureSourceId'),
				new Sort.Order(Sort.Direction.DESC, 'dateModified'))
		PageRequest pageable = new PageRequest(page - 1, Constant.PAGE_SIZE, sort)
		Page pageModel = featureFieldRepository.findAll(pageable)
		model.put('fields', pageModel.getContent())
		model.put('totalPage', pageModel.getTotalPages())
		model.put('curPage', pageModel.getNumber() + 1)
		// Returns the view name for the template that renders the list.
		return 'fieldList'
	}

	@ResponseBody
	@GetMapping('/list/by/fs/{id}')
	List<FeatureField> listByFeatureSourceId(@PathVariable('id') Long id) {
		// Returns whatever the repository finds for this source id; the source itself is never
		// checked.
		return featureFieldRepository.findByFeatureSourceId(id)
	}

	@RequestMapping('/listAll')
	@ResponseBody
	List<FeatureField> listAll() {
		return wrapListByAddFeatureSourceName(featureFieldRepository.findAll())
	}

	/**
	 * Each source that exists is fetched once per call. For example, 100 fields spread over 3
	 * existing sources cost 3 lookups. A null input returns null.
	 */
	List<FeatureField> wrapListByAddFeatureSourceName(List<FeatureField> featureFieldList){
		if(featureFieldList == null){
			return null
		}
		// 按 id 缓存已查询的数据源
		HashMap<Long, FeatureSource> fsCache = new HashMap<>()
		for(FeatureField field : featureFieldList){
			FeatureSource fs = fsCache.get(field.getFeatureSourceId())
			if(fs == null){
				fs = featureSourceRepository.findById(field.getFeatureSourceId())
				fsCache.put(field.getFeatureSourceId(), fs)
			}
			// The fields are changed in place, so the returned list is the same list that was
			// passed in.
			field.setFeatureSourceName(fs != null ? fs.getName() : null)
		}
		return featureFieldList
	}
}
