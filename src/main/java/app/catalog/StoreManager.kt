/*
 * Turns the cached or freshly fetched catalogue into one display row per allowlisted package,
 * keeps those rows in CatalogRefreshWorker.mutableState, and drives installs from a tap through
 * download, APK identity checks and a PackageInstaller session commit. startInstall and
 * startPreparation guard each package with CatalogRefreshWorker.runningPackages, then hand off to
 * stageInstall or preparePackage, which report progress by rewriting one row's status through
 * setPackageStatus. Session ids and start times kept in SessionStore, together with
 * InstallConfirmations, decide whether a package is still waiting on the platform's confirmation,
 * and isPendingInstall clears that record once the session is gone. The catalogue publishing paths
 * and stageInstall end by calling showUpdateNotification, which posts or cancels the single
 * summary notification.
 */
package app.catalog

import app.catalog.parse.StoreVerifier
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import compat.SilentUpdate
import app.store.install.DeviceProfile
import app.store.install.InstallDecider
import app.store.install.InstallDecision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.store.CatalogFetcher
import app.store.FailedInstall
import app.store.FailedResult
import app.store.OkResult
import app.store.ReadyInstall
import app.store.UpdateInstaller
import app.store.loadDefaultCachedCatalog
import java.io.File
import kotlinx.coroutines.flow.update
import install.InstallConfirmations
import install.PackageInstallSessions
import install.SessionState
import app.store.session.SessionStore
import uk.co.cyvovel.apps.MainActivity
import uk.co.cyvovel.apps.R
import uk.co.cyvovel.apps.catalog.StoreCatalog
import uk.co.cyvovel.apps.catalog.UpdateCatalogVerifier
import uk.co.cyvovel.apps.work.CatalogRefreshWorker

/**
 * The app store: catalogue rows, install staging through [PackageInstaller]
 * sessions, and the "Updates ready" summary notification.
 *
 * Only packages on [StoreVerifier]'s allowlist are ever staged, and one
 * package is never staged twice at the same time.
 */
abstract class StoreManager {
    /** Whether this package still has an unfinished platform confirmation. */
    fun isPendingInstall(context: Context, packageName: String): Boolean {
        // A zero or negative start time means no request is recorded for this package, so it is
        // not pending and the platform is not asked about its session.
        if (SessionStore.sessionStartedMs(context, packageName) <= 0L) return false

        // A recorded request whose session the platform reports as gone is stale, so its stored
        // session, confirmation and row notification are all cleared; because buildRows calls
        // this, building rows can change stored state.
        if (PackageInstallSessions.sessionStateOf(context, packageName) == SessionState.GONE) {
            SessionStore.clearSession(context, packageName)
            InstallConfirmations.clearConfirmation(packageName)
            cancelNotification(context, packageName)
            return false
        }
        return true
    }

