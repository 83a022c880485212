/*
 * JPA entity for a scoring rule whose condition is stored as JSON text in one column and also held
 * as a parsed JSONObject that is not persisted. Each setter rewrites the other form, and each
 * getter fills its own form lazily from the other when it is missing. The field helpers walk the
 * parsed tree, descending through "and"/"or" arrays and collecting one key from every leaf into a
 * set.
 */
package ai.advance.jumei.domain

import ai.advance.jumei.core.expr.Expression
import ai.advance.jumei.core.expr.SimpleExpression

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import groovy.transform.AutoClone
import groovy.util.logging.Slf4j

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table
import javax.persistence.Temporal
import javax.persistence.TemporalType
import javax.persistence.Transient

/**
 * exprJson is left out of clones; the clone's getExprJson reparses it from the copied text.
 */
@Entity
@Table(name = "rule")
@Slf4j
@AutoClone(excludes = "exprJson")
class Rule implements Serializable, Content {

    // base info ==================================================================
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    Long id

    @Column(name = "name", length = 128)
    String name                 // 规则名称

    @Column(name = "category")
    String category

    @Column(name = "field_id")
    Long fieldId

    @Column(name = "field_name")
    String fieldName            // 规则字段名称

    @Column(name = "operator_id")
    Long operatorId

    @Column(name = "operator_name")
    String operatorName         // 规则字段操作符名称

    @Column(name = "threshold_value")
    String thresholdValue       // 阈值


    // expression =================================================================
    @Column(name = "expr_json_text", length = 5000)
    private String exprJsonText

    @Transient
    private transient JSONObject exprJson

    String getExprJsonText() {
        if (exprJsonText == null && exprJson != null) {
            exprJsonText = exprJson.toJSONString()
        }
        return exprJsonText
    }

    void setExprJsonText(String exprJsonText) {
        this.exprJsonText = exprJsonText
        // Groovy truth treats null and the empty string alike, so empty text clears the parsed
        // form but is still stored as given.
        if (!exprJsonText) {
            exprJson = null
        } else {
            exprJson = JSON.parseObject(exprJsonText)
        }
    }

    JSONObject getExprJson() {
        if (exprJson == null && exprJsonText != null) {
            exprJson = JSON.parseObject(exprJsonText)
        }
        return exprJson
    }

    void setExprJson(JSONObject exprJson) {
        this.exprJson = exprJson
        if (exprJson == null) {
            exprJsonText = null

        } else {
            exprJsonText = exprJson.toJSONString()
        }
    }


    // rule weights ================================================================
    @Column(name = "hit_score")
    Integer hitScore

    @Column(name = "not_hit_score")
    Integer notHitScore

    @Column(name = "unknown_score")
    Integer unknownScore


    // description =================================================================
    @Column(name = "description", length = 256)
    String description


    // date ========================================================================
    @Column(name = "date_created")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateCreated

    @Column(name = "date_modified")
    @Temporal(TemporalType.TIMESTAMP)
    Date dateModified


    /**
     * 返回所有涉及的字段名（不重复）
     */
    String getMultiFieldsNames() {
        try {
            HashSet names = new HashSet()
            // The set drops duplicates, so leaves naming "age", "age" and "city" yield "age" and
            // "city" in hash order, not tree order. With no expression, the result is an empty
            // string.
            this.collectValuesFromExprJson(getExprJson(), names, SimpleExpression.KeysEnum.field_name.name())
            return names.join(',')
        } catch (Exception e) {
            // Any failure while walking the tree is logged, and null is returned instead of
            // throwing.
            log.error("Fail to get rule[${this.id}] multi-fields names", e)
        }
        return null
    }

    List<Long> collectMultiFieldsIds() {
        try {
            HashSet ids = new HashSet()
            this.collectValuesFromExprJson(getExprJson(), ids, SimpleExpression.KeysEnum.field_id.name())
            // Each value is coerced with Groovy's as Long; on failure an empty list is returned.
            return ids.collect { it as Long }
        } catch (Exception e) {
            log.error("Fail to get rule[${this.id}] multi-fields names", e)
        }
        return []
    }

    // 递归收集表达式中各简单表达式的 keyName 对应值
    private void collectValuesFromExprJson(JSONObject json, Set<Object> objectSet, String keyName) {
        if (json == null) {
            return
        }
        if (json.containsKey(Expression.OR) || json.containsKey(Expression.AND)) {
            // The array is taken from the object's first value, not looked up by key, so this
            // relies on the logical key being the first entry.
            JSONArray exprList = json.values().first()
            for (JSONObject e : exprList) {
                this.collectValuesFromExprJson(e, objectSet, keyName)
            }
        } else {
            // A leaf that lacks the key adds null to the set.
            objectSet.add(json.get(keyName))
        }
    }
}
