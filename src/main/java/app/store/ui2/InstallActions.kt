package app.store.ui2

import a0.g2_2
import a0.o_2
import a0.u_2
import p.m0_2
import p.q_2
import t1.l_2
import y.x1_2

/** Label of the "Confirm install" button. */
internal val PendingConfirmInstall: m0_2.(o_2, Int) -> Unit = { composer, changed ->
    // Skip when nothing changed and the composer allows skipping.
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        // Every label in this file repeats this call with the same arguments; only the string
        // literal differs.
        x1_2.b("Confirm install", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}

/** Label of the "Google Play" outlined button. */
internal val PendingConfirmGooglePlay: m0_2.(o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        x1_2.b("Google Play", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}

/** Label of the outlined button that opens the unknown-apps settings. */
internal val CardInstallUnknownApps: m0_2.(o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        x1_2.b("Open Install unknown apps settings", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}

/** Label of the "Check now" outlined button. */
internal val CardDoneCheckNow: m0_2.(o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        x1_2.b("Check now", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}

/** Label of the "Installed from Google Play" outlined button. */
internal val CardDonePlayLabel: m0_2.(o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        x1_2.b("Installed from Google Play", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}

/** StoreCard body telling that updates are not configured on this build. */
internal val CardTrustBadges: q_2.(o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        // The heading is drawn in CardWarningRed at size 13, above the size-11 explanation in
        // CardSecondaryText.
        x1_2.b("Nimbus Store updates are not configured on this build.", null, CardWarningRed, g2_2.m1(13), null, l_2.k, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200070, 0, 131026)
        // Both lines sit in the same branch, so they are always shown together or skipped
        // together.
        x1_2.b("This copy of Nimbus Store has no update-catalogue key, so it cannot verify app releases and will not install any.", null, CardSecondaryText, g2_2.m1(11), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058)
    }
}

/** Label of the "Install" button. */
internal val CardInstallLabel: m0_2.(o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        x1_2.b("Install", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}

/** Label of the "Update" button. */
internal val CardUpdateLabel: m0_2.(o_2, Int) -> Unit = { composer, changed ->
    if ((changed and 0x51) == 16 && (composer as u_2).A()) {
        (composer as u_2).N()
    } else {
        x1_2.b("Update", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
    }
}
