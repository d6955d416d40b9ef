/*
 * Draws the store's list screen and a per-app details screen from a UiState, and sends every
 * install, update and confirm tap back to the caller with the row it concerns. UpdateScreen keeps
 * its own UI state: the search text, the category, the selected package and whether installs are
 * allowed. When a package is selected and still present in state.rows, only EntryDetails is shown.
 * Catalogue rows and featured Play-only cards are filtered by the same query and category. List
 * cards and details share StatusLabel, installedText and availableText, and the details screen
 * loads screenshots on the IO dispatcher through loadScreenshots.
 */
package app.store.ui2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.catalog.CatalogRow
import app.catalog.CatalogRow.Status.AwaitingConfirmation
import app.catalog.CatalogRow.Status.Allowed as Installed
import app.catalog.CatalogRow.Status.NoEntry as NoRelease
import app.catalog.CatalogRow.Status.NotCompatible
import app.catalog.CatalogRow.Status.InstallReady as NotInstalled
import app.catalog.CatalogRow.Status.Problem
import app.catalog.CatalogRow.Status.UpToDate
import app.catalog.CatalogRow.Status.UpdateReady as UpdateAvailable
import app.catalog.CatalogRow.Status.UnknownEntry as Withdrawn
import app.catalog.CatalogRow.Status.Working as WorkingState
import app.catalog.UiState
import uk.co.cyvovel.apps.catalog.CATEGORIES as appCategories
import app.catalog.parse.PlayOnlyCard
import app.catalog.parse.StoreVerifier.featuredCards
import app.store.ListingFetchJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.cyvovel.apps.catalog.StoreCatalog
import uk.co.cyvovel.apps.catalog.UpdateCatalogVerifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Colour palette shared by the composables below; cards, text levels and status labels each pick
 * one of these.
 */
val Background = Color(0xFF0A0D12)
val CardBackground = Color(0xFF131922)
val CardBorder = Color(0xFF222D3D)
val TextPrimary = Color(0xFFF3F6FA)
val TextSecondary = Color(0xFF9AA8BC)
val TextDim = Color(0xFF68778D)
val Warning = Color(0xFFF4B942)
val Accent = Color(0xFF42C6F4)
val ErrorRed = Color(0xFFF45B5B)
const val Unset: Int = 0

/**
 * Store view: one card per catalogue row (installed or not), the apps
 * available on Google Play, and the catalogue line "v<n> · checked <when>".
 */
