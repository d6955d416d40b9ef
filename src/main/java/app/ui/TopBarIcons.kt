/*
 * Provides two shared composable lambdas for the top bar: variant 0 emits the search placeholder
 * text, and any other variant emits a back-arrow icon. On first use, the arrow's ImageVector is
 * built by pushing a root group builder on a stack, adding one filled path and folding the stack
 * into a VectorGroup. It is then stored in SharedUtils.backIcon and reused. The icon's label comes
 * from Strings.translate, using a language read from the composition.
 */
package app.ui

import graphics.ColorDefaults
import graphics.SolidFill

import kotlin.jvm.internal.Lambda

import runtime.Composer
import runtime.ComposerImpl
import runtime.SharedUtils

import vector.Close
import vector.HorizontalTo
import vector.ImageVector
import vector.ImageVectorGroupBuilder
import vector.LineTo
import vector.MoveTo
import vector.RelativeLineTo
import vector.RelativeVerticalTo
import vector.VectorDefaults
import vector.VectorGroup
import vector.VectorPathNode

import widgets.Icons

class TopBarIcons(@JvmField val variant: Int) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {
    companion object {
        /**
         * backIcon carries variant 1 and searchIcon variant 0. content tests only for 0, so any
         * non-zero variant draws the arrow.
         */
        @JvmField
        val backIcon = TopBarIcons(1)

        @JvmField
        val searchIcon = TopBarIcons(0)
    }

    fun content(composer: Composer, changed: Int) {
        when (this.variant) {
            0 -> {
                // When changed masked with 0xb equals 2 and the composer is skipping, the group is
                // skipped and nothing is emitted.
                if ((changed and 0xb) == 2) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                StoreUi.text("Search apps by name, summary or package", null, 0L, 0L, null, composer, 6, 30)
            }

            else -> {
                if ((changed and 0xb) == 2) {
                    val composerImpl = composer as ComposerImpl
                    if (composerImpl.isSkipping()) {
                        composerImpl.skipToGroupEnd()
                        return
                    }
                }
                // The back-arrow vector is built once and cached.
                var icon = SharedUtils.backIcon
                // The build runs only when the cache is null; while the cache holds an icon, later
                // compositions reuse it.
                if (icon == null) {
                    val tint = ColorDefaults.unspecified
                    val stack = ArrayList<Any?>()
                    val clipPath = VectorDefaults.emptyPath
                    val children = ArrayList<Any?>()
                    // The root group has no rotation or translation, scale 1 and an empty clip
                    // path, and it collects the path built below.
                    val root = ImageVectorGroupBuilder()
                    root.name = ""
                    root.rotation = 0.0f
                    root.pivotX = 0.0f
                    root.pivotY = 0.0f
                    root.scaleX = 1.0f
                    root.scaleY = 1.0f
                    root.translationX = 0.0f
                    root.translationY = 0.0f
                    root.clipPathData = clipPath
                    root.children = children
                    stack.add(root)
                    val pathClipPath = VectorDefaults.emptyPath
                    val fill = SolidFill(ColorDefaults.black)
                    // Initial capacity 32 only presizes the list; eleven path commands are added.
                    val pathNodes = ArrayList<Any?>(32)
                    pathNodes.add(MoveTo())
                    pathNodes.add(HorizontalTo(7.83f))
                    pathNodes.add(RelativeLineTo(5.59f, -5.59f))
                    pathNodes.add(LineTo(12.0f, 4.0f))
                    pathNodes.add(RelativeLineTo(-8.0f, 8.0f))
                    pathNodes.add(RelativeLineTo(8.0f, 8.0f))
                    pathNodes.add(RelativeLineTo(1.41f, -1.41f))
                    pathNodes.add(LineTo(7.83f, 13.0f))
                    pathNodes.add(HorizontalTo(20.0f))
                    pathNodes.add(RelativeVerticalTo())
                    pathNodes.add(Close.instance)
                    // Builder reuse guard; never fails for a fresh builder.
                    if ((0 xor 1) == 0) {
                        throw IllegalStateException(
                            "ImageVector.Builder is single use, create a new instance to create a new ImageVector".toString()
                        )
                    }
                    (stack[stack.size - 1] as ImageVectorGroupBuilder).children
                        .add(VectorPathNode("", pathNodes, 0, fill, 1.0f, null, 1.0f, 1.0f, 0, 2, 1.0f, 0.0f, 1.0f, 0.0f))
                    if ((0 xor 1) == 0) {
                        throw IllegalStateException(
                            "ImageVector.Builder is single use, create a new instance to create a new ImageVector".toString()
                        )
                    }
                    // Pops nested group builders into their parents until only the root remains.
                    // Only the root is pushed here, so the loop body does not run.
                    while (stack.size > 1) {
                        if ((0 xor 1) == 0) {
                            throw IllegalStateException(
                                "ImageVector.Builder is single use, create a new instance to create a new ImageVector".toString()
                            )
                        }
                        val group = stack.removeAt(stack.size - 1) as ImageVectorGroupBuilder
                        val parentChildren = (stack[stack.size - 1] as ImageVectorGroupBuilder).children
                        parentChildren.add(
                            VectorGroup(
                                group.name, group.rotation, group.pivotX, group.pivotY, group.scaleX,
                                group.scaleY, group.translationX, group.translationY, group.clipPathData, group.children
                            )
                        )
                    }
                    // The root builder becomes the top VectorGroup of the ImageVector, which uses
                    // the unspecified tint.
                    val rootGroup = VectorGroup(
                        root.name, root.rotation, root.pivotX, root.pivotY, root.scaleX,
                        root.scaleY, root.translationX, root.translationY, root.clipPathData, root.children
                    )
                    icon = ImageVector("AutoMirrored.Filled.ArrowBack", 24.0f, 24.0f, 24.0f, 24.0f, rootGroup, tint, 5, true)
                    SharedUtils.backIcon = icon
                }
                val table = Strings.table
                // The language comes from composerImpl.consume on StoreUi.localLanguage and is
                // cast to String, so a non-String value throws. It is passed with "Back" to
                // Strings.translate, and the result becomes the second argument of Icons.icon.
                val languageLocal = StoreUi.localLanguage
                val composerImpl = composer as ComposerImpl
                Icons.icon(
                    icon,
                    Strings.translate("Back", composerImpl.consume(languageLocal) as String),
                    null,
                    StoreUi.iconColor,
                    composerImpl,
                    3072,
                    4
                )
            }
        }
    }

    /**
     * Both branches cast the arguments to Composer and Number and call content, which selects its
     * branch by variant.
     */
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        when (variant) {
            0 -> {
                content(composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }

            else -> {
                content(composerArg as Composer, (changedArg as Number).toInt())
                return Unit
            }
        }
    }
}
