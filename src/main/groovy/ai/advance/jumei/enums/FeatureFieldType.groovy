/*
 * Type of a feature field; clazz is the class the engine converts a fetched value to.
 */
package ai.advance.jumei.enums

enum FeatureFieldType {
    STRING(String), INTEGER(Integer), DOUBLE(Double), BOOLEAN(Boolean), LIST(List)

    final Class clazz

    FeatureFieldType(Class clazz) {
        this.clazz = clazz
    }
}
