/*
 * Fieldless Event subclass; it inherits getAttributes from Event unchanged.
 */
package com.lordabex.onboarding.events.new_.doccapture.action

import com.lordabex.onboarding.events.Event

class DocManualRetried: Event(2)
