/*
 * Event subclass for the preview screen, with no fields or overrides.
 */
package com.lordabex.onboarding.events.new_.otd.screen

import com.lordabex.onboarding.events.Event

public class OtdPreview: Event(2) {
}
