/*
 * Shows a branch dashboard. It reads the saved token from the "ntc_prefs" preferences and fetches
 * dashboard data in a coroutine tied to the view's lifecycle. It then fills the branch header, the
 * member and visitor counts and a list of recent members. The view binding exists only between
 * onCreateView and onDestroyView, so every binding access has to fall inside that window. Tapping
 * a recent member swaps the container for a DetailFragment and adds it to the back stack, so Back
 * returns here.
 */
package com.welbenex.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.welbenex.app.api.ApiClient
import com.welbenex.app.api.DashboardResponse
import com.welbenex.app.databinding.FragmentDashboardBinding
import kotlinx.coroutines.launch

class DashboardFragment : Fragment() {

    private var _binding: FragmentDashboardBinding? = null
    /**
     * Non-null accessor over _binding; it throws if read before onCreateView or after
     * onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        binding.recentMembersList.layoutManager = LinearLayoutManager(requireContext())

        // If no token is stored, no request is made and the screen keeps its layout defaults.
        // Otherwise the header is "<type> <token>", e.g. "Bearer abc123", with the type falling
        // back to "Bearer".
        val sharedPref = requireActivity().getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("token", null)
        val tokenType = sharedPref.getString("token_type", "Bearer")

        if (token != null) {
            loadDashboardData("$tokenType $token")
        }
    }

    private fun loadDashboardData(authToken: String) {
        // The view-lifecycle scope cancels this request when the view is destroyed, so updateUI
        // cannot run after the binding is cleared.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = ApiClient.instance.getDashboard(authToken)
                if (response.isSuccessful) {
                    // A successful response with no body leaves the screen unchanged.
                    response.body()?.let { updateUI(it) }
                } else {
                    Toast.makeText(requireContext(), "Error: ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("DashboardFragment", "Error: ${e.message}")
                Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateUI(data: DashboardResponse) {
        binding.branchNameText.text = "${data.branch.name} Dashboard"
        // A null location still yields the suffix, e.g. " · NTC".
        binding.branchLocationText.text = "${data.branch.location ?: ""} · NTC"
        
        binding.membersCount.text = data.metrics.members.toString()
        binding.visitorsCount.text = data.metrics.visitors.toString()

        binding.recentMembersList.adapter = MemberAdapter(data.recent_members) { person ->
            // Navigate to Detail Fragment for Recent Members
            parentFragmentManager.beginTransaction()
                .replace(R.id.container, DetailFragment.newInstance("members", person.id))
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
    }
}
