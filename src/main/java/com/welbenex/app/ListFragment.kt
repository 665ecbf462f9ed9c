/*
 * Lists either branch members or branch visitors, chosen by a "type" argument. Any value other
 * than "members" selects the visitor endpoints and titles. newInstance stores the type in the
 * arguments, onCreate reads it, and onViewCreated sets the title and loads the list. The floating
 * button opens an add dialog. Its save button checks the input and calls saveData, which on
 * success closes the dialog and reloads the list. Every request builds its auth header from
 * "ntc_prefs" and runs in the view-lifecycle scope.
 */
package com.welbenex.app

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.welbenex.app.api.ApiClient
import com.welbenex.app.databinding.DialogAddMemberBinding
import com.welbenex.app.databinding.FragmentListBinding
import kotlinx.coroutines.launch

class ListFragment : Fragment() {

    private var _binding: FragmentListBinding? = null
    private val binding get() = _binding!!
    /**
     * Defaults to "members"; onCreate overwrites it from the arguments before any view exists.
     */
    private var type: String = "members"

    companion object {
        /**
         * The type goes into the arguments Bundle so it survives when the system re-creates the
         * fragment.
         */
        fun newInstance(type: String): ListFragment {
            val fragment = ListFragment()
            val args = Bundle()
            args.putString("type", type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key fall back to "members".
        type = arguments?.getString("type") ?: "members"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.listTitle.text = if (type == "members") "Branch Members" else "Branch Visitors"
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        
        binding.addFab.setOnClickListener { showAddDialog() }
        
        // Runs every time the view is created, so returning from a detail screen through the back
        // stack refetches the list.
        loadData()
    }

    private fun loadData() {
        val sharedPref = requireActivity().getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("token", null)
        // The type part falls back to "Bearer"; stored values "Bearer" and "abc" give "Bearer
        // abc".
        val authToken = "${sharedPref.getString("token_type", "Bearer")} $token"

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = if (type == "members") ApiClient.instance.getMembers(authToken)
                               else ApiClient.instance.getVisitors(authToken)
                
                if (response.isSuccessful) {
                    // A null body shows an empty list. The detail screen gets this fragment's
                    // type, so a visitor row opens visitor details.
                    binding.recyclerView.adapter = MemberAdapter(response.body()?.data ?: emptyList()) { person ->
                        // Navigate to Detail Fragment
                        parentFragmentManager.beginTransaction()
                            .replace(R.id.container, DetailFragment.newInstance(type, person.id))
                            .addToBackStack(null)
                            .commit()
                    }
                } else {
                    Toast.makeText(requireContext(), "Error: ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("ListFragment", "Error: ${e.message}")
                Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showAddDialog() {
        val dialogBinding = DialogAddMemberBinding.inflate(layoutInflater)
        dialogBinding.dialogTitle.text = if (type == "members") "Add New Member" else "Add New Visitor"

        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogBinding.root)
            .create()

        dialogBinding.saveButton.setOnClickListener {
            val name = dialogBinding.nameInput.text.toString()
            val surname = dialogBinding.surnameInput.text.toString()
            val mobile = dialogBinding.mobileInput.text.toString()
            // Gender is "Male" only when the male radio is checked. Otherwise it is "Female",
            // including when neither radio is selected.
            val gender = if (dialogBinding.radioMale.isChecked) "Male" else "Female"
            
            val residence = dialogBinding.residenceInput.text.toString()
            val pob = dialogBinding.pobInput.text.toString()
            val nextkin = dialogBinding.nokInput.text.toString()
            val dob = dialogBinding.dobInput.text.toString()

            // Only name and mobile are required; the other fields are sent as empty strings.
            // Returning early keeps the dialog open so the user can correct the input.
            if (name.isEmpty() || mobile.isEmpty()) {
                Toast.makeText(requireContext(), "Name and Mobile are required", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Mutable because saveData adds a "status" entry for members. The keys are the field
            // names sent to the store endpoints.
            val data = mutableMapOf(
                "name" to name,
                "surname" to surname,
                "mobile" to mobile,
                "gender" to gender,
                "residence" to residence,
                "place_of_birth" to pob,
                "nextkin" to nextkin,
                "dob" to dob
            )
            
            saveData(data, dialog)
        }

        // The save button is a custom view, so tapping it does not close the dialog; only a
        // successful save in saveData dismisses it.
        dialog.show()
    }

    private fun saveData(data: MutableMap<String, String>, dialog: AlertDialog) {
        val sharedPref = requireActivity().getSharedPreferences("ntc_prefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("token", null)
        val authToken = "${sharedPref.getString("token_type", "Bearer")} $token"

        if (type == "members") {
            // Only members get status "Active"; visitor payloads carry no status.
            data["status"] = "Active"
        }

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = if (type == "members") ApiClient.instance.storeMember(authToken, data)
                               else ApiClient.instance.storeVisitor(authToken, data)
                
                if (response.isSuccessful) {
                    // The dialog is dismissed and the list reloaded only on success. On an error
                    // code or exception the dialog stays open with its input, so the user can
                    // retry.
                    dialog.dismiss()
                    loadData()
                    Toast.makeText(requireContext(), "Saved successfully", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "Error: ${response.code()}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Unlike loadData, this failure path shows a toast but writes no log entry.
                Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the binding to release the destroyed views; the dialog uses its own binding,
        // which this does not affect.
        _binding = null
    }
}
