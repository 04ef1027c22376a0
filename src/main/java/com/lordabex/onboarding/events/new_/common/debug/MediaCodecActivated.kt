/*
 * Event with no fields and no overrides that passes 2 to Event.
 */
package com.lordabex.onboarding.events.new_.common.debug

import com.lordabex.onboarding.events.Event

class MediaCodecActivated() : Event(2)