    /** Builds one row per allowlisted package from [catalog] and the installed state. */
    internal fun buildRows(context: Context, catalog: StoreCatalog.Catalog?): List<CatalogRow> {
        // Created once and shared by every package's decision in this pass.
        val profile = DeviceProfile.create(context)
        // Rows follow the allowlist, not the catalogue: a catalogue entry for a package outside
        // the allowlist never gets a row, and a null catalogue still yields one row per
        // allowlisted package with no entry.
        return StoreVerifier.allowedPackages.map { pkg ->
            val installed = StoreVerifier.loadInstalledApp(context, pkg)
            val entry = catalog?.apps?.firstOrNull { it.packageName == pkg }
            // A package missing from the catalogue counts as seen if it was listed before.
            val seenBefore = entry == null && synchronized(SessionStore.lock) {
                // Read under SessionStore.lock, and because of the && short-circuit the preference
                // set is only read when the catalogue has no entry for the package.
                context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
                    .getStringSet("seen_packages", emptySet()).orEmpty()
                    .contains(pkg)
            }
            // Both install and update offers become AwaitingConfirmation while isPendingInstall
            // reports an open request, carrying any stored confirmation problem text; every other
            // decision maps to its matching status, with the reason passed through for
            // NotCompatible and Blocked.
            val status = when (
                val d = InstallDecider.decide(entry, installed, profile, seenBefore)
            ) {
                is InstallDecision.InstallAvailable ->
                    if (isPendingInstall(context, pkg)) CatalogRow.Status.AwaitingConfirmation(InstallConfirmations.confirmationProblems[pkg])
                    else CatalogRow.Status.InstallReady
                is InstallDecision.UpdateAvailable ->
                    if (isPendingInstall(context, pkg)) CatalogRow.Status.AwaitingConfirmation(InstallConfirmations.confirmationProblems[pkg])
                    else CatalogRow.Status.UpdateReady
                InstallDecision.AlreadyUpToDate -> CatalogRow.Status.UpToDate
                InstallDecision.Allowed -> CatalogRow.Status.Allowed
                is InstallDecision.NotCompatible -> CatalogRow.Status.NotCompatible(d.reason)
                InstallDecision.UnknownEntry -> CatalogRow.Status.UnknownEntry
                InstallDecision.NoEntry -> CatalogRow.Status.NoEntry
                is InstallDecision.Blocked -> CatalogRow.Status.Problem(d.reason)
            }
            // A missing or blank listing title falls back to the allowlist's display name, so the
            // label never comes from an empty title.
            val title = entry?.listing?.title?.takeIf { it.isNotBlank() }
                ?: StoreVerifier.displayNameFor(pkg)
            // lastFailure reads the last_reason entry for this package and is an empty string when
            // none is stored.
            CatalogRow(
                packageName = pkg,
                label = title,
                entry = entry,
                installedVersionName = installed?.versionName,
                installedVersionCode = installed?.versionCode,
                availableVersionName = entry?.versionName,
                availableVersionCode = entry?.versionCode,
                notes = entry?.notes.orEmpty(),
                status = status,
                lastFailure = context.getSharedPreferences("pharoah_apps_store", Context.MODE_PRIVATE)
                    .getString("last_reason.$pkg", "").orEmpty(),
            )
        }
    }

    /** Cancel the posted row notification for [packageName], if allowlisted. */
    fun cancelNotification(context: Context, packageName: String) {
        // The row notification id is the allowlist index plus a fixed base, for example index 0
        // gives 3210 and index 2 gives 3212; the index is never negative here, so these ids stay
        // above the summary notification's 3201.
        val index = StoreVerifier.allowedPackages.indexOf(packageName)
        if (index < 0) return
        val id = index + 3210
        // Errors while cancelling are swallowed.
        runCatching { NotificationManagerCompat.from(context).cancel(id) }
    }

    /**
     * Keep an unchanged pending confirmation as it is; otherwise clear the old
     * request and hand [packageName] to the refresh worker.
     */
    suspend fun preparePackage(context: Context, packageName: String) {
        val pending = InstallConfirmations.pendingConfirmations[packageName]
        val liveState = PackageInstallSessions.sessionStateOf(context, packageName)
        // Case one: a pending confirmation whose session the platform still knows and whose id
        // matches the one in SessionStore is raised again instead of being restaged.
        if (
            pending != null &&
            liveState != SessionState.GONE &&
            pending.sessionId == SessionStore.sessionIdFor(context, packageName)
        ) {
            // raiseConfirmation returning null counts as success; any other value is treated as
            // problem text.
            val problem = InstallConfirmations.raiseConfirmation(packageName)
            if (problem == null) {
                InstallConfirmations.confirmationProblems -= packageName
                setPackageStatus(packageName, CatalogRow.Status.AwaitingConfirmation(null))
            } else {
                // On failure the pending request is dropped and the reason is stored in
                // confirmationProblems, where buildRows shows it on AwaitingConfirmation rows.
                val reason = "$problem Tap Confirm install to prepare it again."
                InstallConfirmations.clearConfirmation(packageName)
                InstallConfirmations.confirmationProblems[packageName] = reason
                setPackageStatus(
                    packageName,
                    CatalogRow.Status.AwaitingConfirmation(reason),
                )
            }
            return
        }
        // Case two: the platform reports a live session but nothing is pending and no start time
        // is recorded, so the row only shows that Android is working and nothing is abandoned.
        if (
            pending == null &&
            liveState == SessionState.ALIVE &&
            SessionStore.sessionStartedMs(context, packageName) <= 0L
        ) {
            setPackageStatus(packageName, CatalogRow.Status.Working("Waiting for Android…"))
            return
        }
        // Any other combination, such as a mismatched session id or a gone session, tears down the
        // remembered session, confirmation and row notification before the worker is asked to
        // stage the package again.
        setPackageStatus(packageName, CatalogRow.Status.Working("Preparing confirmation…"))
        PackageInstallSessions.abandonRemembered(context, packageName)
        InstallConfirmations.clearConfirmation(packageName)
        SessionStore.clearSession(context, packageName)
        cancelNotification(context, packageName)
        // Clearing comes first so the restaged request does not find the old session id or start
        // time.
        CatalogRefreshWorker.restageInstall(context, packageName)
    }

