package com.lordabex.onboarding.events.new_.Tools

import java.util.Date

/** The time from [lastDate] to [date], in milliseconds. */
fun findTimeDiff(lastDate: Date, date: Date): Long = date.time - lastDate.time
