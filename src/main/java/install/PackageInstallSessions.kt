package install

import android.content.Context
import android.content.pm.PackageInstaller
import android.util.Log
import app.store.session.SessionStore

object PackageInstallSessions
{
	private const val TAG = "ExampleStore"

	/**
	 * Abandons this app's [PackageInstaller] sessions for [packageName], leaving active ones alone
	 * unless it is the session [SessionStore] remembers for the package. The remembered id is
	 * forgotten once its session is no longer listed or has been abandoned.
	 */
	fun abandonStaleSessions(ctx:Context, installer: PackageInstaller, packageName: String)
	{
		// The remembered id is removed only at the end, so an exception before that leaves the
		// store as it was.
		runCatching {
			val remembered = SessionStore.sessionIdFor(ctx, packageName)

			// Forget the remembered id unless the installer still lists its session.
			var forget = true

			installer.mySessions.forEach { session ->

				val matching = remembered >= 0 && session.sessionId == remembered

				// Seeing the remembered session listed keeps its id, unless abandoning it succeeds
				// below.
				forget = forget && !matching

				// A session without a package name counts only when it is the remembered one.
				val ours = session.appPackageName == packageName || (session.appPackageName == null && matching)

				// Active sessions are left alone unless they are the remembered one.
				if ( ! ours || (session.isActive && !matching))
					return@forEach

				// A failed abandon is skipped so the remaining sessions are still processed. The
				// remembered id is then kept.
				runCatching {
					installer.abandonSession(session.sessionId)
				}.onSuccess { forget = forget || matching }
			}

			if (forget)
				SessionStore.forgetSessionId(ctx, packageName)
		}
		.onFailure{ failure ->
			Log.w(TAG, "store: could not enumerate install sessions: ${failure.message}")
		}
	}

	/**
	 * Abandons the session remembered for [packageName] while the installer still lists it for that
	 * package, and forgets its id.
	 */
	fun abandonRemembered(ctx:Context, packageName: String)
	{
		// UNKNOWN and GONE both return here without touching the store, so a GONE id is not
		// forgotten by this call.
		if (sessionStateOf(ctx,packageName) != SessionState.ALIVE)
			return

		val id = SessionStore.sessionIdFor(ctx, packageName)

		runCatching{
			ctx.packageManager.packageInstaller.abandonSession(id)

			SessionStore.forgetSessionId(ctx, packageName)

			Log.i(TAG, "store: abandoned remembered $packageName session")

			// Returns from abandonRemembered itself. On failure the id stays remembered.
			return
		}.onFailure{ failure ->
			Log.w(TAG, "store: could not abandon remembered $packageName session: ${failure.message}")
		}
	}

	// Whether the installer still lists the session remembered for [packageName] under that package
	// (or under no package); UNKNOWN when the sessions cannot be read.
	fun sessionStateOf(ctx:Context, packageName: String): SessionState
	{
		val id = SessionStore.sessionIdFor(ctx, packageName)
		// A negative id means nothing is remembered for the package.
		if (id < 0)
			return SessionState.GONE

		return runCatching{

			val session = ctx.packageManager.packageInstaller.mySessions.firstOrNull { it.sessionId == id }

			// A session listed under another package counts as GONE.
			if (session != null && (session.appPackageName == null || session.appPackageName == packageName))
				SessionState.ALIVE
			else
				SessionState.GONE
		}.onFailure{ failure ->
			Log.w(TAG, "store: could not read install sessions: ${failure.message}")
		}.getOrElse{
			SessionState.UNKNOWN
		}
	}

}
