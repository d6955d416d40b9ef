/*
 * Compose UI for an app store. Screen holds the chosen language, saves each change through
 * Translations and provides it through LocalLanguage, so every TranslatedText below reads it
 * without it being passed as a parameter. ScreenContent shows AppDetail for the selected package,
 * or else the main list: StoreContext items filtered by search text and category, then matching
 * PlayCatalog entries, then a footer. AppCard and AppDetail both show the installed and latest
 * labels plus a StatusChip, which maps an AppStatus to one button or note. Install, update and
 * confirm taps are only handed back to the caller as callbacks for the given AppItem.
 */
package app.ui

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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.play.PlayCatalog
import app.store.AppItem
import app.store.AppStatus
import app.store.StoreContext
import uk.co.cyvovel.apps.catalog.Categories
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Palette shared by every composable here, chosen by use rather than by name: colorAccent fills
 * whole-screen backgrounds, colorSuccess and colorWarning fill and outline each StoreCard, and the
 * rest colour text by the kind of message it carries.
 */
val colorAccent = Color(0xFF0A0D12)
val colorSuccess = Color(0xFF131922)
val colorWarning = Color(0xFF222D3D)
val colorLight = Color(0xFFF3F6FA)
val colorMuted = Color(0xFF9AA8BC)
val colorNotice = Color(0xFF68778D)
val colorDanger = Color(0xFFF4B942)
val colorTeal = Color(0xFF42C6F4)
val colorRefused = Color(0xFFF45B5B)

/** The language code every [TranslatedText] below translates into. */
val LocalLanguage = staticCompositionLocalOf { "en" }

/**
 * One list entry per app. A tap anywhere on the card that is not on the chip's button calls
 * onOpen, which ScreenContent uses to switch to AppDetail. The latest-release line appears only
 * when latestLabel finds a build newer than the installed one.
 */
@Composable
fun AppCard(
    item: AppItem,
    onOpen: () -> Unit,
    onInstallOrUpdate: () -> Unit,
    onConfirmInstall: () -> Unit,
) {
    val context = LocalContext.current
    StoreCard(Modifier.clickable { onOpen() }) {
        TranslatedText(item.name, color = colorLight, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        TranslatedText(installedLabel(item), color = colorMuted, fontSize = 11.sp)
        latestLabel(item)?.let { TranslatedText(it, color = colorMuted, fontSize = 11.sp) }
        StatusChip(item, context, onInstallOrUpdate, onConfirmInstall)
    }
}

/** A rounded, bordered panel that lays its content out in a column. */
@Composable
fun StoreCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Background and border use the same 14dp shape, so the outline follows the rounded corners.
    // The padding comes after both, so the content sits inside the border rather than over it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorSuccess, RoundedCornerShape(14.dp))
            .border(1.dp, colorWarning, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        content()
    }
}

/**
 * Full-screen page for one app, shown by ScreenContent while selectedApp holds its package name.
 * onBack clears that selection, which brings the list back.
 */
