/*
 * Names five tariff routes, declared in order ROOT, PLAN, SUBSCRIPTION, PAYMENT, BENEFITS.
 */
package io.prirofen.android.ui

internal enum class TariffRoute { ROOT, PLAN, SUBSCRIPTION, PAYMENT, BENEFITS }