    /** Create the update notification channel (idempotent). */
    fun createUpdateChannel(context: Context) {
        // Creating a channel with an id that already exists does not reset the user's settings for
        // it, so this may run before every post.
        val channel = NotificationChannel(
            "pharoah_apps_updates_v1",
            "Acme Apps updates",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Tells you when a verified update for an Acme app is ready."
            setShowBadge(true)
        }
        // If getSystemService returns null, no channel is created.
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(channel)
    }

    /** Rebuild the row of [packageName] if it is shown, then refresh the summary notification. */
    fun refreshPackageRow(context: Context, packageName: String) {
        // Packages without a shown row are ignored, so this never adds a row.
        if (CatalogRefreshWorker.mutableState.value.rows.none { it.packageName == packageName }) return
        // All rows are rebuilt from the cached catalogue, but only the one for packageName is
        // swapped in; other rows keep their shown state.
        val row = buildRows(context, loadDefaultCachedCatalog(context))
            .firstOrNull { it.packageName == packageName }
            ?: return
        CatalogRefreshWorker.mutableState.update { state ->
            state.copy(rows = state.rows.map { if (it.packageName == packageName) row else it })
        }
        showUpdateNotification(context)
    }

    /**
     * Re-read one row from the cached catalogue without letting it hide a
     * problem, a pending confirmation or a wait on Android while the
     * installed version is unchanged.
     */
    fun syncPackageRow(context: Context, packageName: String) {
        // This runs even when the package has no shown row, but the map below only replaces an
        // existing row, so nothing is added.
        val row = buildRows(context, loadDefaultCachedCatalog(context))
            .firstOrNull { it.packageName == packageName }
            ?: return
        CatalogRefreshWorker.mutableState.update { state ->
            state.copy(rows = state.rows.map { existing ->
                if (existing.packageName != packageName) return@map existing
                // Waiting for Android is matched by equality with that exact text, so other
                // Working states such as Downloading or Installing are always overwritten by the
                // rebuilt row.
                val shouldAllowExisting = existing.status is CatalogRow.Status.Problem ||
                    existing.status is CatalogRow.Status.AwaitingConfirmation ||
                    existing.status == CatalogRow.Status.Working("Waiting for Android…")
                // A kept status lasts only while the installed version code is unchanged: a
                // Problem row with installed code 5 stays a Problem if the rebuild also sees 5,
                // but takes the rebuilt status once the device reports 6.
                val keepExisting = shouldAllowExisting &&
                    existing.installedVersionCode == row.installedVersionCode
                // withStatus keeps the rebuilt versions, notes and failure text and swaps in only
                // the old status.
                if (keepExisting) row.withStatus(existing.status) else row
            })
        }
    }

