/*
 * Top-level helpers for images, modifiers and scroll state. The image function a opens composer
 * groups, resolves its defaulted arguments, and builds a modifier chain that can include
 * description semantics. It then emits one layout node and closes every group it opened, in
 * reverse order. The other functions are smaller: b appends a background element, c and d build
 * click handling, e and h build scroll modifiers, f remembers a saved scroll state, and g shrinks
 * a packed size.
 */
@file:JvmName("a_2")

package androidx.compose.foundation

import geometry.SizeOps
import graphics.ColorTint
import graphics.OutlineShape
import indication.DefaultIndication
import inspect.Inspection
import interaction.InteractionStream
import layout.ContentScaling
import layout.ContentScalings
import modifier.Alignments
import modifier.ContentAlignment
import modifier.EmptyModifier
import modifier.UiModifier
import node.NodeSetters
import painter.ImagePainter
import runtime.CatalogResult
import runtime.NodeApplier
import runtime.RememberSentinel
import runtime.RuntimeHelpers
import runtime.SlotComposer
import runtime.SlotComposerImpl
import semantics.SemanticsModifiers
import semantics.UiRole
import support.ComposeErrors
import widgets.DescriptionSemantics
import widgets.ImageLayoutPolicy
import widgets.ImageRestart
import widgets.IndicationFactory
import widgets.IndicationLocals
import widgets.IndicationModifierFactory
import widgets.InspectorLambda
import widgets.NodeFactoryLambda
import widgets.ScrollModifierFactory
import widgets.ScrollStateInit
import widgets.ScrollerState

import kotlin.math.max

/**
 * The changed value is never read in this body. It is only handed on to the restart block,
 * together with defaultMask.
 */
fun a(
    painter: ImagePainter,
    contentDescription: String?,
    modifier: UiModifier,
    alignment: ContentAlignment,
    contentScale: ContentScaling,
    alpha: Float,
    colorFilter: ColorTint?,
    composer: SlotComposer,
    changed: Int,
    defaultMask: Int,
) {
    val composerImpl = composer as SlotComposerImpl
    // This restart group is closed by endRestartGroup further down. Every start call that follows
    // must be matched by an end call before that point.
    composerImpl.startRestartGroup(1142754848)
    var semanticsModifier: UiModifier = EmptyModifier.INSTANCE
    // Each set bit of defaultMask selects the default for the matching argument.
    val baseModifier: UiModifier
    // For example, a defaultMask of 100 (bits 4, 32 and 64) gives an empty modifier, an alpha of
    // 1.0 and a null filter. Alignment and content scale still come from the arguments.
    if (defaultMask and 4 != 0) {
        baseModifier = semanticsModifier
    } else {
        baseModifier = modifier
    }
    val alignmentValue: ContentAlignment
    if (defaultMask and 8 != 0) {
        alignmentValue = Alignments.DEFAULT
    } else {
        alignmentValue = alignment
    }
    val scaleValue: ContentScaling
    if (defaultMask and 16 != 0) {
        scaleValue = ContentScalings.DEFAULT
    } else {
        scaleValue = contentScale
    }
    var alphaValue = alpha
    if (defaultMask and 32 != 0) {
        alphaValue = 1.0f
    }
    val filter: ColorTint?
    if (defaultMask and 64 != 0) {
        filter = null
    } else {
        filter = colorFilter
    }
    // The description semantics are added only for a non-null description. The properties lambda
    // is rebuilt only when the description changed or the remembered slot is still empty.
    // Otherwise the stored lambda is reused.
    if (contentDescription != null) {
        composerImpl.startReplaceGroup(-1521136142)
        val descriptionChanged = composerImpl.changed(contentDescription)
        var value = composerImpl.rememberedValue()
        if (descriptionChanged || value === RememberSentinel.EMPTY) {
            value = DescriptionSemantics(contentDescription, 0)
            composerImpl.updateRememberedValue(value)
        }
        @Suppress("UNCHECKED_CAST")
        val properties = value as Function1<Any?, Unit>
        composerImpl.end(false)
        semanticsModifier = SemanticsModifiers.withSemantics(semanticsModifier, properties)
    }
    // The semantics are appended after the base modifier. The result goes through c and then g of
    // the draw package, together with the resolved painter values.
    val modifierChain = androidx.compose.ui.draw.a_2.g(
        androidx.compose.ui.draw.a_2.c(baseModifier.then(semanticsModifier)),
        painter,
        alignmentValue,
        scaleValue,
        alphaValue,
        filter,
        2
    )
    val measurePolicy = ImageLayoutPolicy.INSTANCE
    composerImpl.startReplaceGroup(544976794)
    val keyHash = composerImpl.compoundKeyHash
    val materialized = CatalogResult.materializeModifier(composerImpl, modifierChain)
    val localMap = composerImpl.currentLocalMap()
    val constructor = NodeSetters.CONSTRUCTOR
    composerImpl.startReplaceGroup(1405779621)
    // The node setters below need a NodeApplier. With any other applier, the error helper is
    // called before any node is started.
    if (composerImpl.applier !is NodeApplier) {
        ComposeErrors.invalidApplier()
    }
    composerImpl.startNode()
    // On first insertion the node is built by the constructor factory. On later passes the
    // existing node is reused and only updated.
    if (composerImpl.inserting) {
        composerImpl.createNode(NodeFactoryLambda(constructor, 0))
    } else {
        composerImpl.useNode()
    }
    CatalogResult.updateNode(composerImpl, measurePolicy, NodeSetters.SET_MEASURE_POLICY)
    CatalogResult.updateNode(composerImpl, localMap, NodeSetters.SET_LOCALS)
    CatalogResult.updateNode(composerImpl, materialized, NodeSetters.SET_MODIFIER)
    val setKeyHash = NodeSetters.SET_KEY_HASH
    // The key hash is written only on insertion, or when the remembered value differs from the
    // current hash.
    if (composerImpl.inserting || composerImpl.rememberedValue() != keyHash) {
        RuntimeHelpers.updateKeyHash(keyHash, composerImpl, keyHash, setKeyHash)
    }
    // end(true) closes the node started above. The two end(false) calls then close the replace
    // groups in reverse order of opening.
    composerImpl.end(true)
    composerImpl.end(false)
    composerImpl.end(false)
    val restartScope = composerImpl.endRestartGroup()
    // The restart block stores the resolved values, not the raw arguments, for example
    // baseModifier rather than modifier.
    if (restartScope != null) {
        restartScope.updateBlock = ImageRestart(
            painter,
            contentDescription,
            baseModifier,
            alignmentValue,
            scaleValue,
            alphaValue,
            filter,
            changed,
            defaultMask
        )
    }
}

