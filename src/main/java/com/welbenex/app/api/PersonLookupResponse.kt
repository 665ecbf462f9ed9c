/*
 * Reply from lookupPerson; match is nullable, so callers must handle no record.
 */
package com.welbenex.app.api

data class PersonLookupResponse(
    val match: PersonMatch?
)
