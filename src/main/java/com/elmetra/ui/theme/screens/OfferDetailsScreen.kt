/*
 * Shows one offer from the in-memory list in OfferRepository, chosen by its remote id, and changes
 * the actions offered depending on who is viewing it. On entry it records a remote view for the
 * offer and loads the viewer's profile. The profile's whatsappConfirme flag decides whether the
 * contact button opens a WhatsApp chat or sends the viewer to their profile. Viewers who do not
 * own the offer get report and block actions, each behind a dialog driven by remembered flags. The
 * owner gets edit and delete, and the delete path archives the offer remotely before removing it
 * locally. formatPrice turns the digits of a price into a French-grouped number.
 */
package com.elmetra.ui.theme.screens

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elmetra.R
import com.elmetra.auth.AuthManager
import com.elmetra.data.OfferRepository
import com.elmetra.model.UserProfile
import com.elmetra.remote.BlockUserResult
import com.elmetra.remote.BlockedUserRepository
import com.elmetra.remote.OfferReportRepository
import com.elmetra.remote.ProfileRepository
import com.elmetra.remote.SupabaseApi
import com.elmetra.ui.theme.AppOrange
import com.elmetra.ui.theme.AppText1
import com.elmetra.ui.theme.AppText2
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Builds the whole details screen from offerId alone. onBack is called when the user leaves, after
 * a successful block and right after a delete starts. Navigating to the profile and to the edit
 * form goes through nullable callbacks held on OfferRepository, not through parameters.
 */
