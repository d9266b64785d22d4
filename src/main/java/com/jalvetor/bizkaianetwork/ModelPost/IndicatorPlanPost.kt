/*
 * Pairs nullable target_value and current_value integers, each settable on its own.
 */
package com.jalvetor.bizkaianetwork.ModelPost

data class IndicatorPlanPost(
    var target_value: Int?,
    var current_value: Int?
)
