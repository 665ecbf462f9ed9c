/*
 * View binding for the list fragment's layout: a title, a recycler view and an add button under a
 * FrameLayout root. inflate creates the tree, and bind resolves the three ids once or throws,
 * naming the first missing one.
 */
package com.welbenex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welbenex.app.R

/**
 * Binding for res/layout/fragment_list.xml, one field per view with an id.
 */
class FragmentListBinding private constructor(
    val root: FrameLayout,
    val addFab: ImageButton,
    val listTitle: TextView,
    val recyclerView: RecyclerView
) {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentListBinding {
            // Inflates against the parent without attaching, so the root gets that parent's layout
            // params. A null parent with attachToParent set to true throws from !! below.
            val root = inflater.inflate(R.layout.fragment_list, parent, false)
            if (attachToParent) {
                parent!!.addView(root)
            }
            return bind(root)
        }

        /**
         * Throws NullPointerException naming the first id the view does not contain.
         */
        @JvmStatic
        fun bind(rootView: View): FragmentListBinding {
            var id: Int
            // Each null lookup jumps out of the labelled block to the throw; id still holds the id
            // that failed.
            run missingId@{
                id = R.id.add_fab
                val addFab = rootView.findViewById<ImageButton>(id) ?: return@missingId
                id = R.id.list_title
                val listTitle = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.recycler_view
                val recyclerView = rootView.findViewById<RecyclerView>(id) ?: return@missingId
                // The root must be a FrameLayout, or the cast throws.
                return FragmentListBinding(rootView as FrameLayout, addFab, listTitle, recyclerView)
            }
            val missingId = rootView.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
    }
}
