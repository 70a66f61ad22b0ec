/*
 * Builds the profile tab in Compose. ProfileScreen keeps all screen state in remembered
 * MutableState holders and loads the signed-in user's profile, active subscription and plan in a
 * LaunchedEffect. It then passes the holders, the coroutine scope and the navigation callbacks to
 * ProfileScreenBody inside a Scaffold. AuthProfileContent and ProfileContent take plain values and
 * report most edits and clicks through callbacks, so the caller owns the state and decides what
 * each action does. AuthProfileContent draws a login or sign-up form depending on
 * isCreatingAccount. ProfileContent shows the loaded profile, plan limits and account actions, and
 * only deletes the account after a confirmation dialog.
 */
package com.elmetra.ui.theme.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.UserProfile
import com.elmetra.remote.PlanDto
import com.elmetra.remote.PlanRepository
import com.elmetra.remote.ProfileRepository
import com.elmetra.remote.SubscriptionDto
import com.elmetra.remote.SubscriptionRepository
import java.util.Locale

/**
 * Entry point of the screen: it creates the state, starts the data load and passes everything on
 * as MutableState holders, so the body can both read and write each value. The three navigation
 * callbacks default to no-ops, so omitting one leaves its button inert.
 */
@Composable
fun ProfileScreen(
    onEditProfile: () -> Unit = {},
    onMyOffers: () -> Unit = {},
    onFavorites: () -> Unit = {}
) {
    // Coroutines launched from this scope are cancelled when ProfileScreen leaves composition. It
    // is handed to the body so click handlers can run suspend work.
    val scope = rememberCoroutineScope()       // Gestion de l'exécution de code en arrière-plan

    // --- LISTE STATIQUE DES PAYS TRAITÉE COMME UNE VALEUR FIXE ---
    val countries = remember {
        // Wrapped in remember so the same list instance survives recomposition. The order matters:
        // the first entry becomes the default selection.
        listOf(
            ProfileLoginCountry("Burkina Faso", "+226", "🇧🇫"),
            ProfileLoginCountry("Côte d'Ivoire", "+225", "🇨🇮"),
            ProfileLoginCountry("Mali", "+223", "🇲🇱"),
            ProfileLoginCountry("Niger", "+227", "🇳🇪"),
            ProfileLoginCountry("Bénin", "+229", "🇧🇯"),
            ProfileLoginCountry("Togo", "+228", "🇹🇬"),
            ProfileLoginCountry("Sénégal", "+221", "🇸🇳"),
            ProfileLoginCountry("Ghana", "+233", "🇬🇭")
        )
    }

    // Open or closed state of the country dropdown. CountrySelector reports changes through
    // onExpandedChange, and nothing closes the menu unless a callback writes false here.
    val isCountryExpanded = remember { mutableStateOf(false) }
    // Starts on the first list entry, so the prefix shown is "+226" until the user picks another
    // country.
    val selectedCountry = remember { mutableStateOf(countries.first()) }

    // identifier feeds the single login field, while phone and email feed the sign-up form, so
    // each mode keeps its own typed text.
    val identifier = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    // Each password field has its own visibility flag, so revealing one does not reveal the other.
    val isPasswordVisible = remember { mutableStateOf(false) }
    val isConfirmPasswordVisible = remember { mutableStateOf(false) }

    // Shown only when not blank. AuthProfileContent picks the colour from keywords in the text.
    val message = remember { mutableStateOf("") }

    // Chooses between the sign-up and login layouts of AuthProfileContent.
    val isCreatingAccount = remember { mutableStateOf(false) }
    // While true, both auth buttons are disabled and the main button reads "Veuillez
    // patienter...".
    val isLoading = remember { mutableStateOf(false) }
    // Bound to the terms checkbox on the sign-up form only.
    val acceptTerms = remember { mutableStateOf(false) }

    // Récupère instantanément l'ID de l'utilisateur connecté
    val currentUserId = remember { mutableStateOf(AuthManager.currentUserId()) }

    // Variables de stockage des informations chargées
    val profile = remember { mutableStateOf<UserProfile?>(null) }
    // Stays null until the load finishes, or when no plan is found. ProfileContent then shows 0
    // for both plan limits.
    val planDetails = remember { mutableStateOf<PlanDto?>(null) }
    // Null when there is no active subscription, which makes both date rows show "-".
    val activeSubscription = remember { mutableStateOf<SubscriptionDto?>(null) }
    val isVerified = remember { mutableStateOf(false) }

    // Effet de lancement chargeant les données dès que l'ID utilisateur est prêt
    LaunchedEffect(currentUserId.value) {
        // Because the effect is keyed on the id value, writing a new id to currentUserId cancels
        // any running load and starts again. A null id leaves the previously loaded values
        // untouched.
        val userId = currentUserId.value ?: return@LaunchedEffect // Stoppe l'exécution si non connecté

        // Charge les informations du profil brutes
        profile.value = ProfileRepository.getProfileModel(userId)
        // Defaults to false when no profile was returned.
        isVerified.value = profile.value?.isVerified ?: false

        // Charge la souscription en cours
        activeSubscription.value = SubscriptionRepository.getActiveSubscription(userId)

        // Détermine le code du plan et va chercher l'objet du catalogue de tarifs
        val code = profile.value?.plan ?: activeSubscription.value?.planCode ?: "free"
        // The profile's plan wins over the subscription's code. For example, profile.plan null and
        // subscription planCode "pro" gives getPlan("pro"). With neither value it falls back to
        // getPlan("free").
        planDetails.value = PlanRepository.getPlan(code)
    }

    // The bottom bar is empty, so the Scaffold padding adds none.
    Scaffold(
        bottomBar = { }
    ) { padding ->
        ProfileScreenBody(
            countries, scope, onEditProfile, onMyOffers, onFavorites, currentUserId, isCountryExpanded,
            selectedCountry, identifier, phone, email, password, confirmPassword, isPasswordVisible,
            isConfirmPasswordVisible, message, isCreatingAccount, isLoading, acceptTerms, profile,
            planDetails, activeSubscription, isVerified
        ).Content(padding)
    }
}