@Composable
fun AppDetail(
    item: AppItem,
    onBack: () -> Unit,
    onInstallOrUpdate: () -> Unit,
    onConfirmInstall: () -> Unit,
) {
    val context = LocalContext.current
    val listing = item.catalog?.listing
    // The state is keyed by package name, so opening another app starts from an empty list instead
    // of briefly showing the previous app's screenshots.
    val screenshots = remember(item.packageName) { mutableStateOf(emptyList<ImageBitmap>()) }

    // Runs loadScreenshots in the effect's coroutine and stores whatever list it returns. A change
    // of package or of the listing's screenshot list cancels the running load and starts a new
    // one.
    LaunchedEffect(item.packageName, listing?.screenshots) {
        screenshots.value = loadScreenshots(context, listing)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorAccent)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Text("←", color = colorLight, fontSize = 20.sp)
            }
            TranslatedText(item.name, color = colorLight, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StoreCard {
                TranslatedText(installedLabel(item), color = colorMuted, fontSize = 11.sp)
                latestLabel(item)?.let { TranslatedText(it, color = colorMuted, fontSize = 11.sp) }
                StatusChip(item, context, onInstallOrUpdate, onConfirmInstall)
            }
            if (listing != null) {
                StoreCard {
                    // A listing may have no tagline. orEmpty turns that into an empty string, so
                    // the card still appears but with no text in it.
                    TranslatedText(listing.tagline.orEmpty(), color = colorLight, fontSize = 13.sp)
                }
            }
            if (item.description.isNotBlank()) {
                StoreCard {
                    TranslatedText(item.description, color = colorMuted, fontSize = 13.sp)
                }
            }
            // This card appears only once loading has returned at least one bitmap. Until then, or
            // with no listing, the page has no screenshot card.
            if (screenshots.value.isNotEmpty()) {
                StoreCard {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        screenshots.value.forEach {
                            Image(bitmap = it, contentDescription = item.name, modifier = Modifier.height(240.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Root composable. The language starts from Translations.savedLanguage and stays in remembered
 * state. A change updates that state first, which re-provides LocalLanguage and redraws all
 * translated text, and then saves it so the next launch starts in the same language.
 */
@Composable
fun Screen(
    state: StoreContext,
    onCheckNow: () -> Unit,
    onInstallOrUpdate: (AppItem) -> Unit,
    onConfirmInstall: (AppItem) -> Unit,
) {
    val context = LocalContext.current
    var language by remember { mutableStateOf(Translations.savedLanguage(context)) }

    CompositionLocalProvider(LocalLanguage provides language) {
        ScreenContent(state, onCheckNow, onInstallOrUpdate, onConfirmInstall, language) { code ->
            language = code
            Translations.saveLanguage(context, code)
        }
    }
}

/** Plain text, translated into the current [LocalLanguage]. */
@Composable
fun TranslatedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
) {
    // Because LocalLanguage.current is read here, each TranslatedText recomposes whenever Screen
    // provides a new language code.
    Text(
        text = Translations.translate(text, LocalLanguage.current),
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
    )
}

/** The single action or note an app offers for its current status. */
@Composable
fun StatusChip(
    item: AppItem,
    context: Context,
    onInstallOrUpdate: () -> Unit,
    onConfirmInstall: () -> Unit,
) {
    // The language is read here, up front, because the semantics block below is not composable and
    // cannot read LocalLanguage itself.
    val language = LocalLanguage.current
    // Binding the status to a val lets the Working branch smart-cast it and read its message.
    when (val status = item.status) {
        AppStatus.NotInstalled -> {
            Button(onClick = onInstallOrUpdate) { TranslatedText("Install") }
        }
        AppStatus.UpdateAvailable -> {
            Button(onClick = onInstallOrUpdate) { TranslatedText("Update") }
        }
        is AppStatus.Working -> {
            TranslatedText(status.message, color = colorMuted, fontSize = 11.sp)
        }
        is AppStatus.AwaitingConfirmation -> {
            Button(
                onClick = onConfirmInstall,
                modifier = Modifier.semantics {
                    // The label is joined with the app name, so when several apps await
                    // confirmation each button is announced with its own app.
                    contentDescription = Translations.translate("Confirm install", language) + " " + item.name
                },
            ) { TranslatedText("Confirm install") }
        }
        AppStatus.UpToDate -> {
            TranslatedText("Up to date", color = colorMuted, fontSize = 11.sp)
        }
        AppStatus.Openable -> {
            // getLaunchIntentForPackage returns null for a package that has no launcher entry. The
            // let then skips startActivity, so a tap does nothing.
            OutlinedButton(onClick = {
                context.packageManager.getLaunchIntentForPackage(item.packageName)?.let { context.startActivity(it) }
            }) { TranslatedText("Open") }
        }
        is AppStatus.Incompatible -> {
            TranslatedText("Not compatible", color = colorDanger, fontSize = 11.sp)
        }
        AppStatus.Withdrawn -> {
            TranslatedText("Withdrawn", color = colorDanger, fontSize = 11.sp)
        }
        AppStatus.NoRelease -> {
            TranslatedText("No release yet", color = colorNotice, fontSize = 11.sp)
        }
        is AppStatus.Refused -> {
            TranslatedText("Refused", color = colorRefused, fontSize = 11.sp)
        }
        else -> {}
    }
}

/**
 * Main store screen. It owns the UI-only state: install permission, search text, category and
 * selected app. The list data and the busy flag come from StoreContext, and every action is passed
 * up through the callbacks.
 */
@Composable
fun ScreenContent(
    state: StoreContext,
    onCheckNow: () -> Unit,
    onInstallOrUpdate: (AppItem) -> Unit,
    onConfirmInstall: (AppItem) -> Unit,
    language: String,
    onLanguageChange: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var canInstall by remember {
        // Any failure reading the permission counts as false. That shows the Allow card, which is
        // the only way offered to grant the permission.
        mutableStateOf(runCatching { context.packageManager.canRequestPackageInstalls() }.getOrDefault(false))
    }
    var query by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("all") }
    var selectedApp by remember { mutableStateOf<String?>(null) }

    // The install permission may change while the user is in Settings, so it is re-read on resume.
    DisposableEffect(context, lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                canInstall = context.packageManager.canRequestPackageInstalls()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // onDispose runs when the keys change or this composable leaves, so an observer never
        // stays attached to an old lifecycle.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Only the package name is remembered, and it is looked up again in state.items on every
    // composition, so the detail page always shows the current status. If that package leaves the
    // list, currentApp is null and the list shows, though selectedApp keeps its value.
    val currentApp = selectedApp?.let { key -> state.items.firstOrNull { it.packageName == key } }
    if (currentApp != null) {
        AppDetail(
            item = currentApp,
            onBack = { selectedApp = null },
            onInstallOrUpdate = { onInstallOrUpdate(currentApp) },
            onConfirmInstall = { onConfirmInstall(currentApp) },
        )
        // The early return skips the whole list. The remember calls above it still run on every
        // pass, so query, category and canInstall keep their values while the detail page is open
        // and after returning from it.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorAccent)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                TranslatedText("Example Store", color = colorLight, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                TranslatedText("Store v0.3.2 (build 9)", color = colorMuted, fontSize = 11.sp)
            }
            // While a check is running, the Check now button is replaced by a label, so this
            // screen cannot start a second check.
            if (state.working) {
                TranslatedText("Checking…", color = colorMuted, fontSize = 12.sp)
            } else {
                TextButton(onClick = onCheckNow) {
                    TranslatedText("Check now", color = colorLight)
                }
            }
        }

        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A pending update of the store itself is offered above everything else.
            val storeUpdate = state.items.firstOrNull {
                // Matches only this fixed package name, and only in the three states of an update
                // in progress. The card therefore stays through download and confirmation and
                // disappears once the status moves on. The same item still appears in the app list
                // below.
                it.packageName == "com.example.apps" &&
                    (it.status is AppStatus.UpdateAvailable ||
                        it.status is AppStatus.Working ||
                        it.status is AppStatus.AwaitingConfirmation)
            }
            if (storeUpdate != null) {
                StoreCard {
                    TranslatedText("Store update", color = colorLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    latestLabel(storeUpdate)?.let { TranslatedText(it, color = colorMuted, fontSize = 11.sp) }
                    StatusChip(
                        storeUpdate,
                        context,
                        { onInstallOrUpdate(storeUpdate) },
                        { onConfirmInstall(storeUpdate) },
                    )
                }
            }

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TranslatedText("Language", color = colorLight, fontSize = 12.sp)
                // Chip labels use plain Text, so each language name appears as
                // Translations.languages gives it, whatever the current language.
                for ((code, label) in Translations.languages) {
                    FilterChip(
                        selected = language == code,
                        onClick = { onLanguageChange(code) },
                        label = { Text(label) },
                    )
                }
            }

            // Android needs a one-time approval before the store can hand it an APK.
            if (!canInstall) {
                StoreCard {
                    TranslatedText(
                        "Allow Example Store to install apps on this device",
                        color = colorLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                    TranslatedText(
                        "Android asks for this once for the store itself. Each update is still confirmed by Android's own installer dialog before anything changes.",
                        color = colorMuted, fontSize = 12.sp,
                    )
                    // Opens the system page where the user grants this package permission to
                    // install apps. The package: URI names this app's own package. The result is
                    // picked up by the ON_RESUME observer above when the user comes back.
                    Button(onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}"),
                            ),
                        )
                    }) { TranslatedText("Allow") }
                }
            }

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { TranslatedText("Search") },
                singleLine = true,
            )

            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The "all" chip comes first, followed by the catalogue's categories in sorted
                // order. The chosen name is later compared exactly with item.category, and "all"
                // skips that test.
                for (name in listOf("all") + Categories.all.sorted()) {
                    FilterChip(
                        selected = category == name,
                        onClick = { category = name },
                        label = { TranslatedText(name) },
                    )
                }
            }

            // This is shown alongside any items already in state; it does not hide them.
            if (!state.catalogLoaded) {
                StoreCard {
                    TranslatedText("The catalogue has not loaded yet.", color = colorDanger, fontSize = 12.sp)
                }
            }

            state.error?.let { message ->
                StoreCard {
                    TranslatedText(message, color = colorRefused, fontSize = 12.sp)
                }
            }

            // Each notice gets its own card, in the order StoreContext lists them.
            for (notice in state.notices) {
                StoreCard {
                    TranslatedText(notice, color = colorDanger, fontSize = 12.sp)
                }
            }

            // The query is trimmed and lowercased once, and each field is lowercased per item, so
            // matching is a case-insensitive substring test. For example, " Chat " becomes "chat"
            // and matches a name "GroupChat". A blank query matches every item in the chosen
            // category.
            val needle = query.trim().lowercase()
            val visibleApps = state.items.filter { item ->
                val inCategory = category == "all" || item.category == category
                val matches = needle.isEmpty() ||
                    item.name.lowercase().contains(needle) ||
                    (item.catalog?.listing?.tagline ?: "").lowercase().contains(needle) ||
                    item.packageName.lowercase().contains(needle)
                inCategory && matches
            }
            for (item in visibleApps) {
                AppCard(
                    item = item,
                    onOpen = { selectedApp = item.packageName },
                    onInstallOrUpdate = { onInstallOrUpdate(item) },
                    onConfirmInstall = { onConfirmInstall(item) },
                )
            }

            // Play entries are filtered by the same category and search rules, searching summary
            // instead of tagline. The heading and cards appear only when at least one entry
            // matches.
            val playApps = PlayCatalog.apps.filter { app ->
                val inCategory = category == "all" || app.category == category
                val matches = needle.isEmpty() ||
                    app.name.lowercase().contains(needle) ||
                    app.summary.lowercase().contains(needle) ||
                    app.packageName.lowercase().contains(needle)
                inCategory && matches
            }
            if (playApps.isNotEmpty()) {
                TranslatedText(
                    "Available on Google Play",
                    color = colorLight, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                for (app in playApps) {
                    StoreCard {
                        TranslatedText(app.name, color = colorLight, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        TranslatedText(app.summary, color = colorMuted, fontSize = 12.sp)
                        // Hands the public details-page URL for the package to whatever app
                        // handles ACTION_VIEW for it. Nothing here installs Play apps.
                        TextButton(onClick = {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}"),
                                ),
                            )
                        }) { TranslatedText("Open in Google Play") }
                    }
                }
            }

            val footer = StringBuilder()
            // The footer is built on each composition from the catalogue version and the time of
            // the last check.
            footer.append("Catalogue v${state.catalogVersion}")
            val lastChecked = state.lastChecked
            // Zero or less counts as never checked. Any other value is read as epoch milliseconds
            // and formatted with UK month names in the device's default time zone.
            if (lastChecked > 0L) {
                footer.append(" · checked ")
                footer.append(SimpleDateFormat("d MMM HH:mm", Locale.UK).format(Date(lastChecked)))
            } else {
                footer.append(" · never checked on this phone")
            }
            TranslatedText(footer.toString(), color = colorNotice, fontSize = 10.sp)
            TranslatedText(
                "Releases are signed and verified on this device before Android is asked to install them. Nothing is downloaded or installed without you tapping Install or Update.",
                color = colorNotice, fontSize = 10.sp,
            )
        }
    }
}

/** The newer release on offer, or null when nothing newer than the installed build exists. */
fun latestLabel(item: AppItem): String? {
    // With no available build there is nothing to offer, so the line is omitted.
    val availableBuild = item.availableBuild ?: return null
    val installedBuild = item.installedBuild
    // An update is shown when nothing is installed or the available build number is higher.
    // Installed 9 and available 12 gives a label. Installed 12 and available 12, or installed 13
    // and available 12, gives null.
    val needsUpdate = installedBuild == null || availableBuild > installedBuild
    if (!needsUpdate) return null
    val version = item.availableVersion ?: ""
    // A null or blank version becomes a dash. For example, build 12 with no version name reads
    // "Available — (build 12)".
    return "Available ${if (version.isBlank()) "—" else version} (build $availableBuild)"
}

/**
 * A null installedBuild is what marks the app as not installed. The version name alone is not
 * checked. With build 7 and no version name the label reads "Installed — (build 7)".
 */
fun installedLabel(item: AppItem): String =
    when (item.installedBuild) {
        null -> "Not installed on this device"
        else -> {
            val version = item.installedVersion ?: ""
            "Installed ${if (version.isBlank()) "—" else version} (build ${item.installedBuild})"
        }
    }
