/*
 * Read contract for domain items that carry an id and a name.
 */
package ai.advance.jumei.domain

interface Content {

    Long getId()

    String getName()
}
