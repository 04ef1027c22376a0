/*
 * Event subclass with no fields that passes 2 to Event.
 */
package com.lordabex.onboarding.events.new_.doccapture.screen

import com.lordabex.onboarding.events.Event

class DocCapture: Event(2)