/**
 * Stateless login / sign-up form: every value comes in as a parameter and every edit goes out
 * through a callback, so the caller must write the new value back for the field to change. Sign-up
 * mode shows phone, email, password, confirmation and a terms checkbox. Login mode shows one
 * identifier field plus the password.
 */
@Composable
internal fun AuthProfileContent(
    countries: List<ProfileLoginCountry>,
    expanded: Boolean,
    selectedCountry: ProfileLoginCountry,
    identifier: String,
    phone: String,
    email: String,
    password: String,
    confirmPassword: String,
    showPassword: Boolean,
    showConfirmPassword: Boolean,
    message: String,
    isCreatingAccount: Boolean,
    isLoading: Boolean,
    acceptedTerms: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onCountrySelected: (ProfileLoginCountry) -> Unit,
    onIdentifierChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onToggleShowPassword: () -> Unit,
    onToggleShowConfirmPassword: () -> Unit,
    onSwitchToCreateAccount: () -> Unit,
    onSwitchToLogin: () -> Unit,
    onAcceptedTermsChange: (Boolean) -> Unit,
    onOpenCgu: () -> Unit,
    onLogin: () -> Unit,
    onCreateAccount: () -> Unit
) {
    // verticalScroll lets the sign-up form, the longer of the two, scroll on small screens, while
    // Arrangement.Center centres the content when it fits.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = if (isCreatingAccount) "Créer un compte Elmetra" else "Connexion à Elmetra",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = if (isCreatingAccount) "Renseignez vos informations pour créer votre compte." else "Connectez-vous avec votre téléphone ou votre email.",
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(modifier = Modifier.height(24.dp))

        // COMPOSANT DE SÉLECTION DU PAYS
        CountrySelector(
            countries = countries,
            isExpanded = expanded,
            selectedCountry = selectedCountry,
            onExpandedChange = onExpandedChange,
            onCountrySelected = onCountrySelected
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Sign-up collects phone and email separately, each with a suitable keyboard, instead of
        // the single mixed identifier used for login.
        if (isCreatingAccount) {
            // The country code is shown only as a visual prefix, so the phone value passed to
            // onPhoneChange holds just the digits typed.
            OutlinedTextField(
                value = phone,
                onValueChange = onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Téléphone") },
                placeholder = { Text("Numéro de téléphone") },
                prefix = { Text(selectedCountry.code) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next
                ),
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = email,
                onValueChange = onEmailChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                placeholder = { Text("Adresse email") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                ),
                singleLine = true
            )
        } else {
            // Un identifiant contenant "@" est traité comme un email, sinon comme un téléphone
            val isIdentifierEmail = identifier.contains("@")
            // For example "ana@site" gets the email keyboard and no prefix, while "70123456" gets
            // the phone keyboard with the selected code such as "+226". The prefix is visual only,
            // so the identifier value never contains it.
            OutlinedTextField(
                value = identifier,
                onValueChange = onIdentifierChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Téléphone ou Email") },
                placeholder = { Text("Numéro ou adresse email") },
                prefix = { if (!isIdentifierEmail) Text(selectedCountry.code) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    keyboardType = if (isIdentifierEmail) KeyboardType.Email else KeyboardType.Phone,
                    imeAction = ImeAction.Next
                ),
                singleLine = true
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Shown in both modes. In login mode it is the last field, although its IME action is
        // still Next.
        SecurePasswordField(
            value = password,
            onValueChange = onPasswordChange,
            label = "Mot de passe",
            passwordVisible = showPassword,
            onVisibilityClick = onToggleShowPassword
        )

        // The confirmation field and terms checkbox exist only in sign-up mode. Comparing the two
        // passwords and checking the box are left to the onCreateAccount handler.
        if (isCreatingAccount) {
            Spacer(modifier = Modifier.height(12.dp))
            SecurePasswordField(
                value = confirmPassword,
                onValueChange = onConfirmPasswordChange,
                label = "Confirmer le mot de passe",
                passwordVisible = showConfirmPassword,
                onVisibilityClick = onToggleShowConfirmPassword
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = acceptedTerms,
                    onCheckedChange = onAcceptedTermsChange
                )
                // Tapping the label opens the terms through onOpenCgu and does not tick the box;
                // only the Checkbox itself toggles acceptedTerms.
                TextButton(onClick = onOpenCgu) {
                    Text("J'accepte les conditions d'utilisation")
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // The button is enabled whenever nothing is loading, even with empty fields: the form's
        // checks run on click and answer with their message.
        val isButtonEnabled = !isLoading

        // One button serves both modes: its click goes to onCreateAccount or onLogin depending on
        // isCreatingAccount.
        Button(
            onClick = if (isCreatingAccount) onCreateAccount else onLogin,
            enabled = isButtonEnabled,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The loading text takes precedence over both mode labels.
            Text(
                if (isLoading) "Veuillez patienter..." else if (isCreatingAccount) "Envoyer la demande" else "Connexion"
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Switches mode through a callback. It is disabled while loading, so the layout cannot
        // change under a pending request.
        OutlinedButton(
            onClick = if (isCreatingAccount) onSwitchToLogin else onSwitchToCreateAccount,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (isCreatingAccount) "Retour à la connexion" else "Créer un compte")
        }

        // A blank message, including one holding only spaces, hides the whole block and its
        // spacer.
        if (message.isNotBlank()) {
            Spacer(modifier = Modifier.height(16.dp))

            // Les messages de succès s'affichent en couleur primaire, les autres en couleur d'erreur
            val isErrorMessage = !message.contains("réussie", ignoreCase = true) &&
                    !message.contains("créé", ignoreCase = true) &&
                    !message.contains("désactivé", ignoreCase = true)

            // For example "Compte créé avec succès" matches "créé" and shows in primary colour,
            // while "Mot de passe incorrect" matches no keyword and shows in error colour.
            Text(
                text = message,
                color = if (isErrorMessage) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * Read-only text field that anchors an exposed dropdown of countries. Open state and selection are
 * held by the caller and reported through the two callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CountrySelector(
    countries: List<ProfileLoginCountry>,
    isExpanded: Boolean,
    selectedCountry: ProfileLoginCountry,
    onExpandedChange: (Boolean) -> Unit,
    onCountrySelected: (ProfileLoginCountry) -> Unit
) {
    ExposedDropdownMenuBox(
        expanded = isExpanded,
        onExpandedChange = onExpandedChange
    ) {
        // menuAnchor ties the menu's position and width to this field. Because the field is
        // read-only and onValueChange ignores input, the text only changes when selectedCountry
        // changes, e.g. "🇧🇫 Burkina Faso (+226)".
        OutlinedTextField(
            value = "${selectedCountry.flag} ${selectedCountry.name} (${selectedCountry.code})",
            onValueChange = {}, // Vide en lecture seule
            readOnly = true,
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            label = { Text("Pays") },
            trailingIcon = { CountryDropdownIcon(isExpanded) }
        )

        // A tap outside the menu reports false, so the caller closes it.
        ExposedDropdownMenu(
            expanded = isExpanded,
            onDismissRequest = { onExpandedChange(false) }
        ) {
            // Picking an item only calls onCountrySelected; the menu stays open unless that
            // callback also sets the expanded state to false.
            CountryMenuItems(
                countries = countries,
                onCountrySelected = onCountrySelected
            )
        }
    }
}

/**
 * Card for a signed-in user: status, subscription block, profile fields and account actions. The
 * only local state is showDeleteConfirm; everything else comes from parameters. The legal and
 * about buttons call OfferRepository directly instead of taking callbacks. When profile is null,
 * the subscription block is hidden and each field shows "-".
 */
@Composable
internal fun ProfileContent(
    profile: UserProfile?,
    planDetails: PlanDto?,
    activeSubscription: SubscriptionDto?,
    isVerified: Boolean,
    onEditProfile: () -> Unit,
    onMyOffers: () -> Unit,
    onFavorites: () -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit
) {
    // Local to this composable, so the dialog flag resets whenever ProfileContent leaves
    // composition.
    var showDeleteConfirm by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(text = "👤 Mon profil", style = MaterialTheme.typography.headlineSmall)

                Divider()

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("🔒 Statut :", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)

                    // The badge depends only on the isVerified parameter, not on
                    // profile.isVerified, so the caller keeps the two in step.
                    if (isVerified) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFFE8F5E9)
                        ) {
                            Text("✅ Vérifié")
                        }
                    } else {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFFFFF3E0)
                        ) {
                            Text("⏳ Non vérifié")
                        }
                    }
                }

                // BLOC DE SOUSCRIPTION ET LIMITES
                if (profile != null) {
                    Spacer(Modifier.height(8.dp))
                    Divider()
                    Text("💳 Souscription", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

                    // Met en majuscule la première lettre du code du plan
                    val planLabel = profile.plan?.replaceFirstChar { char ->
                        if (char.isLowerCase()) char.titlecase(Locale.getDefault()) else char.toString()
                    } ?: "Gratuit"

                    ProfileInfoRow("Plan :", planLabel)
                    // 0 is shown while planDetails is null.
                    ProfileInfoRow("Publications :", "${planDetails?.maxActiveOffers ?: 0} annonces")
                    ProfileInfoRow("Durée annonce :", "${planDetails?.offerDurationDays ?: 0} jours")
                    // Fixed text: no loaded value feeds this row.
                    ProfileInfoRow("Fréquence :", "Annuelle")
                    // Start and end dates are shown exactly as the subscription returns them, with
                    // no parsing or formatting.
                    ProfileInfoRow("Prise d'effet :", activeSubscription?.startDate ?: "-")
                    ProfileInfoRow("Expiration :", activeSubscription?.endDate ?: "-")
                }

                Divider()

                Text("Nom affiché (Pseudo) : ${profile?.displayName ?: "-"}")
                Text("Nom complet : ${profile?.fullName ?: "-"}")
                Text("Téléphone : ${profile?.phone ?: "-"}")
                Text("WhatsApp : ${profile?.whatsapp ?: "-"}")
                Text("Pays : ${profile?.country ?: "-"}")
                Text("Ville : ${profile?.city ?: "-"}")
                Text("Monnaie : ${profile?.currency ?: "-"}")

                Spacer(Modifier.height(8.dp))

                Button(
                    onClick = onEditProfile,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("⚙️ Modifier mon profil")
                }

                OutlinedButton(
                    onClick = onMyOffers,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("📦 Mes annonces")
                }

                OutlinedButton(
                    onClick = onFavorites,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("❤️ Mes favoris")
                }

                // openLegal is nullable; when it is unset, the safe call skips the invoke and the
                // click does nothing. The string passed ("cgu", "privacy", "legal_notice") selects
                // which page the handler opens.
                OutlinedButton(
                    onClick = { OfferRepository.openLegal?.invoke("cgu") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("📜 CGU")
                }

                OutlinedButton(
                    onClick = { OfferRepository.openLegal?.invoke("privacy") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("🔐 Confidentialité")
                }

                OutlinedButton(
                    onClick = { OfferRepository.openLegal?.invoke("legal_notice") },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("🏛️ Mentions légales")
                }

                // Same nullable pattern as the legal buttons: a click does nothing while openAbout
                // is null.
                OutlinedButton(
                    onClick = { OfferRepository.openAbout?.invoke() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("ℹ️ À propos de Elmetra")
                }

                OutlinedButton(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("🚪 Déconnexion")
                }

                // Only opens the confirmation dialog; the account is not touched here.
                Button(
                    onClick = { showDeleteConfirm = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB71C1C))
                ) {
                    Text("🗑️ Supprimer le compte")
                }
            }
        }
    }

    // Placed outside the Column, so the dialog sits over the whole card instead of taking part in
    // its layout.
    if (showDeleteConfirm) {
        // Dismissing by tapping outside, by Cancel or by Confirm all clear the flag. Only Confirm
        // then calls onDeleteAccount, after hiding the dialog.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        onDeleteAccount()
                    }
                ) {
                    Text("Confirmer")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("Annuler")
                }
            },
            title = { Text("Supprimer le compte") },
            text = { Text("Voulez-vous vraiment supprimer votre compte ?") }
        )
    }
}

