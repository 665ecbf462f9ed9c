/*
 * Holds an SMS estimate: recipient count, cost per message and total cost.
 */
package com.welbenex.app.api

data class SmsEstimate(val recipients: Int, val cost_per_message: Double, val total_cost: Double)
