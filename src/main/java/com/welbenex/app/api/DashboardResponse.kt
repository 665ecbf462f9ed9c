/*
 * Bundles one branch, its metrics and the recent members list into a single value.
 */
package com.welbenex.app.api

data class DashboardResponse(
	val branch: Branch,
	val metrics: Metrics,
	val recent_members: List<Member>
)
