/*
 * Provides the install screen's button labels and its notice card as eight shared function
 * instances that differ only in variant. invoke casts its untyped arguments; every variant except
 * 3 goes to content, which emits one text label. Variant 3 instead emits a title and a body text
 * into a column. Every branch first checks whether the composer may skip the group, and emits
 * nothing when it does.
 */
package app.ui

import font.TextStyle

import foundation.ColumnScope
import foundation.RowScope

import kotlin.jvm.internal.Lambda

import runtime.Composer
import runtime.ComposerImpl
import runtime.SharedUtils

/**
 * Button labels and the "updates not configured" card of the install screen; [variant] selects which one.
 */
class InstallStateContent(@JvmField val variant: Int) : Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?> {
    /**
     * Each field fixes one variant number, and that number alone decides the label.
     */
    companion object {
        @JvmField
        val checkNowButton = InstallStateContent(0)

        @JvmField
        val installedFromPlayButton = InstallStateContent(1)

        @JvmField
        val unknownAppsSettingsButton = InstallStateContent(2)

        @JvmField
        val updatesNotConfiguredCard = InstallStateContent(3)

        @JvmField
        val googlePlayButton = InstallStateContent(4)

        @JvmField
        val installButton = InstallStateContent(5)

        @JvmField
        val updateButton = InstallStateContent(6)

        @JvmField
        val confirmInstallButton = InstallStateContent(7)
    }

    /**
     * Emits the label for variant inside a row. There is no case 3 here, so 3 and any unlisted
     * number fall through to "Confirm install".
     */
    fun content(scope: RowScope, composer: Composer, changed: Int) {
        when (variant) {
            0 -> {
                // The group is skipped only when changed masked with 0x51 equals 16 and the
                // composer reports skipping. Otherwise the text is emitted again.
                if ((changed and 0x51) == 16) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                // The trailing 6 and 30 are passed unchanged to StoreUi.text in every label
                // branch.
                StoreUi.text("Check now", null, 0L, 0L, null, composer, 6, 30)
            }

            1 -> {
                if ((changed and 0x51) == 16) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                StoreUi.text("Installed from Google Play", null, 0L, 0L, null, composer, 6, 30)
            }

            2 -> {
                if ((changed and 0x51) == 16) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                StoreUi.text("Open Install unknown apps settings", null, 0L, 0L, null, composer, 6, 30)
            }

            4 -> {
                if ((changed and 0x51) == 16) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                StoreUi.text("Google Play", null, 0L, 0L, null, composer, 6, 30)
            }

            5 -> {
                if ((changed and 0x51) == 16) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                StoreUi.text("Install", null, 0L, 0L, null, composer, 6, 30)
            }

            6 -> {
                if ((changed and 0x51) == 16) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                StoreUi.text("Update", null, 0L, 0L, null, composer, 6, 30)
            }

            else -> {
                if ((changed and 0x51) == 16) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                StoreUi.text("Confirm install", null, 0L, 0L, null, composer, 6, 30)
            }
        }
    }

    /**
     * Variant 3 needs a ColumnScope receiver; every other variant needs a RowScope. All variants
     * also need a Composer and a Number. A wrong type throws ClassCastException, and every branch
     * returns Unit.
     */
    override fun invoke(receiver: Any?, composerArg: Any?, changedArg: Any?): Any? {
        when (variant) {
            0 -> {
                content(receiver as RowScope, composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }

            1 -> {
                content(receiver as RowScope, composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }

            2 -> {
                content(receiver as RowScope, composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }

            3 -> {
                receiver as ColumnScope
                val composer = composerArg as Composer
                val changed = (changedArg as Number).toInt()
                // Unlike content, the mask test and the cast to ComposerImpl form one condition,
                // so the cast runs only when the mask matches.
                if ((changed and 0x51) == 16 && (composer as ComposerImpl).isSkipping()) {
                    composer.skipToGroupEnd()
                } else {
                    // The title uses titleColor at 13 sp bold and the body uses bodyColor at 11
                    // sp. They are emitted in call order, so swapping the calls swaps them in the
                    // column.
                    StoreUi.text(
                        "Sample Store updates are not configured on this build.",
                        null, StoreUi.titleColor, SharedUtils.sp(13), TextStyle.bold, composer, 28038, 2
                    )
                    StoreUi.text(
                        "This copy of Sample Store has no update-catalogue key, so it cannot verify app releases and will not install any.",
                        null, StoreUi.bodyColor, SharedUtils.sp(11), null, composer, 3462, 18
                    )
                }
                return Unit
            }

            4 -> {
                content(receiver as RowScope, composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }

            5 -> {
                content(receiver as RowScope, composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }

            6 -> {
                content(receiver as RowScope, composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }

            else -> {
                content(receiver as RowScope, composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }
        }
    }
}
