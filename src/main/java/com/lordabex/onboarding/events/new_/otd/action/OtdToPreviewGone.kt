/*
 * Event subclass with no fields and no overrides of Event.
 */
package com.lordabex.onboarding.events.new_.otd.action

import com.lordabex.onboarding.events.Event

public class OtdToPreviewGone: Event(2) {
}
