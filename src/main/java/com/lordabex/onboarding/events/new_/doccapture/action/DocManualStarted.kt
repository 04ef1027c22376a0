/*
 * Event subclass with no fields that passes 2 to Event.
 */
package com.lordabex.onboarding.events.new_.doccapture.action

import com.lordabex.onboarding.events.Event

class DocManualStarted: Event(2)
