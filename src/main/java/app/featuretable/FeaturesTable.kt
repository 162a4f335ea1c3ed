/*
 * Turns a component map into a two-column feature comparison table in Compose. FeaturesTable reads
 * the rows, paddings, headers, icons and child templates through readProperty, which resolves
 * "{...}" variable references and converts numbers. It then passes them as slot lambdas to
 * FeatureTableLayout. The layout pins the premium and basic headers to the top end of a
 * ConstraintLayout, stacks one row per feature beneath them, and centers an icon under each header
 * column for every row.
 */
package app.featuretable

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.evritec.composeremote.component.DynamicComponent
import com.evritec.composeremote.component.ValueResolver
import com.evritec.composeremote.component.map
import lookup.MapLookup
import tech.annexflow.constraintlayout.compose.ConstraintLayout
import variable.VariableProvider
import variable.localVariables

/**
 * A header or icon key that is absent or not a map reads as null, and its slot then draws nothing.
 * Integer paddings become dp, so a "paddingBetweenFeatures" of 8 gives 8.dp.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun FeaturesTable(
    componentMap: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // Parse feature list, dropping entries without a name
    val rawFeatures = componentMap.readProperty<List<*>>("featureList", emptyList<Any?>()) as List<Map<String, Any>>
    // Entries whose "name" is missing or blank are dropped before any row is built.
    val featureList: List<FeatureItem> = rawFeatures
        .filter { map -> (map.readProperty<String>("name", "") as String).isNotBlank() }
        .map { map ->
            FeatureItem(
                name = map.readProperty<String>("name", "") as String,
                isPro = map.readProperty<Boolean>("isPro", false) as Boolean,
                iconUrl = map.readProperty<String>("iconUrl", "") as String
            )
        }

    // Get configuration parameters
    val paddingBetweenHeaderAndFeatures = componentMap.readProperty<Int>("paddingBetweenHeaderAndFeatures", 0) as Int
    val paddingBetweenFeatures = componentMap.readProperty<Int>("paddingBetweenFeatures", 0) as Int
    val paddingBetweenPremiumBasic = componentMap.readProperty<Int>("paddingBetweenPremiumBasic", 0) as Int
    
    // Support headers
    val premiumHeader = componentMap.readProperty<Map<*, *>>("premiumHeader", null) as Map<String, Any?>?
    val basicHeader = componentMap.readProperty<Map<*, *>>("basicHeader", null) as Map<String, Any?>?
    
    // Icon components
    val supportedIcon = componentMap.readProperty<Map<*, *>>("supportedIcon", null) as Map<String, Any?>?
    val unSupportedIcon = componentMap.readProperty<Map<*, *>>("unSupportedIcon", null) as Map<String, Any?>?
    
    // Feature children template
    val featureChildren = componentMap.readProperty<List<*>>("featureChildren", emptyList<Any?>()) as List<Map<String, Any>>
    
    FeatureTableLayout(
        featureList = FeatureList(featureList),
        paddingBetweenHeaderAndFeatures = paddingBetweenHeaderAndFeatures.dp,
        paddingBetweenFeatures = paddingBetweenFeatures.dp,
        paddingBetweenPremiumBasic = paddingBetweenPremiumBasic.dp,
        
        feature = { params ->
            // Row values are handed to the children as params.<key>.value
            val paramValues = params.values.mapValues { entry -> mapOf("value" to (entry.value as Any)) }
            featureChildren.forEach { child ->
                val variables = localVariables.current["variables"] as Map<String, Map<String, Any>>
                VariableProvider.Provide(variables + ("params" to paramValues)) {
                    DynamicComponent(child)
                }
            }
        },
        
        premiumHeader = {
            premiumHeader?.let { DynamicComponent(it) }
        },
        
        basicHeader = {
            basicHeader?.let { DynamicComponent(it) }
        },
        
        supportedIcon = {
            supportedIcon?.let { DynamicComponent(it) }
        },
        
        unSupportedIcon = {
            unSupportedIcon?.let { DynamicComponent(it) }
        },
        
        modifier = modifier.map(componentMap)
    )
}

/**
 * Only positions the slots. It fills the parent width, so the header columns sit at the end edge
 * and rows span from the start edge to the premium column.
 */
