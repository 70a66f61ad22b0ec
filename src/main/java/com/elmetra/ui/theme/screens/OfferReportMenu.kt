/*
 * Small building blocks for picker menus: a text field that serves as the anchor of an
 * ExposedDropdownMenuBox, and a menu item that marks the current choice.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The anchor field of an ExposedDropdownMenuBox: tapping it opens or closes the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.MenuAnchorEditRow(
    readOnly: Boolean,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    expanded: Boolean,
    enabled: Boolean
) {
    // menuAnchor exists only in the box's scope, which is why this is an extension on it; with
    // readOnly set, the field only displays the chosen value.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        readOnly = readOnly,
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        modifier = Modifier
            .menuAnchor()
            .fillMaxWidth()
    )
}

/**
 * One option of a dropdown menu; the chosen one carries a check mark.
 */
@Composable
fun DropdownOption(
    selected: Boolean,
    title: String,
    onClick: () -> Unit
) {
    // Only the selected item gets a leading icon; the check is decorative, so it has no content
    // description.
    DropdownMenuItem(
        text = { Text(title) },
        onClick = onClick,
        leadingIcon = if (selected) {
            { Icon(Icons.Default.Check, contentDescription = null) }
        } else null
    )
}
