/*
 * Status of a feature field.
 */
package ai.advance.jumei.enums

enum FeatureFieldStatus {
    ACTIVE
}
