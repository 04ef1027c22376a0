/*
 * Rectangle given as x, y, width and height floats, with no range checks.
 */
package com.lordabex.onboarding.data

data class PercentageRect(
    val x : Float,
    val y : Float,
    val width: Float,
    val height: Float
)
