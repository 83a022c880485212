/*
 * Spring Data CRUD repository for AppType entities keyed by Long ids.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.AppType

import org.springframework.data.repository.CrudRepository

interface AppTypeRepository extends CrudRepository<AppType, Long> {
}
