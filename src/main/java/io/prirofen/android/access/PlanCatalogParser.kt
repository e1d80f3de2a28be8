/*
 * Parses a JSON plan catalog envelope into a PlanCatalog and throws on any field that breaks the
 * expected schema. parse reads the data object and builds each plans entry with the private plan
 * extension, which uses terms and the text and integer helpers. It then checks the base plan
 * against a separate plan object and returns the plans ordered by duration_days.
 */
package io.prirofen.android.access

import java.time.Instant

import org.json.JSONObject

internal object PlanCatalogParser {
    fun parse(envelope: String): PlanCatalog {
        val data = JSONObject(envelope).getJSONObject("data")
        val version = data.integer("version", 1, MAX_SAFE_INTEGER)
        val updatedAt = data.text("updated_at", 100)
        // Only validates the timestamp format; the original text is kept.
        Instant.parse(updatedAt)
        val raw = data.getJSONArray("plans")
        // An empty plans array, or one with more than three entries, fails.
        require(raw.length() in 1..3)
        val plans = (0 until raw.length()).map { raw.getJSONObject(it).plan() }
        // A repeated id makes the distinct count smaller than the plan count, so this fails.
        require(plans.map { it.terms.id }.distinct().size == plans.size)
        val basePlanId = data.text("base_plan_id", 100)
        // single throws unless exactly one plan has is_base set to true.
        val base = plans.single(CatalogPlan::isBase)
        require(base.terms.id == basePlanId && base.baseMonths == 1 && base.discountPercent == 0)
        require(data.getJSONObject("plan").getString("price_mode") == "manual")
        // Data class equality compares terms, months, discount and the base flag, so the plan
        // object must match the base entry field for field.
        require(base == data.getJSONObject("plan").plan())
        return PlanCatalog(version, updatedAt, plans.sortedBy { it.terms.durationDays })
    }

    fun terms(value: JSONObject): PlanTerms {
        require(value.getString("currency") == "RUB")
        return PlanTerms(
            value.text("id", 100),
            value.text("slug", 100),
            value.text("name", 100),
            value.integer("price_rub_minor", 1, MAX_SAFE_INTEGER),
            value.integer("duration_days", 1, 365).toInt(),
            value.integer("device_limit", 1, 20).toInt()
        )
    }

    private fun JSONObject.plan(): CatalogPlan {
        require(get("active") == true)
        val terms = terms(this)
        val months = integer("base_months", 1, 12).toInt()
        require(months in setOf(1, 6, 12))
        val discount = integer("discount_percent", 0, 99).toInt()
        val mode = getString("price_mode")
        require(mode == "auto" || mode == "manual")
        // The key must be present in both modes: in auto mode it must hold JSON null, and in
        // manual mode it must equal price_rub_minor.
        require(has("manual_price_rub_minor"))
        if (mode == "manual") {
            require(integer("manual_price_rub_minor", 1, MAX_SAFE_INTEGER) == terms.priceRubMinor)
        } else require(isNull("manual_price_rub_minor"))
        val isBase = get("is_base")
        require(isBase is Boolean)
        require(!isBase || mode == "manual")
        return CatalogPlan(terms, months, discount, isBase)
    }

    private fun JSONObject.text(key: String, maximum: Int): String {
        val value = get(key)
        require(value is String)
        require(value.isNotBlank() && value.length <= maximum)
        return value
    }

    private fun JSONObject.integer(key: String, minimum: Long, maximum: Long): Long {
        val value = get(key)
        // Only values that org.json parsed as Int or Long pass, so 1.5 or "7" is rejected.
        require(value is Int || value is Long) { "Invalid integer" }
        return value.toLong().also { require(it in minimum..maximum) }
    }

    /**
     * Equal to 2^53 - 1, the largest integer a double can hold exactly.
     */
    private const val MAX_SAFE_INTEGER: Long = 9_007_199_254_740_991
}