@Composable
fun OfferDetailsScreen(
    offerId: String,
    onBack: () -> Unit
) {

    // Matches on supabaseId, not on the local id, against whatever OfferRepository.offers holds at
    // that moment. find returns the first match if two entries share an id, and null when nothing
    // matches; null leads to the "Aucune offre sélectionnée" branch below.
    val offer = OfferRepository.offers.find {
        it.supabaseId == offerId
    }

    // Keyed on the remote id, so the view is sent once each time this screen enters composition
    // with a given offer, and again if the key changes. When offer is null the key is null and the
    // let below skips the call.
    LaunchedEffect(offer?.supabaseId) {

        offer?.supabaseId?.let { id ->

            CoroutineScope(
                Dispatchers.IO
            ).launch {

                // Runs in a new IO scope that is not tied to this composable, so leaving the
                // screen does not cancel it. Its result is never read.
                SupabaseApi.incrementOfferView(
                    id
                )
            }
        }
    }

    // Used for the toasts, for starting the WhatsApp intent and by submitOfferReport.
    val context =
        LocalContext.current
    // Tied to this composition. The block and report coroutines launched on it are cancelled if
    // the screen leaves composition.
    val coroutineScope =
        rememberCoroutineScope()
    // showReportDialog, selectedReportReason, reportComment and isSendingReport feed
    // OfferReportDialog. showBlockUserDialog and isBlockingUser drive the block dialog and disable
    // its buttons while a request is running.
    var showReportDialog by remember { mutableStateOf(false) }
    var selectedReportReason by remember { mutableStateOf("") }
    var reportComment by remember { mutableStateOf("") }
    var isSendingReport by remember { mutableStateOf(false) }
    var isBlockingUser by remember { mutableStateOf(false) }
    var showBlockUserDialog by remember { mutableStateOf(false) }

    // Read again on every recomposition, and null when nobody is signed in. Comparing it with
    // offer.userId decides between the owner's buttons and the report/block buttons, so a
    // signed-out viewer sees report and block and gets asked to sign in.
    val currentUserId = AuthManager.currentUserId()

    // Stays null until the effect below fills it, and stays null for a signed-out viewer. The
    // contact button treats null as still loading.
    var profile by remember {
        mutableStateOf<UserProfile?>(null)
    }

    // Re-runs only when the signed-in id changes. If getProfileModel returns null, profile stays
    // null and the contact button keeps showing "Chargement...".
    LaunchedEffect(currentUserId) {

        if (currentUserId != null) {

            profile =
                ProfileRepository.getProfileModel(
                    currentUserId
                )
        }
    }
    var whatsappCount by remember(offer?.id) {
        mutableStateOf(offer?.whatsappCount ?: 0)
    }
    // The top bar always has a back arrow, which calls onBack, whether or not the offer was found.
    Scaffold(
        topBar = { ElmetraTopBar(title = "Détails de l'offre", showBack = true, onBack = onBack) }
    ) { padding ->

        if (offer == null) {

            // Shown when the id matched no loaded offer. No action buttons are rendered in that
            // case.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Text("Aucune offre sélectionnée")
            }

        } else {

            // Scrolls as a whole, so the card, the contact button and the action buttons all move
            // together. The spacedBy(12.dp) arrangement sets the gap between those siblings.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .verticalScroll(
                        rememberScrollState()
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {

                // ================= CARD OFFRE =================

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 6.dp,
                            vertical = 4.dp
                        ),
                    shape =
                        RoundedCornerShape(18.dp),
                    colors =
                        CardDefaults.cardColors(
                            containerColor =
                                MaterialTheme
                                    .colorScheme
                                    .surfaceVariant
                        ),
                    elevation =
                        CardDefaults.cardElevation(
                            defaultElevation = 4.dp
                        )
                ) {

                    // The inner padding holds the image and the text fields away from the card
                    // edge.
                    Column(
                        modifier = Modifier.padding(16.dp)
                    ) {

                        // IMAGE

                        OfferImage(
                            uri = offer.imageUri,
                            fillHeight = true
                        )

                        Spacer(Modifier.height(14.dp))

                        // TYPE

                        val isOffer =
                            offer.type == "offer"

                        // Only type "offer" gets the primary color and the "OFFRE" label.
                        // "request" and any other value fall to the red badge labelled "DEMANDE".
                        Surface(
                            color =
                                if (isOffer)
                                    MaterialTheme.colorScheme.primary
                                else
                                    Color(0xFFD32F2F),
                            shape =
                                RoundedCornerShape(50)
                        ) {
                            Text(
                                text =
                                    if (isOffer)
                                        "OFFRE"
                                    else
                                        "DEMANDE",
                                modifier =
                                    Modifier.padding(
                                        horizontal = 10.dp,
                                        vertical = 3.dp
                                    ),
                                color = Color.White,
                                fontSize = 11.sp
                            )
                        }

                        Spacer(
                            Modifier.height(8.dp)
                        )

                        // TITRE

                        Text(
                            offer.title,
                            fontSize = 20.sp,
                            fontWeight =
                                FontWeight.Bold,
                            color = AppText1
                        )

                        Spacer(
                            Modifier.height(6.dp)
                        )

                        // CATEGORIE

                        Text(
                            formatCategoryName(
                                offer.category
                            ),
                            color = AppText2
                        )

                        Spacer(
                            Modifier.height(6.dp)
                        )

                        // VILLE

                        Text(
                            offer.city,
                            color = AppText2
                        )

                        Spacer(
                            Modifier.height(6.dp)
                        )

                        // LOCALISATION

                        Text(
                            offer.location,
                            color = AppText2
                        )

                        Spacer(
                            Modifier.height(8.dp)
                        )

                        // PRIX

                        Text(
                            if (
                                offer.price.isBlank()
                            ) {

                                "Gratuit"

                            } else {

                                // A blank price shows "Gratuit" for both types. A request always
                                // goes through formatPrice, so "1500 DA" shows "Budget : 1 500".
                                // An offer whose price is all ASCII digits, such as "15000", shows
                                // "Prix : 15 000". Any other offer price, such as "1500 DA" or
                                // "vélo", is shown raw after "Échange : ".
                                if (
                                    offer.type ==
                                    "request"
                                ) {

                                    "Budget : ${
                                        formatPrice(
                                            offer.price
                                        )
                                    }"

                                } else if (
                                    offer.price
                                        .matches(
                                            Regex(
                                                "[0-9]+"
                                            )
                                        )
                                ) {

                                    "Prix : ${
                                        formatPrice(
                                            offer.price
                                        )
                                    }"

                                } else {

                                    "Échange : ${
                                        offer.price
                                    }"
                                }
                            },
                            fontSize = 18.sp,
                            fontWeight =
                                FontWeight.Bold,
                            color = AppOrange
                        )

                        Spacer(
                            Modifier.height(14.dp)
                        )

                        // DESCRIPTION

                        Text(
                            "Description",
                            fontWeight =
                                FontWeight.Bold,
                            color = AppText1
                        )

                        Spacer(
                            Modifier.height(4.dp)
                        )

                        // Shown as stored, with no truncation, so a long description only
                        // lengthens the scroll area.
                        Text(
                            offer.description,
                            lineHeight = 20.sp,
                            color = AppText2
                        )

                        Spacer(
                            Modifier.height(8.dp)
                        )
                    }
                }

                // The gate checks the viewer's own profile, not the seller's. Until the viewer has
                // a confirmed WhatsApp, every tap goes to the profile screen, and no counter is
                // touched.
                Button(

                    onClick = {

                        val currentProfile = profile

                        if (
                            currentProfile == null ||
                            !currentProfile.whatsappConfirme
                        ) {

                            // If no callback is registered, the tap does nothing.
                            OfferRepository.openProfile?.invoke()

                            // Leaves only this onClick lambda, through the label taken from the
                            // Button call.
                            return@Button
                        }

                        if (
                            !offer.whatsapp
                                .isNullOrBlank()
                        ) {

                            // incrémente compteur

                            if (
                                offer.supabaseId.isNotEmpty()
                            ) {

                                // Fire-and-forget on a plain thread, skipped when the offer has no
                                // remote id. It is sent before the chat intent starts, so the
                                // count does not depend on the chat actually opening. When the
                                // seller's number is null or blank, none of this block runs and
                                // the tap has no effect.
                                Thread {

                                    SupabaseApi
                                        .incrementWhatsapp(

                                            offer.supabaseId
                                        )

                                }.start()
                            }

                            // An "offer" message quotes the raw price as stored, not the formatted
                            // one. Every other type gets the exchange wording with no price.
                            // trimIndent removes the blank first and last lines of each literal.
                            val message =

                                if (
                                    offer.type ==
                                    "offer"
                                ) {

                                    """
Bonjour,

Je vous contacte au sujet de votre annonce sur Elmetra :

📦 ${offer.title}

💰 ${offer.price}

📍 ${offer.location}

Est-elle toujours disponible ?

Merci.
                    """.trimIndent()

                                } else {

                                    """
Bonjour,

J'ai vu votre recherche sur Elmetra concernant :

📦 ${offer.title}

📍 ${offer.location}

Je possède cet article et souhaiterais échanger avec vous.

Merci.
                    """.trimIndent()
                                }

                            // Only the message is percent-encoded, which covers its line breaks,
                            // spaces and emoji. The number is inserted exactly as stored.
                            val url =

                                "https://wa.me/${offer.whatsapp}?text="+

                                        Uri.encode(
                                            message
                                        )

                            // ACTION_VIEW lets the system pick which app opens the link.
                            context.startActivity(

                                Intent(

                                    Intent.ACTION_VIEW,

                                    Uri.parse(url)

                                )
                            )
                        }
                    },

                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 6.dp,
                            vertical = 4.dp
                        )
                        .height(54.dp),

                    colors = ButtonDefaults.buttonColors(

                        containerColor =

                            if (
                                profile?.whatsappConfirme == true
                            ) {

                                // Color only. The button stays enabled in both states, and the
                                // click handler decides what a tap does.
                                Color(0xFF25D366)

                            } else {

                                // Used both while the profile is loading and when it is not
                                // confirmed.
                                Color.Gray
                            }
                    ),

                    shape =
                        RoundedCornerShape(18.dp)

                ) {

                    Row(

                        verticalAlignment =

                            Alignment.CenterVertically,

                        horizontalArrangement =

                            Arrangement.spacedBy(
                                8.dp
                            )

                    ) {

                        // Unspecified tint keeps the drawable's own colors instead of the button's
                        // content color.
                        Icon(

                            painterResource(
                                R.drawable.ic_whatsapp
                            ),

                            contentDescription =
                                "WhatsApp",

                            tint = Color.Unspecified,

                            modifier =
                                Modifier.size(
                                    22.dp
                                )
                        )

                        // Mirrors the same two checks that the click handler makes, so the label
                        // tells the user which path a tap will take.
                        Text(
                            when {
                                profile == null ->
                                    "Chargement..."

                                // profile is a delegated var, so Kotlin cannot smart-cast it. The
                                // null branch above guarantees it is non-null by the time this
                                // branch is reached.
                                !profile!!.whatsappConfirme ->
                                    "Inscription incomplète"

                                else ->
                                    "Discuter avec le vendeur"
                            }
                        )
                    }
                }

                // Shown to anyone who is not the owner, including signed-out viewers, whose null
                // id never equals the offer's userId.
                if (offer.userId != currentUserId) {
                    Button(
                        onClick = {
                            if (currentUserId == null) {
                                // Signed-out users are not allowed to report. They get a toast and
                                // are sent to the profile screen instead of the dialog.
                                Toast.makeText(
                                    context,
                                    "Connectez-vous pour signaler cette annonce.",
                                    Toast.LENGTH_LONG
                                ).show()
                                OfferRepository.openProfile?.invoke()
                            } else {
                                // Clears the reason and comment from any earlier report, so every
                                // opening of the dialog starts empty.
                                selectedReportReason = ""
                                reportComment = ""
                                showReportDialog = true
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFD32F2F)
                        ),
                        shape = RoundedCornerShape(18.dp)
                    ) {
                        Text("Signaler l'annonce")
                    }
                }
                // Same visibility rule as the report button.
                if (offer.userId != currentUserId) {
                    Button(
                        onClick = {

                            if (currentUserId == null) {

                                Toast.makeText(
                                    context,
                                    "Connectez-vous pour bloquer cet utilisateur.",
                                    Toast.LENGTH_LONG
                                ).show()

                                OfferRepository.openProfile?.invoke()

                            } else {

                                // Opens the confirmation dialog. The actual block call happens
                                // only after the user confirms.
                                showBlockUserDialog = true
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp),
                        enabled = !isBlockingUser,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF7F0000)
                        ),
                        shape = RoundedCornerShape(18.dp)
                    ) {
                        Text(
                            text = if (isBlockingUser) {
                                "Blocage..."
                            } else {
                                "Bloquer cet utilisateur"
                            }
                        )
                    }
                }
                // Rendered inside the scrolling Column, but an AlertDialog appears as its own
                // window, so its position in the tree does not affect layout.
                if (showBlockUserDialog) {

                    // While a block is running, the dialog cannot be dismissed and both of its
                    // buttons are disabled.
                    AlertDialog(

                        onDismissRequest = {
                            if (!isBlockingUser) {
                                // Ignores outside taps and back presses while the request is in
                                // flight, so the result always reaches an open dialog.
                                showBlockUserDialog = false
                            }
                        },

                        title = {
                            Text("Bloquer cet utilisateur ?")
                        },

                        text = {
                            Text(
                                "Vous ne verrez plus ses annonces ni ses messages. " +
                                        "Vous pourrez le débloquer depuis les paramètres de sécurité."
                            )
                        },

                        confirmButton = {

                            TextButton(
                                enabled = !isBlockingUser,
                                onClick = {

                                    val myId =
                                        AuthManager.currentUserId() ?: return@TextButton

                                    val sellerId =
                                        offer.userId

                                    coroutineScope.launch {

                                        // Set inside the coroutine, before the suspend call. It
                                        // disables the confirm and cancel buttons and the main
                                        // block button. The confirm handler returns early, before
                                        // launching, if the user signed out after the dialog
                                        // opened.
                                        isBlockingUser = true

                                        // Only BlockUserResult.Success counts as success. Any
                                        // other result leads to the failure toast.
                                        val result =
                                            BlockedUserRepository.blockUser(
                                                sellerId
                                            ) == BlockUserResult.Success

                                        // Cleared before branching, so after a failure the buttons
                                        // are enabled again and the user can retry from the
                                        // still-open dialog.
                                        isBlockingUser = false

                                        // On success the local blocked set is updated first, then
                                        // the toast shows, then the dialog closes, then the screen
                                        // is left.
                                        if (result) {

                                            // Builds a new set containing the old ids plus sellerId
                                            // and assigns it. The previous set object is left as
                                            // it was.
                                            OfferRepository.blockedUserIds = buildSet {
                                                addAll(OfferRepository.blockedUserIds)
                                                // Because the result is a set, blocking someone who
                                                // is already in it leaves the contents the same.
                                                add(sellerId)
                                            }

                                            Toast.makeText(
                                                context,
                                                "Utilisateur bloqué.",
                                                Toast.LENGTH_LONG
                                            ).show()

                                            showBlockUserDialog = false

                                            // Leaves the details of an offer whose seller is now
                                            // blocked.
                                            onBack()

                                        } else {

                                            // The dialog stays open, so the user can confirm again
                                            // or cancel.
                                            Toast.makeText(
                                                context,
                                                "Impossible de bloquer cet utilisateur.",
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                }
                            ) {

                                // Shows "Blocage..." while the request runs; the button is
                                // disabled during that time.
                                Text(
                                    if (isBlockingUser)
                                        "Blocage..."
                                    else
                                        "Confirmer"
                                )
                            }
                        },

                        dismissButton = {

                            TextButton(
                                enabled = !isBlockingUser,
                                onClick = {
                                    showBlockUserDialog = false
                                }
                            ) {

                                // Closes the dialog without any remote call.
                                Text("Annuler")
                            }
                        }
                    )
                }

                // ================= BOUTONS EDIT / DELETE =================

                if (offer.userId == currentUserId) {

                    // Owner only. The two buttons share the row equally through weight(1f).
                    // Modifier calls openEditOffer with no argument, so nothing about this offer
                    // is passed from here.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(
                                horizontal = 6.dp
                            ),
                        horizontalArrangement =
                            Arrangement.spacedBy(8.dp)
                    ) {

                        // MODIFIER

                        Button(

                            onClick = {

                                OfferRepository
                                    .openEditOffer
                                    ?.invoke()
                            },

                            modifier =
                                Modifier
                                    .weight(1f)
                                    .height(48.dp),

                            colors =
                                ButtonDefaults.buttonColors(

                                    containerColor =
                                        MaterialTheme
                                            .colorScheme
                                            .primary
                                ),

                            shape =
                                RoundedCornerShape(14.dp)

                        ) {

                            Text("Modifier")
                        }

                        // SUPPRIMER

                        Button(

                            onClick = {

                                Thread {

                                    // Runs on a plain thread, and onBack is called right away
                                    // without waiting for it, so a failure is told by a toast.
                                    // Because one try covers every step, an image-deletion or
                                    // archive failure also skips the local removal.
                                    try {

                                        // only remote images are removed from storage
                                        if (
                                            offer.imageUri
                                                .startsWith(
                                                    "https://"
                                                )
                                        ) {

                                            // Blocks only the worker thread until the suspend
                                            // deleteOfferImage returns. The UI thread has already
                                            // moved on through onBack.
                                            runBlocking {

                                                // Any exception it throws goes to the catch below.
                                                // That stops the archive step and the local
                                                // deletion.
                                                deleteOfferImage(
                                                    offer
                                                )
                                            }
                                        }

                                        // Offers with a blank remote id skip archiving and are
                                        // only removed locally.
                                        if (
                                            offer.supabaseId
                                                .isNotBlank()
                                        ) {

                                            // check throws IllegalStateException when archiveOffer
                                            // returns false. The catch turns that into the failure
                                            // toast, and the local copy stays.
                                            check(
                                                SupabaseApi
                                                    .archiveOffer(
                                                        offer.supabaseId
                                                    )
                                            )
                                        }

                                        // Runs last, so the local list loses the offer only after
                                        // every remote step has succeeded.
                                        OfferRepository
                                            .deleteOffer(offer)

                                    } catch (e: Exception) {

                                        // Leaves a trace in the log. The user is told through the
                                        // toast below.
                                        e.printStackTrace()

                                        // The toast is posted to the main looper because this code
                                        // runs on the background thread.
                                        Handler(Looper.getMainLooper()).post {
                                            Toast.makeText(context, "Impossible de supprimer l'annonce.", Toast.LENGTH_LONG).show()
                                        }
                                    }

                                }.start()

                                onBack()
                            },

                            modifier =
                                Modifier
                                    .weight(1f)
                                    .height(48.dp),

                            colors =
                                ButtonDefaults.buttonColors(

                                    containerColor =
                                        MaterialTheme
                                            .colorScheme
                                            .error
                                ),

                            shape =
                                RoundedCornerShape(14.dp)

                        ) {

                            // The delete runs at once on tap, with no confirmation dialog.
                            Text("Supprimer")
                        }
                    }
                }
            }

            // Shown only when a signed-in non-owner opened it. Its inputs live in the remembered
            // state above, so closing the dialog does not clear them; reopening does.
            if (showReportDialog) {
                OfferReportDialog(
                    selectedReason = selectedReportReason,
                    comment = reportComment,
                    isSending = isSendingReport,
                    onReasonChange = {
                        selectedReportReason = it
                    },
                    onCommentChange = {
                        reportComment = it
                    },
                    onDismiss = {
                        if (!isSendingReport) {
                            // Closing is ignored while a report is being sent.
                            showReportDialog = false
                        }
                    },
                    onSubmit = {
                        if (selectedReportReason.isBlank()) {
                            // A second guard for the blank reason, since the dialog's Envoyer
                            // button is already disabled until a reason is chosen.
                            Toast.makeText(
                                context,
                                "Choisissez un motif.",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // Launched in the composition scope. submitOfferReport receives
                            // setters for the sending flag and for dialog visibility, so it
                            // controls both while it runs.
                            coroutineScope.launch {
                                submitOfferReport(
                                    offer = offer,
                                    reason = selectedReportReason,
                                    comment = reportComment,
                                    context = context,
                                    setSending = {
                                        isSendingReport = it
                                    },
                                    closeDialog = {
                                        showReportDialog = it
                                    }
                                )
                            }
                        }
                    }
                )
            }
        }
    }
}

