/*
 * Extension form of getColorWithAlpha, which replaces the alpha byte of this colour and delegates
 * to the two-argument function.
 */
package com.lordabex.onboarding.utils

fun Int.getColorWithAlpha(alpha: Int): Int = getColorWithAlpha(this, alpha)