    /** Publish the rows built from the cached catalogue. */
    fun publishCatalog(context: Context) {
        // With no cached catalogue, catalogVersion falls back to SessionStore.catalogFloor and
        // notices become empty.
        val catalog = loadDefaultCachedCatalog(context)
        val rows = buildRows(context, catalog)
        CatalogRefreshWorker.mutableState.update { current ->
            val refreshError = CatalogRefreshWorker.catalogErrorState.reasonFor(rows)
            // configured reflects whether verification keys are loaded, whether or not a catalogue
            // is cached.
            current.copy(
                configured = UpdateCatalogVerifier.defaultKeyLoader.keys.isNotEmpty(),
                catalogVersion = catalog?.catalogVersion ?: SessionStore.catalogFloor(context),
                lastCheckedMs = SessionStore.lastCheckedMs(context),
                catalogError = refreshError,
                notices = catalog?.notices.orEmpty(),
                rows = rows,
            )
        }
        showUpdateNotification(context)
    }

    /** Update one row's presentation. */
    fun setPackageStatus(packageName: String, status: CatalogRow.Status) {
        // Only the matching row changes; if the package has no row, the state is copied unchanged.
        CatalogRefreshWorker.mutableState.update { current ->
            current.copy(rows = current.rows.map {
                if (it.packageName == packageName) it.withStatus(status) else it
            })
        }
    }

