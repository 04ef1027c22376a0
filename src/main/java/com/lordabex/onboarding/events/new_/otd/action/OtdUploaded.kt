/*
 * Event subclass with no fields, marking a completed upload.
 */
package com.lordabex.onboarding.events.new_.otd.action

import com.lordabex.onboarding.events.Event

public class OtdUploaded: Event(2) {
}
