/*
 * View binding for one member row. inflate builds the row and may add it to a parent. bind
 * resolves the four text views once, so the same binding can be reused as the row is filled again,
 * and throws when one is missing.
 */
package com.welbenex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.welbenex.app.R

/**
 * Binding for res/layout/item_member.xml, one field per view with an id.
 */
class ItemMemberBinding private constructor(
    val root: LinearLayout,
    val memberGender: TextView,
    val memberInitial: TextView,
    val memberMobile: TextView,
    val memberName: TextView
) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemMemberBinding {
            // Passing the parent with attach set to false applies its layout params to the row
            // without adding it. Only attachToParent adds the row, and then parent must not be
            // null.
            val root = inflater.inflate(R.layout.item_member, parent, false)
            if (attachToParent) {
                parent!!.addView(root)
            }
            return bind(root)
        }

        /**
         * Throws NullPointerException naming the first id the view does not contain.
         */
        @JvmStatic
        fun bind(rootView: View): ItemMemberBinding {
            // id tracks the current lookup, so the message can name whichever view was missing.
            var id: Int
            // return@missingId exits only this block and reaches the throw; a full set of views
            // returns from bind directly.
            run missingId@{
                id = R.id.member_gender
                val memberGender = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.member_initial
                val memberInitial = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.member_mobile
                val memberMobile = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.member_name
                val memberName = rootView.findViewById<TextView>(id) ?: return@missingId
                // The root is cast to LinearLayout; any other root type throws ClassCastException.
                return ItemMemberBinding(rootView as LinearLayout, memberGender, memberInitial, memberMobile, memberName)
            }
            val missingId = rootView.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
    }
}
