/*
 * Event subclass for the file capture screen, with no fields.
 */
package com.lordabex.onboarding.events.new_.otd.screen

import com.lordabex.onboarding.events.Event

public class OtdFileCapture: Event(2) {
}
