/*
 * Hosts the member or visitor edit screen in a fragment. newInstance puts the record's type and id
 * into the arguments bundle, onCreate copies them into type and personId, and onCreateView returns
 * a ComposeView that renders DetailFragmentContent for this fragment. DetailScreen loads the
 * record through MemberRepository into state holders and passes them to DetailFragmentForm. That
 * form calls back into DetailTextField, getProfileImageForSave and viewModel while editing and
 * saving.
 */
package com.welbenex.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.input.KeyboardType
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.welbenex.app.data.repository.LoadResult
import com.welbenex.app.data.repository.MemberRepository
import com.welbenex.app.ui.components.NtcTextField
import com.welbenex.app.ui.theme.NtcAppTheme

class DetailFragment : Fragment() {

    /**
     * Default used when no arguments are set. DetailScreen shows "Member Details" only for exactly
     * "members", and "Visitor Details" for any other value.
     */
    var type: String = "members"
    var personId: Int = 0
    /**
     * viewModels() scopes it to this fragment, so it is created on first access and outlives
     * configuration changes but not the fragment itself.
     */
    val viewModel: DetailViewModel by viewModels()

    companion object {
        /**
         * Type and id go in the arguments bundle, which DetailViewModel also reads.
         */
        fun newInstance(type: String, id: Int): DetailFragment {
            val fragment = DetailFragment()
            val args = Bundle()
            args.putString("type", type)
            args.putInt("id", id)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = arguments?.getString("type") ?: "members"
        // getInt already returns 0 for a missing key, so the 0 fallback matters only when
        // arguments is null.
        personId = arguments?.getInt("id") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Disposed with the fragment's view, not when the ComposeView is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                NtcAppTheme {
                    DetailFragmentContent(this@DetailFragment).Content()
                }
            }
        }
    }

    /**
     * The form stays empty until loadMember returns. A failed load shows its message and leaves
     * the form empty.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun DetailScreen(type: String, personId: Int, onBack: () -> Unit) {
        // Starts true so the form shows its spinner until the effect below finishes.
        val isLoadingState = remember { mutableStateOf(true) }
        val nameState = remember { mutableStateOf("") }
        val surnameState = remember { mutableStateOf("") }
        val mobileState = remember { mutableStateOf("") }
        val genderState = remember { mutableStateOf("") }
        val residenceState = remember { mutableStateOf("") }
        val pobState = remember { mutableStateOf("") }
        val nokState = remember { mutableStateOf("") }
        val dobState = remember { mutableStateOf("") }
        val isUpdatingState = remember { mutableStateOf(false) }
        val scrollState = rememberScrollState()
        val context = LocalContext.current

        // Keyed on type and personId. If either changes, the record is fetched again and the
        // fields are overwritten, which discards unsaved edits.
        LaunchedEffect(type, personId) {
            // Null properties of the loaded record become empty strings, so the text fields never
            // receive null.
            when (val result = MemberRepository.getInstance(context).loadMember(type, personId)) {
                is LoadResult.Success -> {
                    val person = result.data
                    nameState.value = person.name.orEmpty()
                    surnameState.value = person.surname.orEmpty()
                    mobileState.value = person.mobile.orEmpty()
                    genderState.value = person.gender.orEmpty()
                    residenceState.value = person.residence.orEmpty()
                    pobState.value = person.place_of_birth.orEmpty()
                    nokState.value = person.nextkin.orEmpty()
                    dobState.value = person.dob.orEmpty()
                }
                is LoadResult.Failed -> Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            }
            // Runs after either branch, so the spinner clears even when the load fails.
            isLoadingState.value = false
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (type == "members") "Member Details" else "Visitor Details") },
                    navigationIcon = {
                        IconButton(onClick = onBack, content = `ComposableSingletons$DetailFragmentKt`.backIcon)
                    }
                )
            }
        ) { padding ->
            DetailFragmentForm(
                padding, scrollState, isLoadingState, this, nameState, surnameState, mobileState, genderState,
                residenceState, pobState, nokState, dobState, isUpdatingState, onBack
            )
        }
    }

    @Composable
    fun DetailTextField(
        value: String,
        onValueChange: (String) -> Unit,
        label: String,
        icon: ImageVector,
        keyboardType: KeyboardType = KeyboardType.Text
    ) {
        // Passes everything through unchanged to NtcTextField; keyboardType defaults to plain
        // text.
        NtcTextField(value, onValueChange, label, icon, keyboardType)
    }

    /**
     * No image is picked on this screen, so there is none to save.
     */
    fun getProfileImageForSave(): String? = null
}
