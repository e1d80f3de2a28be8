/*
 * Checks PlanCatalogParser.parse on a response whose catalogue sits under a data field. A valid
 * catalogue yields its version and plans sorted by duration, and breaking any single rule makes
 * parse throw. plan() builds one plan record, and catalog() builds a valid two-plan catalogue that
 * a case may edit before it is serialised.
 */
package io.prirofen.android.access

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PlanCatalogParserTest {
    private val baseId = "0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9"

    /**
     * A base plan defaults to manual mode with no discount; any other plan defaults to auto with
     * 10 percent off. manual_price_rub_minor carries the price only in manual mode and JSON null
     * otherwise.
     */
    private fun plan(
        id: String,
        months: Int,
        days: Int,
        price: Long,
        base: Boolean,
        mode: String = if (base) "manual" else "auto",
        discount: Int = if (base) 0 else 10,
    ) = JSONObject()
        .put("active", true).put("currency", "RUB").put("id", id).put("slug", "p$months").put("name", "$months мес.")
        .put("price_rub_minor", price).put("duration_days", days).put("device_limit", 5)
        .put("base_months", months).put("discount_percent", discount).put("price_mode", mode)
        .put("manual_price_rub_minor", if (mode == "manual") price else JSONObject.NULL)
        .put("is_base", base)

    private fun catalog(edit: (JSONObject) -> Unit = {}): String {
        // The 365-day plan comes first in the array, yet parse returns it after the 30-day base
        // plan.
        val base = plan(baseId, 1, 30, 29_900, true)
        val data = JSONObject()
            .put("version", 3).put("updated_at", "2025-03-01T10:00:00Z")
            .put("plans", org.json.JSONArray().put(plan("year", 12, 365, 299_000, false)).put(base))
            .put("base_plan_id", baseId)
            .put("plan", JSONObject(base.toString()))
        edit(data)
        return JSONObject().put("data", data).toString()
    }

    @Test
    fun catalogParsesAndIsOrderedByDuration() {
        val parsed = PlanCatalogParser.parse(catalog())
        assertEquals(3L, parsed.version)
        assertEquals(listOf(baseId, "year"), parsed.plans.map { it.terms.id })
        assertEquals(PlanTerms(baseId, "p1", "1 мес.", 29_900, 30, 5), parsed.plans.first().terms)
    }

    @Test
    fun catalogBreakingARuleIsRefused() {
        // Each edit breaks one rule: an unparsable time, no plans, base_plan_id naming a non-base
        // plan, a plan object priced unlike the base entry, a second base plan, a manual price on
        // an auto plan, a string for active, base_months changed to 3, a currency other than RUB,
        // a device limit of 21, or a duplicate id.
        val broken = listOf<(JSONObject) -> Unit>(
            { it.put("updated_at", "yesterday") },
            { it.put("plans", org.json.JSONArray()) },
            { it.put("base_plan_id", "year") },
            { it.getJSONObject("plan").put("price_rub_minor", 30_000).put("manual_price_rub_minor", 30_000) },
            { it.getJSONArray("plans").getJSONObject(0).put("is_base", true).put("price_mode", "manual").put("manual_price_rub_minor", 299_000) },
            { it.getJSONArray("plans").getJSONObject(0).put("manual_price_rub_minor", 299_000) },
            { it.getJSONArray("plans").getJSONObject(0).put("active", "true") },
            { it.getJSONArray("plans").getJSONObject(0).put("base_months", 3) },
            { it.getJSONArray("plans").getJSONObject(0).put("currency", "USD") },
            { it.getJSONArray("plans").getJSONObject(0).put("device_limit", 21) },
            { it.getJSONArray("plans").getJSONObject(0).put("id", baseId) },
        )
        broken.forEachIndexed { index, edit ->
            assertThrows("case $index", Exception::class.java) { PlanCatalogParser.parse(catalog(edit)) }
        }
        // A whole number written as a double is still refused.
        assertThrows(IllegalArgumentException::class.java) {
            PlanCatalogParser.parse(catalog().replace("\"version\":3", "\"version\":3.0"))
        }
    }
}
