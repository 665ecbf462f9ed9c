/*
 * View binding for the add-member dialog. inflate builds the view tree, and bind looks up each id
 * once and keeps the views as fields, so callers skip repeated findViewById calls. bind fails at
 * once and names the first id it cannot find.
 */
package com.welbenex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import com.welbenex.app.R

/**
 * Binding for res/layout/dialog_add_member.xml, one field per view with an id.
 */
class DialogAddMemberBinding private constructor(
    val root: ScrollView,
    val dialogTitle: TextView,
    val dobInput: EditText,
    val mobileInput: EditText,
    val nameInput: EditText,
    val nokInput: EditText,
    val pobInput: EditText,
    val radioMale: RadioButton,
    val residenceInput: EditText,
    val saveButton: Button,
    val surnameInput: EditText
) {

    companion object {
        /**
         * Inflates with no parent, so the root's layout params come from whatever it is added to.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): DialogAddMemberBinding {
            val root = inflater.inflate(R.layout.dialog_add_member, null, false)
            return bind(root)
        }

        /**
         * Throws NullPointerException naming the first id the view does not contain.
         */
        @JvmStatic
        fun bind(rootView: View): DialogAddMemberBinding {
            // id always holds the lookup in progress, so after the block it names the one that
            // failed.
            var id: Int
            // A null lookup leaves this labelled block and falls through to the throw. The return
            // inside it returns from bind itself, because run is inline.
            run missingId@{
                id = R.id.dialog_title
                // Lookups follow the order of the fields, so when several ids are absent, the
                // first one in this order is reported.
                val dialogTitle = rootView.findViewById<TextView>(id) ?: return@missingId
                id = R.id.dob_input
                val dobInput = rootView.findViewById<EditText>(id) ?: return@missingId
                id = R.id.mobile_input
                val mobileInput = rootView.findViewById<EditText>(id) ?: return@missingId
                id = R.id.name_input
                val nameInput = rootView.findViewById<EditText>(id) ?: return@missingId
                id = R.id.nok_input
                val nokInput = rootView.findViewById<EditText>(id) ?: return@missingId
                id = R.id.pob_input
                val pobInput = rootView.findViewById<EditText>(id) ?: return@missingId
                id = R.id.radio_male
                val radioMale = rootView.findViewById<RadioButton>(id) ?: return@missingId
                id = R.id.residence_input
                val residenceInput = rootView.findViewById<EditText>(id) ?: return@missingId
                id = R.id.save_button
                val saveButton = rootView.findViewById<Button>(id) ?: return@missingId
                id = R.id.surname_input
                val surnameInput = rootView.findViewById<EditText>(id) ?: return@missingId
                // The root is cast, not looked up. A layout whose root is not a ScrollView throws
                // ClassCastException here even when every id is found.
                return DialogAddMemberBinding(rootView as ScrollView, dialogTitle, dobInput, mobileInput, nameInput,
                    nokInput, pobInput, radioMale, residenceInput, saveButton, surnameInput)
            }
            // getResourceName gives the full name in package:type/entry form, such as a trailing
            // id/dob_input.
            val missingId = rootView.resources.getResourceName(id)
            throw NullPointerException("Missing required view with ID: $missingId")
        }
    }
}
