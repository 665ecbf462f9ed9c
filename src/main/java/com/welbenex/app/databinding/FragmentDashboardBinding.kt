/*
 * View binding for the dashboard fragment's layout. inflate creates the tree, optionally adds it
 * to a parent, and hands it to bind. bind resolves each id once into a field or throws, naming the
 * missing one.
 */
package com.welbenex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welbenex.app.R

/**
 * Binding for res/layout/fragment_dashboard.xml, one field per view with an id.
 */
class FragmentDashboardBinding private constructor(
    val root: LinearLayout,
    val branchLocationText: TextView,
    val branchNameText: TextView,
    val membersCount: TextView,
    val recentMembersList: RecyclerView,
    val visitorsCount: TextView
) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDashboardBinding {
            // The parent is passed with attach set to false, so its layout params are applied to
            // the root; adding to the parent happens separately below.
            val root = inflater.inflate(R.layout.fragment_dashboard, parent, false)
            if (attachToParent) {
                // attachToParent with a null parent throws here, from the !! operator.
                parent!!.addView(root)
            }
            return bind(root)
        }

        /**
         * Throws NullPointerException naming the first id the view does not contain.
         */
        @JvmStatic
        fun bind(rootView: View): FragmentDashboardBinding {
            var id: Int
            // Leaving this labelled block through return@missingId skips to the throw, with id
            // naming the failed lookup. The return inside the block returns from bind.
            run missingId@{
                id = R.id.branch_location_text
                val branchLocationText = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.branch_name_text
                val branchNameText = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.members_count
                val membersCount = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.recent_members_list
                val recentMembersList = rootView.findViewById<RecyclerView>(id) ?: return@missingId
                id = R.id.visitors_count
                val visitorsCount = rootView.findViewById<TextView>(id) ?: return@missingId
                // A root that is not a LinearLayout throws ClassCastException.
                return FragmentDashboardBinding(rootView as LinearLayout, branchLocationText, branchNameText,
                    membersCount, recentMembersList, visitorsCount)
            }
            // getResourceName turns the int id into its package:type/entry name for the message.
            val missingId = rootView.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
    }
}