    /**
     * Post the "Updates ready" summary while a package has a ready update that
     * is not already installing or awaiting confirmation on screen; otherwise
     * cancel it.
     */
    fun showUpdateNotification(context: Context) {
        // Rows are rebuilt from the cached catalogue to find ready updates, and an exception
        // during the rebuild falls back to the rows already shown.
        val fresh = runCatching {
            buildRows(context, loadDefaultCachedCatalog(context))
        }.getOrNull() ?: CatalogRefreshWorker.mutableState.value.rows   // a failed rebuild falls back to the rows shown
        // The shown rows carry in-progress statuses such as Working that a rebuild cannot know.
        val shown = CatalogRefreshWorker.mutableState.value.rows

        // A row that is UpdateReady announces unless its shown row is Working or
        // AwaitingConfirmation; a package with no shown row gives a null status, which passes both
        // checks and so announces.
        val announce = fresh.any { row ->
            row.status is CatalogRow.Status.UpdateReady &&
                shown.firstOrNull { it.packageName == row.packageName }?.status.let {
                    it !is CatalogRow.Status.Working && it !is CatalogRow.Status.AwaitingConfirmation
                }
        }
        // With nothing to announce the summary is cancelled, even when notifications are disabled.
        if (!announce) {
            runCatching { NotificationManagerCompat.from(context).cancel(3201) }
            return
        }
        // When notifications are disabled this returns without posting and leaves any posted
        // summary in place.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

        createUpdateChannel(context)
        // The fixed request code 3201 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // posts.
        val open = PendingIntent.getActivity(
            context,
            3201,
            android.content.Intent(context, MainActivity::class.java)
                .addFlags(
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                        android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ongoing and not auto-cancelled, so it stays until a later call finds nothing to
        // announce; setOnlyAlertOnce keeps reposts from alerting again.
        val notification = NotificationCompat.Builder(context, "pharoah_apps_updates_v1")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Updates ready")
            .setContentText("Tap to review your Acme app updates")
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(open)
            .build()
        // Posting under the same id replaces the previous summary instead of adding another.
        runCatching { NotificationManagerCompat.from(context).notify(3201, notification) }
    }

    /** Prepare [packageName] again, unless it is not allowlisted or already being staged. */
    suspend fun startPreparation(context: Context, packageName: String) {
        if (!StoreVerifier.isAllowed(packageName)) return
        // add reports false when the package is already in the set, and startInstall uses the same
        // set, so preparation and install for one package never overlap.
        if (!CatalogRefreshWorker.runningPackages.add(packageName)) return
        try {
            preparePackage(context, packageName)
        } finally {
            CatalogRefreshWorker.runningPackages.remove(packageName)
        }
    }

    /**
     * Install or update [packageName]. A second tap while the package is
     * being staged is ignored.
     */
    suspend fun startInstall(context: Context, packageName: String) {
        if (!StoreVerifier.isAllowed(packageName)) {
            Log.w("AcmeApps", "store: install/update blocked for disallowed package: $packageName")
            return
        }
        // Same shared marker as startPreparation, so a preparation in progress also makes this tap
        // a no-op.
        if (!CatalogRefreshWorker.runningPackages.add(packageName)) {
            Log.i("AcmeApps", "store: $packageName already being staged — tap ignored")
            return
        }
        try {
            stageInstall(context, packageName)
        } finally {
            CatalogRefreshWorker.runningPackages.remove(packageName)
        }
    }

    /**
     * Background catalogue refresh (JSON only, no download); a recent check
     * just republishes the cached catalogue.
     */
    suspend fun refreshCatalog(context: Context) {
        // Without verification keys nothing is fetched or published.
        if (UpdateCatalogVerifier.defaultKeyLoader.keys.isEmpty()) return
        val checked = SessionStore.lastCheckedMs(context)
        val now = System.currentTimeMillis()
        // Fresh means a check was recorded, the clock is not before it, and less than
        // RETRY_TTL_MILLIS has passed; a clock set back before the last check counts as stale and
        // leads to a fetch.
        val fresh = checked > 0L && now >= checked && now - checked < InstallDecider.RETRY_TTL_MILLIS
        if (fresh) return publishCatalog(context)

        Log.i("AcmeApps", "store: refreshing catalogue in background (JSON only, no download)")
        // With force false, fetchCatalog repeats the freshness test, which has just failed here,
        // so a fetch follows unless time moves between the two reads.
        fetchCatalog(context, force = false)
    }

    /** Fetch the catalogue and publish the rows built from it. */
    suspend fun fetchCatalog(context: Context, force: Boolean) {
        // A forced fetch skips the freshness test entirely.
        if (!force) {
            val checked = SessionStore.lastCheckedMs(context)
            val now = System.currentTimeMillis()
            val fresh = checked > 0L && now >= checked && now - checked < InstallDecider.RETRY_TTL_MILLIS
            if (fresh) return publishCatalog(context)
        }

        // checking is set before the network call; rows stay as they are until the result arrives.
        CatalogRefreshWorker.mutableState.update { current ->
            current.copy(
                configured = UpdateCatalogVerifier.defaultKeyLoader.keys.isNotEmpty(),
                checking = true,
                catalogError = CatalogRefreshWorker.catalogErrorState.reasonFor(current.rows),
            )
        }
        // The fetch runs on the IO dispatcher, and the result is handled back on the caller's
        // context.
        when (val result = withContext(Dispatchers.IO) {
            CatalogFetcher(
                UpdateCatalogVerifier.defaultKeyLoader,
                "https://apps.acme.example",
                context,
            ).fetch()
        }) {
            is OkResult -> {
                // A success resets the error tracking before rows are built.
                CatalogRefreshWorker.catalogErrorState = CatalogErrorState()
                val catalog = result.catalog
                val rows = buildRows(context, catalog)
                CatalogRefreshWorker.mutableState.update {
                    // The state is built anew rather than copied, so only the fields set here come
                    // from this result.
                    UiState(
                        configured = true,
                        catalogVersion = catalog.catalogVersion,
                        lastCheckedMs = SessionStore.lastCheckedMs(context),
                        checking = false,
                        catalogError = null,
                        notices = catalog.notices,
                        rows = rows,
                    )
                }
            }
            is FailedResult -> {
                // Fall back to the cached catalogue and surface the failure reason.
                val catalog = loadDefaultCachedCatalog(context)
                val rows = buildRows(context, catalog)
                // A blank failure reason is replaced by generic text.
                val reason = result.reason.trim().ifEmpty { "Catalogue check failed" }
                CatalogRefreshWorker.catalogErrorState = CatalogErrorState(reason, awaitingFreshSuccess = true)
                CatalogRefreshWorker.mutableState.update { current ->
                    current.copy(
                        configured = UpdateCatalogVerifier.defaultKeyLoader.keys.isNotEmpty(),
                        checking = false,
                        catalogError = CatalogRefreshWorker.catalogErrorState.reasonFor(rows),
                        rows = rows,
                    )
                }
            }
        }
        // Runs after either branch, so the summary follows the newly published rows.
        showUpdateNotification(context)
    }

    /** Download, verify, stage and commit one allowlisted package. */
    suspend fun stageInstall(context: Context, packageName: String) {
        // Checked again here because stageInstall can be called without startInstall's guard.
        if (!StoreVerifier.isAllowed(packageName)) {
            Log.w("AcmeApps", "store: refusing to stage disallowed package: $packageName")
            return
        }
        // Only the cached catalogue is read; a package missing from it ends at once with a Problem
        // and no download.
        val catalog = loadDefaultCachedCatalog(context)
        val entry = catalog?.apps?.firstOrNull { it.packageName == packageName }
        if (entry == null) {
            setPackageStatus(packageName, CatalogRow.Status.Problem("No verified release is available"))
            return
        }
        setPackageStatus(packageName, CatalogRow.Status.Working("Downloading…"))

        val profile = DeviceProfile.create(context)
        val result = withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher and yields either a FailedInstall with a reason or a
            // ReadyInstall with an APK file.
            UpdateInstaller(entry, context, profile, true).install()
        }
        when (result) {
            is FailedInstall -> {
                // The status is set before syncPackageRow, which then keeps the Problem unless the
                // installed version changed meanwhile.
                setPackageStatus(packageName, CatalogRow.Status.Problem(result.reason))
                syncPackageRow(context, packageName)
            }
            is ReadyInstall -> {
                setPackageStatus(packageName, CatalogRow.Status.Working("Installing…"))
                // The APK must declare the catalogue entry's versionCode.
                val failure = stageApk(context, packageName, result.apk, entry.versionCode)
                // Null from stageApk means committed or already awaiting; a recorded start time
                // shows AwaitingConfirmation, otherwise the row waits on Android.
                if (failure != null) {
                    setPackageStatus(packageName, CatalogRow.Status.Problem(failure))
                } else if (SessionStore.sessionStartedMs(context, packageName) > 0L) {
                    setPackageStatus(
                        packageName,
                        CatalogRow.Status.AwaitingConfirmation(InstallConfirmations.confirmationProblems[packageName]),
                    )
                } else {
                    setPackageStatus(packageName, CatalogRow.Status.Working("Waiting for Android…"))
                }
                syncPackageRow(context, packageName)
            }
        }
        showUpdateNotification(context)
    }

    /**
     * Write [apk] into a [PackageInstaller.Session] and commit it.
     *
     * @return a user-safe failure reason, or null when the session was
     *   committed or a confirmation for [packageName] is already pending.
     */
    private fun stageApk(
        context: Context,
        packageName: String,
        apk: File,
        versionCode: Int,
    ): String? {
        // Name format and allowlist are checked again as the last step before anything is written
        // to the installer.
        if (!StoreVerifier.isValidPackageName(packageName) || !StoreVerifier.isAllowed(packageName)) {
            Log.e("AcmeApps", "store: refusing to install non-allowlisted package $packageName")
            return "Refused: $packageName is not an allowlisted Acme app"
        }

        // The APK must declare the requested package and versionCode.
        val apkIdentity = StoreVerifier.readApkIdentity(context, apk)
        // A null identity means the APK could not be read; the reasons below name the mismatched
        // values so the row shows them.
        if (apkIdentity == null) {
            Log.e("AcmeApps", "store: could not read package identity from APK for $packageName")
            return "Refused: the downloaded APK for $packageName could not be read"
        }
        if (apkIdentity.packageName != packageName) {
            Log.e("AcmeApps", "store: APK declares package ${apkIdentity.packageName} " +
                "but install requested for $packageName")
            return "Refused: APK package ${apkIdentity.packageName} does not match requested $packageName"
        }
        // For example an entry with versionCode 42 rejects an APK declaring 41.
        if (apkIdentity.versionCode != versionCode) {
            Log.e("AcmeApps", "store: APK declares versionCode ${apkIdentity.versionCode} " +
                "but install requested for $versionCode")
            return "Refused: APK versionCode ${apkIdentity.versionCode} does not match requested $versionCode"
        }

        // One timestamp serves both the window test and any failure recorded below.
        val now = System.currentTimeMillis()
        // A request still inside the confirmation window is not staged again.
        val started = SessionStore.sessionStartedMs(context, packageName)
        // Same shape as the catalogue freshness test: a start time in the future or older than
        // CONFIRMATION_TTL_MILLIS lets staging go ahead.
        if (started > 0L && now >= started && now - started < InstallDecider.CONFIRMATION_TTL_MILLIS) {
            Log.i("AcmeApps", "store: $packageName install already awaiting confirmation — not re-staging")
            // Returning null reports success without touching the installer; the recorded start
            // time is positive, so stageInstall shows AwaitingConfirmation.
            return null
        }

        val installer: PackageInstaller
        val sessionId: Int
        try {
            installer = context.packageManager.packageInstaller
            // Older sessions for this package are abandoned before a new one is created.
            PackageInstallSessions.abandonStaleSessions(context, installer, packageName)
            val installed = StoreVerifier.loadInstalledApp(context, packageName)

            // A full-install session, tied to packageName and marked as a user-requested install.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(packageName)
                setInstallReason(PackageManager.INSTALL_REASON_USER)
                // Android 12+: when this store installed the app, try an update
                // without the user-action requirement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val storePackageName = context.packageName
                    // The silent path is only tried for an installed app whose installer of record
                    // is this app; a failure applying it is logged and the confirmation path is
                    // used instead.
                    if (installed != null && installed.installerPackageName == storePackageName) {
                        runCatching { SilentUpdate.applyTo(this) }.onFailure {
                            Log.i("AcmeApps", "store: installer-of-record silent update unavailable — using confirmation path")
                        }
                    }
                }
            }

            // The session id is recorded right after creation so later checks can match it against
            // pending confirmations.
            sessionId = installer.createSession(params)
            SessionStore.recordSession(context, packageName, sessionId)
        } catch (e: Exception) {
            // Any exception while creating or recording the session is reported through failStage.
            return failStage(context, packageName, versionCode, e, now)
        }

