/*
 * Debug event subclass with no fields, marking trigger activation.
 */
package com.lordabex.onboarding.events.new_.selfiecapture.debug

import com.lordabex.onboarding.events.Event

public class SelfieTriggerActivated: Event(2) {
}
