/*
 * CRUD repository for LogicalOperator entities, adding a typed lookup by id.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.LogicalOperator

import org.springframework.data.repository.CrudRepository

interface LogicalOperatorRepository extends CrudRepository<LogicalOperator, Long> {
    LogicalOperator findById(Long id)
}