@Composable
fun FeatureTableLayout(
    featureList: FeatureList,
    paddingBetweenHeaderAndFeatures: Dp,
    paddingBetweenFeatures: Dp,
    paddingBetweenPremiumBasic: Dp,
    feature: @Composable RowScope.(FeatureParams) -> Unit,
    premiumHeader: @Composable BoxScope.() -> Unit,
    basicHeader: @Composable BoxScope.() -> Unit,
    supportedIcon: @Composable BoxScope.() -> Unit,
    unSupportedIcon: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier
) {
    ConstraintLayout(modifier = modifier.fillMaxWidth()) {
        // Constraints run from the end: basic sits at the parent's top-end, the spacer ends where
        // basic starts, and premium ends where the spacer starts. The spacer's width is therefore
        // the gap between the two columns.
        val (premiumRef, basicRef, spacerRef) = createRefs()

        // Headers: premium, a spacer, then basic at the end
        Box(
            modifier = Modifier.constrainAs(premiumRef) {
                top.linkTo(basicRef.top)
                end.linkTo(spacerRef.start)
            }
        ) {
            premiumHeader()
        }

        Spacer(
            modifier = Modifier
                .width(paddingBetweenPremiumBasic)
                .constrainAs(spacerRef) {
                    top.linkTo(basicRef.top)
                    end.linkTo(basicRef.start)
                }
        )

        Box(
            modifier = Modifier.constrainAs(basicRef) {
                top.linkTo(parent.top)
                end.linkTo(parent.end)
            }
        ) {
            basicHeader()
        }

        // Features: each row hangs below the one before it, the first below the premium header
        val rowAnchors = MutableList(featureList.items.size) { createRef() }
        featureList.items.forEachIndexed { index, item ->
            val rowRef = createRef()
            if (index == 0) {
                rowAnchors[index] = premiumRef
            }
            if (index != featureList.items.lastIndex) {
                rowAnchors[index + 1] = rowRef
            }
            Row(
                modifier = Modifier.constrainAs(rowRef) {
                    // The first row is measured from the premium header's bottom with the header
                    // gap; later rows use the feature gap.
                    val margin = if (index == 0) paddingBetweenHeaderAndFeatures else paddingBetweenFeatures
                    top.linkTo(rowAnchors[index].bottom, margin)
                    start.linkTo(parent.start)
                    end.linkTo(premiumRef.start)
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // isPro travels as the text "true" or "false" because FeatureParams holds only
                // strings.
                val rowItem = featureList.items[index]
                feature(
                    FeatureParams(
                        mapOf(
                            "name" to rowItem.name,
                            "iconUrl" to rowItem.iconUrl,
                            "isPro" to rowItem.isPro.toString()
                        )
                    )
                )
            }

            // Icons: premium always supports the feature, basic only when it is not pro
            Box(
                modifier = Modifier.constrainAs(createRef()) {
                    centerHorizontallyTo(premiumRef)
                    centerVerticallyTo(rowRef)
                }
            ) {
                supportedIcon()
            }

            val basicIconRef = createRef()
            // Pro features get unSupportedIcon under basic; the premium column always gets
            // supportedIcon.
            val basicIcon = if (item.isPro) unSupportedIcon else supportedIcon
            Box(
                modifier = Modifier.constrainAs(basicIconRef) {
                    centerHorizontallyTo(basicRef)
                    centerVerticallyTo(rowRef)
                }
            ) {
                basicIcon()
            }
        }
    }
}

// Reads a property of a component map. A value written as "{name}" is taken from the map's
// "variables"; read errors are printed, and a missing key gives the default.
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Map<String, Any?>.readProperty(key: String, default: T?): Any? {
    // A failing lookup is printed and treated as null. A null then stays null if the key exists
    // and becomes the default if it is absent.
    val raw = runCatching { this[key] }
        .onFailure { println("Error: ${it.message} - $key") }
        .getOrNull()
        ?: if (containsKey(key)) null else default
    // "{title}" looks up "title" in the map's "variables" through MapLookup, or an empty map if
    // there are none. A name containing "#", such as "{a#b}", goes to
    // ValueResolver.resolveVariable instead.
    val value = if (raw is String && raw.startsWith("{") && raw.endsWith("}")) {
        val name = raw.substring(1, raw.lastIndex)
        val resolved = if (name.contains("#")) {
            ValueResolver.resolveVariable(this["variables"] as Map<String, Any?>, name)
        } else {
            MapLookup.findValue(this["variables"] as? Map<String, Any?> ?: emptyMap(), name)
        }
        resolved.convertTo<T>()
    } else {
        raw.convertTo<T>()
    }
    // A null from lookup or conversion falls back to the default. A non-null result goes through
    // ValueResolver.resolveValue with this map and whether the key starts with "gradient". A null
    // default returns null without that call.
    return (value ?: default)?.let { ValueResolver.resolveValue(it, this, key.startsWith("gradient")) }
}

// Numbers are converted when a number type is wanted; anything else is a plain safe cast
@Suppress("UNCHECKED_CAST")
private inline fun <reified T : Any> Any?.convertTo(): T? = when {
    // A Double 12.7 wanted as Int becomes 12 by truncation. A mismatch, such as a String wanted as
    // Int, yields null, which readProperty replaces with the default.
    T::class == Float::class && this is Number -> toFloat() as T
    T::class == Double::class && this is Number -> toDouble() as T
    T::class == Int::class && this is Number -> toInt() as T
    T::class == Long::class && this is Number -> toLong() as T
    else -> this as? T
}

data class FeatureItem(val name: String, val isPro: Boolean, val iconUrl: String)

/**
 * The list order is the top-to-bottom row order of the layout.
 */
data class FeatureList(val items: List<FeatureItem>)

/** One row's values (name, iconUrl, isPro) for the feature children. */
data class FeatureParams(val values: Map<String, String>)
