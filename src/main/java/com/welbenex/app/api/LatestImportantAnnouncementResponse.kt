/*
 * Wraps at most one ImportantAnnouncement, and the announcement may be null.
 */
package com.welbenex.app.api

data class LatestImportantAnnouncementResponse(
	val announcement: ImportantAnnouncement?
)