        try {
            // The session, the APK input stream and the write stream are all closed by use, even
            // on failure.
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite(packageName, 0, apk.length()).use { out ->
                        input.copyTo(out, bufferSize = 65_536)
                        // fsync flushes the written bytes to the session before commit.
                        session.fsync(out)
                    }
                }
                // Commit hands the session to the platform, which reports the outcome to the
                // PendingIntent from confirmationIntent.
                session.commit(confirmationIntent(context, sessionId, packageName).intentSender)
            }
            Log.i("AcmeApps", "store: install session committed for $packageName vc$versionCode")
            // Null means the commit was handed over, not that the install has finished.
            return null
        } catch (e: Exception) {
            // A failure once the session exists clears the stored record and abandons the session,
            // ignoring any error from abandoning.
            SessionStore.clearSession(context, packageName)
            runCatching { installer.abandonSession(sessionId) }
            return failStage(context, packageName, versionCode, e, now)
        }
    }

    /** The [PendingIntent] that receives the commit result of [sessionId]. */
    private fun confirmationIntent(context: Context, sessionId: Int, packageName: String): PendingIntent {
        // setPackage limits the broadcast to this app, and the extra tells the receiver which
        // package the result belongs to.
        val intent = Intent("uk.co.cyvovel.apps.STORE_INSTALL_RESULT")
            .setPackage(context.packageName)
            .putExtra("uk.co.cyvovel.apps.extra.STORE_PACKAGE", packageName)
        // Using sessionId as the request code gives each session its own PendingIntent;
        // FLAG_MUTABLE is needed because the platform adds its status extras to the intent when it
        // reports the commit result.
        return PendingIntent.getBroadcast(
            context,
            sessionId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    /**
     * The returned text for the row is fixed, while the exception message goes only to the log and
     * the stored failure record.
     */
    private fun failStage(context: Context, packageName: String, versionCode: Int, e: Exception, now: Long): String {
        Log.e("AcmeApps", "store: install failed for $packageName", e)
        SessionStore.clearSession(context, packageName)
        SessionStore.recordFailure(context, packageName, versionCode, "install: ${e.message}", now)
        return "Could not start the install"
    }
}
