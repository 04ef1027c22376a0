/*
 * A stage's three states, each paired with its lowercase string.
 */
package com.lordabex.onboarding.stages

enum class StageStatus(val string: String) {
    DONE("done"),
    BLOCKED("blocked"),
    TO_DO("to_do"),
}