fun b(modifier: UiModifier, color: Long, shape: OutlineShape): UiModifier {
    val inspectorInfo = Inspection.NO_INFO
    // The background is appended after the given modifier, so it follows anything already in the
    // chain.
    return modifier.then(BackgroundElement(color, shape, inspectorInfo))
}

fun c(
    modifier: UiModifier,
    interactionSource: InteractionStream,
    indicationNodeFactory: IndicationFactory?,
    enabled: Boolean,
    onClickLabel: String?,
    role: UiRole?,
    onClick: Function0<Unit>,
): UiModifier {
    val inspectorInfo = Inspection.NO_INFO
    val empty = EmptyModifier.INSTANCE
    val localIndication = IndicationLocals.CURRENT
    // The hover element is added only when enabled is true. When disabled, the empty modifier
    // takes its place.
    val indicationModifier = CatalogResult.composedModifier(
        empty,
        inspectorInfo,
        IndicationModifierFactory(0, indicationNodeFactory, interactionSource)
    ).then(if (enabled) HoverableElement(interactionSource) else empty)
    val focusElement = b_2.a
    // The indication and focus chain ends with the ClickableElement. The whole result is wrapped
    // around the caller's modifier.
    return Inspection.wrap(
        modifier,
        inspectorInfo,
        Inspection.wrap(indicationModifier, InspectorLambda(1), b_2.a(interactionSource, b_2.a, enabled))
            .then(ClickableElement(interactionSource, enabled, onClickLabel, role, onClick))
    )
}

fun d(
    modifier: UiModifier,
    interactionSource: InteractionStream,
    indication: DefaultIndication?,
    enabled: Boolean,
    role: UiRole?,
    onClick: Function0<Unit>,
    defaultMask: Int,
): UiModifier {
    // Bit 4 forces enabled to true, and bit 16 forces role to null. A mask of 20 gives both.
    // onClickLabel is always passed as null.
    return c(
        modifier,
        interactionSource,
        indication,
        if (defaultMask and 4 != 0) true else enabled,
        null,
        if (defaultMask and 16 != 0) null else role,
        onClick
    )
}

fun e(state: ScrollerState): UiModifier {
    // The scroll modifier starts from the empty modifier, with the third flag false. h differs
    // only in starting from the caller's modifier and setting that flag to true.
    return CatalogResult.composedModifier(EmptyModifier.INSTANCE, Inspection.NO_INFO, ScrollModifierFactory(state, null, false, false, true))
}

fun f(composer: SlotComposer): ScrollerState {
    val composerImpl = composer as SlotComposerImpl
    composerImpl.startReplaceGroup(-1464256199)
    val inputs = arrayOf<Any>()
    val saver = ScrollerState.SAVER
    composerImpl.startReplaceGroup(546516376)
    // The init lambda is keyed on the constant 0, so after the first pass it is normally reused.
    // It is then given to rememberSaved with no inputs and the saver.
    val initialChanged = composerImpl.changedInt(0)
    var value = composerImpl.rememberedValue()
    if (initialChanged || value === RememberSentinel.EMPTY) {
        value = ScrollStateInit(0)
        composerImpl.updateRememberedValue(value)
    }
    @Suppress("UNCHECKED_CAST")
    val init = value as Function0<Any?>
    composerImpl.end(false)
    val state = CatalogResult.rememberSaved(inputs, saver, init, composerImpl, 4) as ScrollerState
    composerImpl.end(false)
    return state
}

fun g(inset: Float, size: Long): Long {
    // Each dimension is reduced by inset and clamped at zero. For example, a size of 10 by 4 with
    // an inset of 6 becomes 4 by 0.
    return CatalogResult.packSize(max(0.0f, SizeOps.width(size) - inset), max(0.0f, SizeOps.height(size) - inset))
}

fun h(modifier: UiModifier, state: ScrollerState): UiModifier {
    return CatalogResult.composedModifier(modifier, Inspection.NO_INFO, ScrollModifierFactory(state, null, true, false, true))
}
