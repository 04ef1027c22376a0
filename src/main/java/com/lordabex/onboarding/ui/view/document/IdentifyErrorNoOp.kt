/*
 * A callback with no arguments that does nothing when invoked.
 */
package com.lordabex.onboarding.ui.view.document

@Suppress("DuplicatedCode")
internal object IdentifyErrorNoOp : () -> Unit {
    override fun invoke() {}
}
