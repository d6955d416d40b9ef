package install

import android.content.Intent

// An install waiting for the user's confirmation: its installer session id and the intent that
// raises Android's confirmation dialog.
class PendingInstall(val confirm: Intent, val sessionId: Int)
{
	/**
	 * Equal only when both the session id and the confirm intent are equal. Intent keeps Object's
	 * equals, so two copies of one intent differ.
	 */
	override fun equals(other: Any?): Boolean
	{
		if (this === other)
			return true
		if (other !is PendingInstall)
			return false
		if (sessionId != other.sessionId)
			return false
		if (confirm != other.confirm)
			return false
		return true
	}

	/**
	 * Combines the same two fields that equals compares.
	 */
	override fun hashCode(): Int = sessionId.hashCode() * 31 + confirm.hashCode()

	override fun toString(): String = "Pending(sessionId=$sessionId, confirm=$confirm)"
}
