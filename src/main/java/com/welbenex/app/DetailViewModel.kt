/*
 * Turns the form's values into a map keyed by record property names and writes it through
 * MemberRepository.updateRecord on viewModelScope, then reports the outcome to the caller as a
 * Boolean.
 */
package com.welbenex.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.data.repository.MemberWriteResult
import kotlinx.coroutines.launch

/**
 * Created by DetailFragment's viewModels(), so savedStateHandle holds the fragment's arguments:
 * "type" and "id" name the record being edited.
 */
class DetailViewModel(application: Application, private val savedStateHandle: SavedStateHandle) : AndroidViewModel(application) {

    /**
     * Saves the fields over the record through MemberRepository.updateRecord. A save queued
     * offline counts as success; only a failed write reports false. Member records carry no
     * image, so image is not sent.
     */
    fun saveProfile(
        first: String,
        last: String,
        mobile: String,
        gender: String,
        residence: String,
        pob: String,
        nok: String,
        dob: String,
        image: String?,
        onComplete: (Boolean) -> Unit
    ) {
        // Same fallbacks as DetailFragment.onCreate: "members" and 0 when the arguments lack them.
        val type = savedStateHandle.get<String>("type") ?: "members"
        val id = savedStateHandle.get<Int>("id") ?: 0
        // Keys match the properties DetailScreen reads from the loaded record, so a saved value
        // comes back in the same field.
        val data = mapOf(
            "name" to first,
            "surname" to last,
            "mobile" to mobile,
            "gender" to gender,
            "residence" to residence,
            "place_of_birth" to pob,
            "nextkin" to nok,
            "dob" to dob
        )
        // viewModelScope is cancelled when the ViewModel is cleared, so if the fragment goes away
        // mid-save, onComplete may never run.
        viewModelScope.launch {
            val result = MemberRepository.getInstance(getApplication()).updateRecord(type, id, data)
            // viewModelScope runs on the main dispatcher, so onComplete is called on the main
            // thread.
            onComplete(result !is MemberWriteResult.Failed)
        }
    }
}
