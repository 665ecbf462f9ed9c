/*
 * Staff sign-in screen built in Compose. onCreate first checks the shared preferences for a stored
 * session and jumps straight to the role's home activity. Otherwise it shows LoginScreen, whose
 * remembered fields and flags are handed to performLogin in a lifecycle coroutine. performLogin
 * reports errors and loading changes back through two setter callbacks. These write into the same
 * state that the fields and the button read, so the form locks while a sign-in runs and shows
 * whatever message comes back.
 */
package com.welbenex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.welbenex.app.ui.theme.BgPrimary
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextPrimary
import com.welbenex.app.ui.theme.TextSecondary
import com.welbenex.app.ui.theme.NtcAppTheme
import kotlinx.coroutines.launch

/**
 * Staff sign-in. The work is done by performLogin; this screen holds the fields and the flags it
 * reports back.
 */
class LoginActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A stored session that was not logged out goes straight on, by role as performLogin does.
        val prefs = getSharedPreferences("ntc_prefs", MODE_PRIVATE)
        // Both checks must pass. A missing or blank token shows the form, and so does a stored
        // token once staff_logged_out is true.
        if (!prefs.getString("token", null).isNullOrBlank() && !prefs.getBoolean("staff_logged_out", false)) {
            // A missing role reads as the empty string, which is not Scan Manager, so it goes to
            // MainActivity. "scan manager" in any letter case goes to NfcAttendanceActivity.
            val destination = if (prefs.getString("user_role", "").equals("Scan Manager", ignoreCase = true)) {
                NfcAttendanceActivity::class.java
            } else {
                MainActivity::class.java
            }
            startActivity(Intent(this, destination))
            // finish removes sign-in from the back stack. The return stops setContent from running
            // for an activity that is already leaving.
            finish()
            return
        }

        setContent {
            NtcAppTheme {
                LoginScreen()
            }
        }
    }

    @Composable
    private fun LoginScreen() {
        // These four values live only in this composition. remember does not survive recreation of
        // the activity, so a new instance starts with empty fields and no error.
        val identifier = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val error = remember { mutableStateOf<String?>(null) }
        val loading = remember { mutableStateOf(false) }

        Column(
            Modifier
                .fillMaxSize()
                .background(BgPrimary)
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.size(160.dp)) {
                `ComposableSingletons$LoginActivityKt`.logo()
            }
            Text("Staff sign in", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("Sign in with your email address or mobile number.", color = TextSecondary)
            Spacer(Modifier.height(24.dp))
            // onValueChange is remembered, so the handler is created once and reused on every
            // recomposition. enabled follows loading, so typing is blocked while a sign-in runs.
            OutlinedTextField(
                value = identifier.value,
                onValueChange = remember { SetIdentifierAndClearError(identifier, error) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                label = { Text("Email or mobile number") },
                leadingIcon = { IdentifierIcon(identifier)() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = remember { PasswordChangeHandler(password, error) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading.value,
                label = { Text("Password") },
                leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // The error line takes space only while there is a message; null renders nothing.
            error.value?.let { ErrorText(it) }
            Spacer(Modifier.height(20.dp))
            // Setting loading before the launch disables the button from the next frame on, so a
            // second tap cannot start a second sign-in. Clearing error hides the old message at
            // once.
            Button(
                onClick = {
                    loading.value = true
                    error.value = null
                    lifecycleScope.launch {
                        // The field values are read when the coroutine runs, after the tap.
                        // performLogin gets two setters into this screen's state. Nothing in this
                        // screen sets loading back to false, so that is left to performLogin. The
                        // coroutine lives in lifecycleScope and is cancelled when the activity is
                        // destroyed.
                        performLogin(
                            identifier.value,
                            password.value,
                            this@LoginActivity,
                            { error.value = it },
                            { loading.value = it }
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = !loading.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = FacebookBlue, contentColor = Color.White),
            ) {
                // The spinner replaces the label while loading. The button's fixed 54dp height
                // keeps its size the same in both states.
                if (loading.value) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Sign in")
                }
            }
            Spacer(Modifier.height(8.dp))
            // Reset is started on top of sign-in, so the reset screen's CLEAR_TOP return finds
            // this activity below it.
            TextButton(onClick = { startActivity(Intent(this@LoginActivity, ResetPasswordActivity::class.java)) }) {
                Text("Forgot password?", color = FacebookBlue)
            }
        }
    }
}
