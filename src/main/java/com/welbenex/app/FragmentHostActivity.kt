/*
 * Single-activity host for the View-based screens. On a fresh start, onCreate picks the first
 * fragment from the launching intent and puts it in the container; after that, the fragment
 * manager owns it.
 */
package com.welbenex.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the View-based fragments in R.id.container. A "type" extra opens that list; without one
 * the dashboard is shown.
 */
class FragmentHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host)
        // On recreation the fragment manager restores the shown fragment and its back stack.
        if (savedInstanceState == null) {
            // An empty string still counts as a type and goes to the list.
            val type = intent.getStringExtra("type")
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, if (type != null) ListFragment.newInstance(type) else DashboardFragment())
                .commit()
        }
    }
}
