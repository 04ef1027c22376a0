/*
 * Event subclass with no fields or attribute override, passing 2.
 */
package com.lordabex.onboarding.events.new_.doccountryselector.action

import com.lordabex.onboarding.events.Event

class DocCountrySearched: Event(2)