/**
 * A dialog that holds none of the report data itself. The reason and the comment come in as values
 * and go back out through callbacks. Its only state is whether the menu is open. The opt-in covers
 * the experimental ExposedDropdownMenuBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OfferReportDialog(
    selectedReason: String,
    comment: String,
    isSending: Boolean,
    onReasonChange: (String) -> Unit,
    onCommentChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit
) {
    // Local to the dialog, so the menu starts closed each time the dialog is shown.
    var expanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Signaler l'annonce")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The reason is required, and submitting is disabled until one is picked. The
                // comment field below is optional.
                Text("Choisissez le motif du signalement.")

                // Taps are ignored while sending, so the reason cannot change during a submission.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = {
                        if (!isSending) expanded = !expanded
                    }
                ) {
                    // Read-only with a no-op onValueChange, so the field only displays. It shows
                    // the chosen reason, or the placeholder when no reason is set.
                    MenuAnchorEditRow(
                        readOnly = true,
                        value = selectedReason.ifBlank {
                            "Sélectionner un motif"
                        },
                        onValueChange = {},
                        label = "Motif *",
                        expanded = expanded,
                        enabled = !isSending
                    )

                    // The options show only while the menu is open.
                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // The options are the strings in OfferReportRepository.reasons. Picking
                        // one reports that exact string, which is then compared with
                        // selectedReason to mark the selected entry, and closes the menu.
                        OfferReportRepository.reasons.forEach { reason ->
                            DropdownOption(
                                selected = selectedReason == reason,
                                title = reason,
                                onClick = {
                                    onReasonChange(reason)
                                    expanded = false
                                }
                            )
                        }
                    }
                }

                // Limited to 500 characters. An edit that would go past 500 is dropped whole
                // rather than cut, so pasting 520 characters into an empty field leaves it empty.
                OutlinedTextField(
                    value = comment,
                    onValueChange = {
                        if (it.length <= 500) {
                            // Passes the new text up. The field shows it only after the parent's
                            // state changes and comes back in as comment.
                            onCommentChange(it)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSending,
                    label = {
                        Text("Détails (optionnel)")
                    },
                    placeholder = {
                        Text(
                            "Expliquez pourquoi cette annonce est contestée..."
                        )
                    },
                    supportingText = {
                        Text("${comment.length}/500")
                    },
                    maxLines = 5,
                    minLines = 3
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = onSubmit,
                enabled = !isSending && selectedReason.isNotBlank()
            ) {
                // Shows "Envoi..." while isSending is true, and the button is disabled during that
                // time.
                Text(
                    if (isSending) "Envoi..." else "Envoyer"
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isSending
            ) {
                // Calls the same onDismiss as an outside tap, so the parent's sending check
                // applies to both.
                Text("Annuler")
            }
        }
    )
}

/**
 * Reads a price string as one whole number made of its digits and formats that number with French
 * digit grouping. Any text that cannot be read as such a number is returned unchanged.
 */
fun formatPrice(
    price: String
): String {

    // Keeps digits only. Separators, signs, currency text and decimal marks are all dropped, so
    // "12,50 DA" becomes "1250" and then "1 250".
    val digits =
        price.filter {
            it.isDigit()
        }

    // With no digit at all, such as "Troc", the input is returned as it came in.
    if (digits.isEmpty()) {

        return price
    }

    // toLong throws when the digit string exceeds the Long range, for example any run of 20 nines.
    // The catch then returns the original text.
    return try {

        // The French number instance groups thousands with a space-like separator, so 15000 is
        // shown as "15 000".
        NumberFormat
            .getNumberInstance(
                Locale.FRENCH
            )
            .format(
                digits.toLong()
            )

    } catch (e: Exception) {

        // Falls back to the exact input, including its non-digit text.
        price
    }
}
