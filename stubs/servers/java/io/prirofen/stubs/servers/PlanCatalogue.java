// Stand-in for the public plan catalogue (GET https://service.example/api/public/plans). It serves the plans
// that a test or the start runner adds, with a version and update time that follow each change, and lends
// their terms to the control stand-in (purchases, an account's active plan).
package io.prirofen.stubs.servers;

import io.prirofen.stubs.servers.StandInServers.Response;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PlanCatalogue {
    private final Map<String, Plan> plans = new LinkedHashMap<>();
    private long version;
    private Instant updatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    static final class Plan {
        final String id = UUID.randomUUID().toString();
        String slug;
        String name;
        long priceRubMinor;
        int durationDays;
        int deviceLimit;
        int baseMonths;
        int discountPercent;
        String priceMode;
        boolean base;
    }

    synchronized void reset() {
        plans.clear();
        changed();
    }

    synchronized String addPlan(String slug, String name, long priceRubMinor, int durationDays, int deviceLimit,
                                int baseMonths, int discountPercent, String priceMode, boolean base) {
        if (!priceMode.equals("manual") && !priceMode.equals("auto")) throw new IllegalArgumentException("priceMode: manual or auto");
        Plan plan = new Plan();
        plan.slug = slug;
        plan.name = name;
        plan.priceRubMinor = priceRubMinor;
        plan.durationDays = durationDays;
        plan.deviceLimit = deviceLimit;
        plan.baseMonths = baseMonths;
        plan.discountPercent = discountPercent;
        plan.priceMode = priceMode;
        plan.base = base;
        plans.put(plan.id, plan);
        changed();
        return plan.id;
    }

    synchronized Plan plan(String id) {
        return plans.get(id);
    }

    /** The terms of a plan as /me's active_plan and the catalogue write them. */
    synchronized Map<String, Object> terms(String id) {
        Plan plan = plans.get(id);
        return Json.map(
            "id", plan.id,
            "slug", plan.slug,
            "name", plan.name,
            "currency", "RUB",
            "price_rub_minor", plan.priceRubMinor,
            "duration_days", (long) plan.durationDays,
            "device_limit", (long) plan.deviceLimit);
    }

    synchronized Response handle(String method, String path) {
        if (!path.equals("/api/public/plans")) return Response.error(404, "not_found", "Неизвестный адрес.");
        if (!method.equals("GET")) return Response.error(405, "method_not_allowed", "Нужен GET.");
        Plan base = plans.values().stream().filter(plan -> plan.base).findFirst().orElse(null);
        if (base == null) return Response.error(503, "catalog_unavailable", "Тарифы временно недоступны.");
        List<Object> listed = new ArrayList<>();
        for (Plan plan : plans.values()) listed.add(entry(plan));
        return Response.data(Json.map(
            "version", version,
            "updated_at", updatedAt.toString(),
            "plans", listed,
            "base_plan_id", base.id,
            "plan", entry(base)));
    }

    private Map<String, Object> entry(Plan plan) {
        Map<String, Object> entry = terms(plan.id);
        entry.put("active", true);
        entry.put("base_months", (long) plan.baseMonths);
        entry.put("discount_percent", (long) plan.discountPercent);
        entry.put("price_mode", plan.priceMode);
        entry.put("manual_price_rub_minor", plan.priceMode.equals("manual") ? (Object) plan.priceRubMinor : Json.NULL);
        entry.put("is_base", plan.base);
        return entry;
    }

    private void changed() {
        version++;
        updatedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }
}
