package install

import android.content.Context
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap

object InstallConfirmations
{
	// Holds the context that raises the confirmation dialog; null while none is registered.
	@Volatile
	var context: Context? = null

	// Package name to the install waiting for the user's confirmation.
	val pendingConfirmations = ConcurrentHashMap<String, PendingInstall>()

	val confirmationProblems = ConcurrentHashMap<String, String>()

	// Packages whose confirmation the user set aside; a new confirmation clears the mark.
	val ignored: MutableSet<String> = ConcurrentHashMap.newKeySet()

	// Removing a package with no pending install does nothing.
	fun clearConfirmation(packageName: String)
	{
		pendingConfirmations.remove(packageName)
	}

	// Raises the confirmation dialog for the pending install of [packageName]. Returns why it could
	// not be raised, or null when it was.
	fun raiseConfirmation(packageName: String): String?
	{
		// Checked before the context, so a missing install is reported even when no context is
		// registered.
		val pending = pendingConfirmations[packageName]
							?: return "Android's confirmation for this install is no longer available."
		val context = context ?: return "Open Example Store to confirm this install."

		return try
		{
			// Starts a copy and leaves the entry pending, so the dialog can be raised again.
			val intent = Intent(pending.confirm)
			context.startActivity(intent)

			null
		}
		catch (failure: Exception)
		{
			"Android refused to open the install confirmation (${failure.javaClass.simpleName})."
		}
	}
}
