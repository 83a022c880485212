/*
 * CRUD repository for users; returns the first match for a username.
 */
package ai.advance.jumei.repository

import ai.advance.jumei.domain.User

import org.springframework.data.repository.CrudRepository

interface UserRepository extends CrudRepository<User, Long> {
    User findFirstByUsername(String username)
}
