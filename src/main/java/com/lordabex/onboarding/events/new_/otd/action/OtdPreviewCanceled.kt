/*
 * Event subclass with no fields, marking a cancelled preview.
 */
package com.lordabex.onboarding.events.new_.otd.action

import com.lordabex.onboarding.events.Event

public class OtdPreviewCanceled: Event(2) {
}
