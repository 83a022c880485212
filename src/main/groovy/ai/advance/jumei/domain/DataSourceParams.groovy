/*
 * Bean-validated input for a data source: dataKey and url must be non-blank and chargeable
 * non-null, while fields carry no constraint.
 */
package ai.advance.jumei.domain

import javax.validation.constraints.NotNull

import org.hibernate.validator.constraints.NotBlank

class DataSourceParams {

    @NotBlank
    String dataKey

    @NotBlank
    String url

    String source

    String description

    @NotNull
    Boolean chargeable

    List<FeatureField> fields

}
