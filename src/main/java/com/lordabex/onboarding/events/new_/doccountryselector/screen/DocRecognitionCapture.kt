/*
 * Event subclass for a document-recognition capture screen that adds no fields.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.screen

import com.lordabex.onboarding.events.Event

public class DocRecognitionCapture: Event(2) {
}
