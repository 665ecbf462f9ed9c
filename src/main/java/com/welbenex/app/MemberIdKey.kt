/*
 * Uses each member's id as its key, unchanged, so equal ids give equal keys.
 */
package com.welbenex.app

import com.welbenex.app.api.Member

private object MemberIdKey : (Member) -> Any? {
    override fun invoke(member: Member): Any? = member.id
}
