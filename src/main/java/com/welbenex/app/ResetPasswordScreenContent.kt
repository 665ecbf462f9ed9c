/*
 * Builds the scaffold body for the password reset screen as a lambda that takes the scaffold's
 * inner padding. Every piece of screen state arrives as a MutableState holder owned by the caller.
 * The layout reads these holders to pick the subtitle, the icon, the error banner and which fields
 * show. It also hands them to the change handlers and the submit action, so edits and submission
 * write back into the same holders. completingReset splits the screen into two modes: a request
 * step with only the identifier field, and a completion step with an optional SMS code field plus
 * two password fields.
 */
package com.welbenex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.welbenex.app.ui.theme.BgPrimary
import com.welbenex.app.ui.theme.ErrorRed
import com.welbenex.app.ui.theme.FacebookBlue
import com.welbenex.app.ui.theme.TextSecondary

/**
 * Returning a lambda lets the caller pass it as a content slot. Every read of a state's value
 * happens inside the lambda, so recomposition follows those states.
 */
internal fun ResetPasswordScreenContent(
    completingReset: Boolean,
    activity: ResetPasswordActivity,
    identifierState: MutableState<String>,
    smsCodeRequestedState: MutableState<Boolean>,
    instructionsSentState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmationState: MutableState<String>,
): @Composable (PaddingValues) -> Unit = { innerPadding ->
    Column(
        Modifier
            .fillMaxSize()
            .background(BgPrimary)
            .padding(paddingValues = innerPadding)
            .verticalScroll(state = rememberScrollState())
            .padding(all = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(height = 28.dp))
        // Lock marks the completion step and Phone marks the request step; the icon is decorative,
        // so it has no content description.
        Icon(
            imageVector = if (completingReset) Icons.Filled.Lock else Icons.Filled.Phone,
            contentDescription = null,
            modifier = Modifier.size(size = 64.dp),
            tint = FacebookBlue,
        )
        Spacer(modifier = Modifier.height(height = 20.dp))
        // Branches are checked in order, so a requested SMS code wins over a reset token: with
        // smsCodeRequested true and a non-blank resetToken, the code prompt still shows.
        val subtitle = when {
            smsCodeRequestedState.value ->
                "Enter the six-digit code sent to your phone and choose a new password."
            // Interpolates the current identifier into the prompt whenever the activity's
            // resetToken is non-blank.
            !activity.resetToken.isBlank() ->
                "Create a secure password for ${identifierState.value}."
            // Only reached when no SMS code has been requested and resetToken is blank.
            instructionsSentState.value ->
                "Check your email and tap the reset link to continue in the NTC app."
            else ->
                "Enter the email address or mobile number linked to your account."
        }
        Text(
            text = subtitle,
            color = TextSecondary,
        )
        Spacer(modifier = Modifier.height(height = 28.dp))
        // The banner and the gap after it render only while errorState is non-null; the spacer
        // sits inside let, so no empty gap is left otherwise.
        errorState.value?.let { errorMessage ->
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = ErrorRed.copy(alpha = 0.1f),
                content = ErrorBannerContent(errorMessage = errorMessage),
            )
            Spacer(modifier = Modifier.height(height = 16.dp))
        }
        // The identifier can be edited only in the request step and is locked while loading. Its
        // handler is remembered per identifierState holder and also receives errorState.
        OutlinedTextField(
            value = identifierState.value,
            onValueChange = remember(identifierState) { SetIdentifierAndClearError(identifierState, errorState) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !completingReset && !loadingState.value,
            label = { Text(text = "Email or mobile number") },
            leadingIcon = {
                // The icon follows whether the identifier looks like an email address
                Icon(
                    imageVector = if ("@" in identifierState.value) Icons.Filled.Email else Icons.Filled.Phone,
                    contentDescription = null,
                )
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
            ),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // The code and password fields exist only in the completion step; the identifier field
        // above stays visible but read-only.
        if (completingReset) {
            // The verification code field appears only once smsCodeRequestedState is true.
            if (smsCodeRequestedState.value) {
                Spacer(modifier = Modifier.height(height = 16.dp))
                // NumberPassword gives a digit keypad with masked input. The handler is remembered
                // without keys, so it keeps the holders captured on first composition.
                OutlinedTextField(
                    value = codeState.value,
                    onValueChange = remember { CodeChangeHandler(codeState, errorState) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Verification code") },
                    leadingIcon = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Next,
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
            }
            Spacer(modifier = Modifier.height(height = 16.dp))
            // The first field's Next action and the second field's Done action make the
            // confirmation field the last input.
            activity.PasswordField(
                label = "New password",
                value = passwordState.value,
                onValueChange = remember { PasswordChangeHandler(passwordState, errorState) },
                imeAction = ImeAction.Next,
            )
            Spacer(modifier = Modifier.height(height = 16.dp))
            activity.PasswordField(
                label = "Confirm new password",
                value = confirmationState.value,
                onValueChange = remember { ConfirmationChangeHandler(confirmationState, errorState) },
                imeAction = ImeAction.Done,
            )
        }
        Spacer(modifier = Modifier.height(height = 28.dp))
        // The click action is rebuilt only when completingReset, activity or identifierState
        // changes; the other holders it uses are the ones captured at that time. The button is
        // disabled while loading. In the request step it also turns off once instructionsSentState
        // is true, while the completion step ignores that flag.
        Button(
            onClick = remember(completingReset, activity, identifierState) {
                // Arguments are passed by position and several share the same MutableState type,
                // so their order must match SubmitAction's parameters.
                SubmitAction(
                    completingReset,
                    activity,
                    identifierState,
                    codeState,
                    passwordState,
                    confirmationState,
                    loadingState,
                    errorState,
                    instructionsSentState,
                    smsCodeRequestedState,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(height = 54.dp),
            enabled = !loadingState.value && (!instructionsSentState.value || completingReset),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = FacebookBlue,
                contentColor = Color.White,
            ),
            content = ResetPasswordButtonContent(
                completingReset = completingReset,
                loadingState = loadingState,
                instructionsSentState = instructionsSentState,
            ),
        )
    }
}