@Composable
fun UpdateScreen(
    state: UiState,
    onCheckNow: () -> Unit,
    onInstallOrUpdate: (CatalogRow) -> Unit,
    onConfirmInstall: (CatalogRow) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Any exception from the permission query counts as false, so the "Allow installs" card is
    // shown rather than the screen failing.
    var canInstall by remember {
        mutableStateOf(runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false))
    }
    var query by remember { mutableStateOf("") }
    // "all" is a sentinel that the filters below treat as matching every category; it is also the
    // first chip.
    var category by remember { mutableStateOf("all") }
    // Only the package name is kept, not the row, so the details screen always renders the latest
    // CatalogRow from state.rows.
    var selectedPackage by remember { mutableStateOf<String?>(null) }

    // Re-read the install permission when the user comes back from system settings.
    DisposableEffect(context, lifecycleOwner) {
        // The permission is only granted in system settings, outside this screen, so it is re-read
        // on every ON_RESUME; the permission card then disappears by itself once the user grants
        // it and comes back.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canInstall = runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false)
            }
        }
        // The observer is removed in onDispose and re-added whenever context or lifecycleOwner
        // changes, so at most one observer from this effect is registered at a time.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // If the selected package is no longer in state.rows, selected is null and the list is shown.
    // selectedPackage stays set, so the details reopen if that row comes back.
    val selected = selectedPackage?.let { pkg -> state.rows.firstOrNull { it.packageName == pkg } }
    if (selected != null) {
        EntryDetails(
            item = selected,
            onBack = { selectedPackage = null },
            onInstall = { onInstallOrUpdate(selected) },
            onConfirmInstall = { onConfirmInstall(selected) }
        )
        // Returning early stops the list from being composed under the details screen; the list's
        // remembered query and category survive because they were declared above this point.
        return
    }

    Column(Modifier.fillMaxSize().background(Background, RectangleShape)) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Example Studio", color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text("Store v0.1.0 (build 1)", color = TextSecondary, fontSize = 11.sp)
            }
            // While a check runs the button is replaced by text, so a second check can't be
            // started from this header.
            if (state.checking) {
                Text("Checking…", color = TextSecondary, fontSize = 12.sp)
            } else {
                OutlinedButton(onClick = onCheckNow) { Text("Check now") }
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shown only while canInstall is false; the ON_RESUME observer clears it after the
            // user returns from settings with the permission granted.
            if (!canInstall) {
                SectionCard {
                    Text("Allow installs", color = Warning, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Android needs your permission before this store can install apps.",
                        color = TextSecondary,
                        fontSize = 11.sp
                    )
                    // The package: URI opens the unknown-sources page for this app itself rather
                    // than the general list.
                    TextButton(onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }) { Text("Open settings") }
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Search") },
                singleLine = true,
            )

            // Horizontally scrollable chip row: "all" first, then the catalogue categories in
            // sorted order; tapping a chip makes it the only selected one.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                (listOf("all") + appCategories.sorted()).forEach { cat ->
                    FilterChip(
                        selected = category == cat,
                        onClick = { category = cat },
                        label = { Text(cat) },
                    )
                }
            }

            // hasCatalog false means nothing has been loaded yet, so the user is pointed at the
            // Check now button.
            if (!state.hasCatalog) {
                SectionCard {
                    Text("No catalogue yet. Tap Check now.", color = TextSecondary, fontSize = 12.sp)
                }
            }

            // A catalogue error, when present, gets its own card and is placed before any notices.
            state.catalogError?.let { SectionCard { with(NoticeTextLambda(it, 0)) { render() } } }
            state.notices.forEach { SectionCard { with(NoticeTextLambda(it, 1)) { render() } } }

            // The query is trimmed and lowercased once for both filters. For example, "  Maps "
            // becomes "maps" and matches a title "Offline Maps". A query that is only spaces
            // becomes empty and filters nothing.
            val q = query.trim().lowercase()
            // A row passes when its category fits and the query occurs in its package name, its
            // listing title (empty when there is no entry or listing) or its label.
            val filteredUpdateRows = state.rows.filter { row ->
                val categoryOk = category == "all" || row.category == category
                val queryOk = q.isEmpty() || listOf(
                    row.packageName,
                    row.entry?.listing?.title.orEmpty(),
                    row.label
                ).any { it.lowercase().contains(q) }
                categoryOk && queryOk
            }

            // Each card captures its own row, so a tap acts on that row even if the list is
            // filtered again later.
            filteredUpdateRows.forEach { row ->
                StoreItemCard(
                    item = row,
                    onOpen = { selectedPackage = row.packageName },
                    onInstall = { onInstallOrUpdate(row) },
                    onConfirmInstall = { onConfirmInstall(row) }
                )
            }

            // Featured Play-only cards use the same rules, matched against title, summary and
            // package name.
            val filteredFeatured = featuredCards.filter { card ->
                val categoryOk = category == "all" || card.category == category
                val queryOk = q.isEmpty() || listOf(card.title, card.summary, card.pkg)
                    .any { it.lowercase().contains(q) }
                categoryOk && queryOk
            }

            // The "Available on Google Play" heading is drawn only when at least one featured card
            // survives the filter.
            if (filteredFeatured.isNotEmpty()) {
                Text(
                    "Available on Google Play",
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                filteredFeatured.forEach { card ->
                    SectionCard {
                        PlayOnlyCard(card, context)
                    }
                }
            }

            Text(
                buildString {
                    append("Catalogue")
                    append(" v")
                    append(state.catalogVersion)
                    // A lastCheckedMs of 0 or less is treated as no check yet. A positive value is
                    // formatted as day, short month and 24-hour time in the device's default time
                    // zone.
                    if (state.lastCheckedMs > 0L) {
                        append(" · checked ")
                        append(SimpleDateFormat("d MMM HH:mm", Locale.UK).format(Date(state.lastCheckedMs)))
                    } else {
                        append(" · ")
                        append("never checked on this phone")
                    }
                },
                color = TextDim,
                fontSize = 10.sp
            )
            Text(
                "Releases are signed and verified on this device before Android is asked to install them. Nothing is downloaded or installed without you tapping Install or Update.",
                color = TextDim,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * The whole card opens the details screen; its title prefers the listing title and falls back to
 * the row label.
 */
@Composable
private fun StoreItemCard(
    item: CatalogRow,
    onOpen: () -> Unit,
    onInstall: () -> Unit,
    onConfirmInstall: () -> Unit,
) {
    val context = LocalContext.current
    SectionCard(modifier = Modifier.clickable { onOpen() }) {
        Text(
            item.entry?.listing?.title ?: item.label,
            color = TextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(installedText(item), color = TextSecondary, fontSize = 11.sp)
        availableText(item)?.let { Text(it, color = Accent, fontSize = 11.sp) }
        StatusLabel(item, context, onInstall, onConfirmInstall)
    }
}

/**
 * Card container used for every block on both screens. The caller's modifier is applied before
 * size, background and padding, so a clickable modifier covers the whole card, padding included.
 */
@Composable
private fun SectionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(CardBackground, RoundedCornerShape(14.dp))
            .border(1.dp, CardBorder, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        content()
    }
}

/**
 * Full-screen details for one row. The back arrow only clears the selection in UpdateScreen; no
 * state is kept here beyond the screenshots.
 */
@Composable
private fun EntryDetails(
    item: CatalogRow,
    onBack: () -> Unit,
    onInstall: () -> Unit,
    onConfirmInstall: () -> Unit,
) {
    val context = LocalContext.current
    val listing = item.entry?.listing
    // Keyed on the package, so opening another app starts from an empty list instead of showing
    // the previous app's images.
    var screenshots by remember(item.packageName) { mutableStateOf(emptyList<ImageBitmap>()) }

    // Restarts when the package or its screenshot list changes; a restart cancels the load still
    // running.
    LaunchedEffect(item.packageName, listing?.screenshots) {
        screenshots = loadScreenshots(context, listing)
    }

    Column(Modifier.fillMaxSize().background(Background, RectangleShape)) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
            }
            Text(item.label, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Text(item.packageName, color = TextDim, fontSize = 11.sp)
                Text(installedText(item), color = TextSecondary, fontSize = 12.sp)
                availableText(item)?.let { Text(it, color = Accent, fontSize = 12.sp) }
                StatusLabel(item, context, onInstall, onConfirmInstall)
            }

            // Rows without an entry or listing get no description card.
            if (listing != null) {
                SectionCard {
                    Text("Description", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(listing.summary, color = TextSecondary, fontSize = 12.sp)
                }
            }

            // Blank notes, including whitespace only, are hidden.
            if (item.notes.isNotBlank()) {
                SectionCard {
                    Text("Notes", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(item.notes, color = TextSecondary, fontSize = 12.sp)
                }
            }

            // The section appears only after at least one screenshot has loaded and decoded.
            if (screenshots.isNotEmpty()) {
                SectionCard {
                    Text("Screenshots", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    screenshots.forEach { Image(bitmap = it, contentDescription = item.label) }
                }
            }
        }
    }
}

/**
 * Maps a row's status to its action or label. Install and Update both call onInstall, and only
 * AwaitingConfirmation calls onConfirmInstall. Statuses not listed draw nothing.
 */
@Composable
private fun StatusLabel(
    item: CatalogRow,
    context: Context,
    onInstall: () -> Unit,
    onConfirmInstall: () -> Unit,
) {
    when (val status = item.status) {
        NotInstalled -> Button(onClick = onInstall) { Text("Install") }
        UpdateAvailable -> Button(onClick = onInstall) { Text("Update") }
        is WorkingState -> Text(status.step, color = TextSecondary, fontSize = 11.sp)
        is AwaitingConfirmation -> Button(
            onClick = onConfirmInstall,
            modifier = Modifier.semantics { contentDescription = "Confirm install of ${item.label}" },
        ) { Text("Confirm install") }
        UpToDate -> Text("Up to date", color = TextSecondary, fontSize = 11.sp)
        // getLaunchIntentForPackage returns null when the app has no launchable activity; the tap
        // then does nothing.
        Installed -> OutlinedButton(onClick = {
            context.packageManager.getLaunchIntentForPackage(item.packageName)?.let { context.startActivity(it) }
        }) { Text("Open") }
        is NotCompatible -> Text("Not compatible", color = Warning, fontSize = 11.sp)
        Withdrawn -> Text("Withdrawn", color = Warning, fontSize = 11.sp)
        NoRelease -> Text("No release yet", color = TextDim, fontSize = 11.sp)
        is Problem -> Text("Refused", color = ErrorRed, fontSize = 11.sp)
        else -> {}
    }
}

/**
 * Returns null when no version is available or the installed build is at least as new. For
 * example, installed 12 with available 14 and name "2.1" gives "Available 2.1 (build 14)", while
 * installed 14 with available 14 gives null. When nothing is installed, any available build is
 * shown.
 */
private fun availableText(item: CatalogRow): String? {
    val latest = item.availableVersionCode ?: return null
    val installed = item.installedVersionCode
    if (installed != null && latest <= installed) return null
    // A null or blank version name is shown as "—", so the build number is always readable.
    return "Available ${item.availableVersionName.orEmpty().ifBlank { "—" }} (build ${latest})"
}

/**
 * Uses the same format as availableText. For example, build 12 with a blank name gives "Installed
 * — (build 12)".
 */
private fun installedText(item: CatalogRow): String {
    val installed = item.installedVersionCode ?: return "Not installed on this device"
    return "Installed ${item.installedVersionName.orEmpty().ifBlank { "—" }} (build ${installed})"
}

/** A card for an app offered on Google Play only: its title, summary and a button that opens its Play page. */
@Composable
private fun PlayOnlyCard(card: PlayOnlyCard, context: Context) {
    // Emits its texts and button straight into the caller's SectionCard column and adds no
    // container of its own.
    Text(card.title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text(card.summary, color = TextSecondary, fontSize = 11.sp)
    OutlinedButton(onClick = {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(card.playUrl)))
    }) { Text("Google Play") }
}

/** The listing's screenshots, each checked against its SHA-256 name; one that can't be had or decoded is skipped. */
private suspend fun loadScreenshots(context: Context, listing: StoreCatalog.Listing?): List<ImageBitmap> =
    withContext(Dispatchers.IO) {
        // A null listing yields an empty list. mapNotNull drops each screenshot whose fetch
        // returns null or throws, so the others keep their order.
        listing?.screenshots.orEmpty().mapNotNull { name ->
            runCatching {
                // The fetched bytes are decoded into an image bitmap; a decode failure is caught
                // by the surrounding runCatching like a fetch failure.
                ListingFetchJob(this, name, context, UpdateCatalogVerifier.defaultKeyLoader, "https://apps.acme.example")()
                    ?.let { org.jetbrains.skia.Image.makeFromEncoded(it).toComposeImageBitmap() }
            }.getOrNull()
        }
    }
