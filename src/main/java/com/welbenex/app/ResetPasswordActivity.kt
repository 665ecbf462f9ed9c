/*
 * Two-step password reset built in Compose. ResetPasswordScreen holds all the form state and
 * derives completingReset from the link token or an SMS request. requestReset and submitReset each
 * run one call in lifecycleScope and report back through the setLoading and setError callbacks
 * they are given. submitReset sends the token when there is one and the SMS code otherwise, then
 * returns to sign-in on success. serverMessage turns the error bodies of both calls into text.
 */
package com.welbenex.app

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.welbenex.app.api.ApiClient
import com.welbenex.app.ui.theme.NtcAppTheme
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Requests a password reset for an e-mail address (a link arrives by mail) or a mobile number (a
 * six-digit code arrives by SMS), then sets the new password with the code or the link's token.
 */
class ResetPasswordActivity : ComponentActivity() {

    /**
     * The token of the reset link ("token" in its query); blank when the screen was opened from
     * sign-in, which starts at the request step.
     */
    val resetToken: String by lazy { intent?.data?.getQueryParameter("token").orEmpty() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NtcAppTheme(content = OnCreateContent(this))
        }
    }

    /**
     * A link opens straight at the new-password step with the link's "email" as the identifier;
     * an SMS code request moves the screen to that step as well.
     */
    @Composable
    fun ResetPasswordScreen() {
        // When opened from a link, the identifier starts as the link's email query value, so the
        // user need not type it. When opened from sign-in, it starts empty.
        val identifier = remember { mutableStateOf(intent?.data?.getQueryParameter("email").orEmpty()) }
        val smsCodeRequested = remember { mutableStateOf(false) }
        val instructionsSent = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }
        val loading = remember { mutableStateOf(false) }
        val code = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val confirmation = remember { mutableStateOf("") }
        // Derived on every recomposition, not stored. With a token it is always true. Without one
        // it is true only while smsCodeRequested is true.
        val completingReset = resetToken.isNotBlank() || smsCodeRequested.value

        Scaffold(
            topBar = { ResetPasswordTopBar(completingReset, this) },
            content = ResetPasswordScreenContent(
                completingReset,
                this,
                identifier,
                smsCodeRequested,
                instructionsSent,
                error,
                loading,
                code,
                password,
                confirmation,
            )
        )
    }

    @Composable
    fun PasswordField(
        label: String,
        value: String,
        onValueChange: (String) -> Unit,
        imeAction: ImeAction,
    ) {
        // Masking and the password keyboard are fixed here; callers choose only the label, value,
        // change handler and IME action.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(text = label) },
            leadingIcon = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = imeAction,
            ),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
    }

    /**
     * Asks the server to send reset instructions. onSent gets true when they went out by SMS
     * (delivery "sms"), so the code step opens; an e-mail link leaves the request form showing
     * its notice.
     */
    fun requestReset(
        identifier: String,
        setLoading: (Boolean) -> Unit,
        setError: (String?) -> Unit,
        onSent: (Boolean) -> Unit,
    ) {
        // Loading is set and the old error cleared before the coroutine starts, so the UI locks at
        // once.
        setLoading(true)
        setError(null)
        lifecycleScope.launch {
            try {
                // Only the identifier is trimmed. submitReset trims its login the same way.
                val response = ApiClient.instance.forgotPassword(mapOf("login" to identifier.trim()))
                if (response.isSuccessful) {
                    // A missing body, or any delivery other than "sms", counts as e-mail and calls
                    // onSent(false).
                    onSent(response.body()?.delivery == "sms")
                } else {
                    // The raw error body is read here and parsed by serverMessage. A JSON body
                    // with message "Unknown user" shows that text; anything else shows the
                    // fallback.
                    setError(serverMessage(response.errorBody()?.string(), "Reset instructions could not be sent."))
                }
            } catch (e: Exception) {
                // Any exception, whether from the network or from reading the body, gets the same
                // connection message.
                setError("Could not reach the server. Check your connection and try again.")
            } finally {
                // finally clears loading on success, error response and exception alike.
                setLoading(false)
            }
        }
    }

    /**
     * Sends the new password with the link's token when there is one, otherwise with the SMS code.
     * On success the server's message is shown and the sign-in screen comes back.
     */
    fun submitReset(
        identifier: String,
        code: String,
        password: String,
        confirmation: String,
        setLoading: (Boolean) -> Unit,
        setError: (String?) -> Unit,
    ) {
        setLoading(true)
        setError(null)
        // The passwords go exactly as typed, untrimmed; only login is trimmed.
        val data = mutableMapOf(
            "login" to identifier.trim(),
            "password" to password,
            "password_confirmation" to confirmation,
        )
        // The token wins. When a link token exists, the typed code is never sent; without a token,
        // the code is sent even if blank.
        if (resetToken.isNotBlank()) data["token"] = resetToken else data["code"] = code
        lifecycleScope.launch {
            try {
                val response = ApiClient.instance.resetPassword(data)
                if (response.isSuccessful) {
                    // The server's message is shown when present; a null body or null message uses
                    // the local text.
                    Toast.makeText(
                        this@ResetPasswordActivity,
                        response.body()?.message ?: "Password reset. Sign in with your new password.",
                        Toast.LENGTH_LONG
                    ).show()
                    // CLEAR_TOP returns to a sign-in screen already below this one.
                    startActivity(
                        Intent(this@ResetPasswordActivity, LoginActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                    // finish removes the reset screen. The finally block still runs after it and
                    // sets loading to false.
                    finish()
                } else {
                    setError(serverMessage(response.errorBody()?.string(), "The password could not be reset."))
                }
            } catch (e: Exception) {
                setError("Could not reach the server. Check your connection and try again.")
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * The "message" of a JSON error body, or the fallback when the body is empty or has none.
     */
    private fun serverMessage(body: String?, fallback: String): String = try {
        // A null body becomes "", which JSONObject rejects, so the fallback is returned. A body
        // without message throws from getString as well. For example, {"message":"Code expired"}
        // gives Code expired.
        JSONObject(body ?: "").getString("message")
    } catch (e: Exception) {
        fallback
    }
}
