/*
 * Writes feature sources and their fields under /data-source. register and addField bind request
 * parameters into an entity, stamp its timestamps and save it. registerApi takes a validated JSON
 * body and upserts a source by name. It then upserts the body's fields, matching them by name
 * against the fields already stored for that source.
 */
package ai.advance.jumei.controller

import ai.advance.jumei.domain.DataSourceParams
import ai.advance.jumei.domain.FeatureField
import ai.advance.jumei.domain.FeatureSource
import ai.advance.jumei.enums.FeatureFieldStatus
import ai.advance.jumei.repository.FeatureFieldRepository
import ai.advance.jumei.repository.FeatureSourceRepository

import javax.validation.Valid

import groovy.util.logging.Slf4j
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RestController

@Slf4j
@RestController
@RequestMapping("/data-source")
class DataSourceController {

	@Autowired
	FeatureSourceRepository featureSourceRepository

	@Autowired
	FeatureFieldRepository featureFieldRepository

	@RequestMapping(method = RequestMethod.POST, value = "/register")
	FeatureSource register(FeatureSource featureSource) {
		featureSource.setDateCreated(new Date())
		featureSource.setDateModified(new Date())
		featureSource = featureSourceRepository.save(featureSource)
		return featureSource
	}

	@RequestMapping(method = RequestMethod.POST, value = "/add_field")
	FeatureField addField(FeatureField featureField) {
		featureField.setDateModified(new Date())
		featureField.setDateCreated(new Date())
		featureField.setStatus(FeatureFieldStatus.ACTIVE)
		featureFieldRepository.save(featureField)
		return featureField
	}

	@RequestMapping(method = RequestMethod.POST, value = "/register_api")
	def registerApi(@Valid @RequestBody DataSourceParams dataSourceParams) {
		FeatureSource featureSource = new FeatureSource()
		// The source name comes from dataKey, and that name decides below whether to insert or
		// update. The HTTP method is always stored as POST.
		featureSource.setName(dataSourceParams.getDataKey())
		featureSource.setUrl(dataSourceParams.getUrl())
		featureSource.setMethod("POST")
		featureSource.setSource(dataSourceParams.getSource())
		featureSource.setChargeable(dataSourceParams.getChargeable())
		featureSource.setDescription(dataSourceParams.getDescription())
		featureSource.setDateCreated(new Date())
		featureSource.setDateModified(new Date())

		List<FeatureSource> sameNameSources = featureSourceRepository.findByName(featureSource.getName())
		if(sameNameSources == null || sameNameSources.size() == 0){
			// A new source is saved first, so its generated id can be stamped on each field.
			featureSource = featureSourceRepository.save(featureSource)
			for (FeatureField featureField : dataSourceParams.getFields()) {
				featureField.setFeatureSourceId(featureSource.getId())
				featureField.setDateCreated(new Date())
				featureField.setDateModified(new Date())
				featureField.setStatus(FeatureFieldStatus.ACTIVE)
			}
			// The loop changed the same objects the params list holds, so saving the list persists
			// those changes.
			featureFieldRepository.save(dataSourceParams.getFields())
		}else {
			// The stored fields are loaded once, and each incoming field is matched by name
			// against them.
			List<FeatureField> featureFieldList = featureFieldRepository.findByFeatureSourceId(sameNameSources.first().getId())
			// Reusing the first match's id makes save update that row instead of inserting a new
			// one.
			featureSource.setId(sameNameSources.first().getId())
			featureSource.setDateCreated(sameNameSources.first().getDateCreated())
			featureSourceRepository.save(featureSource)
			for (FeatureField featureField : dataSourceParams.getFields()) {
				featureField.setFeatureSourceId(sameNameSources.first().getId())
				featureField.setDateCreated(new Date())
				featureField.setDateModified(new Date())
				featureField.setStatus(FeatureFieldStatus.ACTIVE)
				// Example: stored fields age (id 5) and city (id 7), incoming age and income. Age
				// takes id 5 and updates that row. Income gets no id here and is saved as it came.
				// City is left unchanged.
				for (FeatureField storedField : featureFieldList){
					if(storedField.getName() == featureField.getName()){
						featureField.setId(storedField.getId())
						featureField.setDateCreated(storedField.getDateCreated())
						break
					 }
				}
				featureFieldRepository.save(featureField)
			}
		}
		// The same reply comes back whether the source was inserted or updated.
		return ["errcode": 200, "errmsg": "success"]
	}
}
