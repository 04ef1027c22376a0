/*
 * Event subclass for a document-recognition selector screen, with no overrides.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.screen

import com.lordabex.onboarding.events.Event

public class DocRecognitionSelector: Event(2) {
}
