/*
 * Fieldless Event subclass; it inherits getAttributes from Event unchanged.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

class DocCaptureAnimationShown: Event(2)
