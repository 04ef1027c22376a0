/*
 * Event subclass with no fields that passes 2 to Event.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

class DocRecognitionRetried: Event(2)
