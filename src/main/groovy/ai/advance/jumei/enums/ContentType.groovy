/*
 * Kind of content an operation log row is about.
 */
package ai.advance.jumei.enums

enum ContentType {
    EVENT, FEATURE_FIELD
}
