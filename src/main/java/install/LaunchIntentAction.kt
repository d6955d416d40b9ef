package install

import android.content.Context
import android.content.Intent

// Starts a copy of the given intent in a new task.
val defaultOpener = object: (Context,Intent) -> Unit
{
	override fun invoke(ctx:Context, intent: Intent)
	{
		// Copies the intent so the caller's intent never gains the flag. NEW_TASK lets a
		// non-Activity context start it.
		val launch = Intent(intent)
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

		ctx.startActivity(launch)
	}
}