/**
 * SpaceBetween pushes the label to the left edge and the value to the right. Top alignment keeps
 * both at the top when a long value wraps.
 */
@Composable
private fun ProfileInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            fontWeight = FontWeight.Medium
        )

        Text(
            text = value,
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * Masks the text unless passwordVisible is true. Only the display is transformed, so onValueChange
 * always receives the real characters. The eye button only reports a click, and the caller must
 * flip the flag.
 */
@Composable
private fun SecurePasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    passwordVisible: Boolean,
    onVisibilityClick: () -> Unit
) {
    // A new PasswordVisualTransformation on each recomposition is harmless here, since it only
    // swaps characters for bullets when drawing.
    val visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation()

    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton(
                onClick = onVisibilityClick
            ) {
                PasswordVisibilityIcon(passwordVisible)
            }
        },
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrect = false,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Next
        ),
        singleLine = true
    )
}

/**
 * Thin wrapper that confines the experimental-API opt-in for the dropdown arrow to this one
 * function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CountryDropdownIcon(isExpanded: Boolean) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded)
}

/**
 * One menu item per country, showing its flag, name and code.
 */
@Composable
private fun CountryMenuItems(
    countries: List<ProfileLoginCountry>,
    onCountrySelected: (ProfileLoginCountry) -> Unit
) {
    // Items keep the list order, so the first country is also the first entry in the menu.
    countries.forEach { country ->
        DropdownMenuItem(
            text = { Text("${country.flag} ${country.name} (${country.code})") },
            onClick = { onCountrySelected(country) }
        )
    }
}
