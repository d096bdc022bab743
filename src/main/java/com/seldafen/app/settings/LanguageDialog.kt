/*
 * Builds the language picker from a public dialog composable and a private row helper that draws
 * each choice. The dialog reads the context and the current explicit language once per
 * composition, and every row's click handler uses both. Each handler stores the choice through
 * AppLanguage before calling onDismiss, so the new setting is saved before the caller closes the
 * dialog. Test tags on the close button, the list and each row follow a shared
 * "settings.language." prefix.
 */
package com.seldafen.app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.l10n.AppLanguage

// The in-app language picker: a scrollable alert list with a "System default"
// row plus one radio row per language code, and a close button.
//
// Selection delegates to [AppLanguage]: a specific code sets that locale
// explicitly, while "System default" passes `null` to clear the override.
// Either way the dialog is dismissed afterwards. The active radio follows
// [AppLanguage.explicit].
@Composable
fun LanguageDialog(onDismiss: () -> Unit) {
    // Read during composition because a composition local can't be read inside the click lambdas;
    // each row's handler captures this one context.
    val context = LocalContext.current
    // Null means no override is stored, which is the only case where the system row shows as
    // selected.
    val explicit = AppLanguage.explicit(context)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("settings.language.close"),
            ) { Text(stringResource(R.string.actions_cancel)) }
        },
        title = { Text(stringResource(R.string.settings_language_title)) },
        text = {
            Column(
                modifier =
                    Modifier
                        .testTag("settings.language.list")
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
            ) {
                // The system row comes first; for example, with no stored override, explicit is
                // null, so this radio is checked and every language row is unchecked.
                LanguageRow(
                    label = stringResource(R.string.settings_language_system),
                    selected = explicit == null,
                    onClick = {
                        AppLanguage.set(context, null)
                        onDismiss()
                    },
                    testTag = "settings.language.option.system",
                )
                // Rows follow the order of AppLanguage.codes; if explicit holds a code not in that
                // list, no radio is checked.
                for (code in AppLanguage.codes) {
                    LanguageRow(
                        label = stringResource(AppLanguage.endonym(code)),
                        selected = explicit == code,
                        onClick = {
                            AppLanguage.set(context, code)
                            onDismiss()
                        },
                        testTag = "settings.language.option.$code",
                    )
                }
            }
        },
    )
}

/**
 * Gives the whole row and its radio the same handler, so a tap on either sets the language and
 * dismisses.
 */
@Composable
private fun LanguageRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    testTag: String,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 10.dp)
                .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(start = 4.dp),
        )
    }
}
