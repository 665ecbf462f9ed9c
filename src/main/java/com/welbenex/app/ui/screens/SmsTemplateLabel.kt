package com.welbenex.app.ui.screens

import com.welbenex.app.api.SmsTemplateItem

/**
 * Chip text for a template: its name with its language, e.g. "Service reminder (English)".
 */
val SmsTemplateItem.label: String
    get() = "$name ($language)"
