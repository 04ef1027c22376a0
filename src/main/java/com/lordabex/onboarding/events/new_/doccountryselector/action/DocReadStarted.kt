package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

/**
 * This event is triggered when the doc read stage is launched
 */
class DocReadStarted: Event(2)
