/*
 * Serializable building blocks of SdkConfig and SdkSettings, plus the writer their write$Self
 * methods share. ItemList wraps a list so it can have its own serializer, which still reads and
 * writes a bare JSON array; the aliases reuse it for AdRequest lists and for SdkSettings' config.
 * Position is one waterfall line, and payloadValue turns its JSON payload into what an SSP load
 * takes. writeElements writes an element only when it is non-null and either differs from its
 * default or the encoder asks for defaults.
 */
package tech.jalvalor.core_sdk.core

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** A list inside the config, written as a plain array of its [items]. */
data class ItemList<T>(val items: List<T>)

/**
 * Delegates wholly to ListSerializer, so on the wire an ItemList is a plain array. For example,
 * ["a","b"] decodes to ItemList(listOf("a","b")), and [] decodes to ItemList(emptyList()).
 */
class ItemListSerializer<T>(el: KSerializer<T>) : KSerializer<ItemList<T>> {
    private val list = ListSerializer(el)
    /**
     * Reusing the list's descriptor makes the format see a list kind, not a class with an items
     * field.
     */
    override val descriptor: SerialDescriptor = list.descriptor
    override fun serialize(encoder: Encoder, value: ItemList<T>) = list.serialize(encoder, value.items)
    override fun deserialize(decoder: Decoder) = ItemList(list.deserialize(decoder))
}

/** AdRequest's and SdkSettings' lists have the same shape. */
typealias Container<T> = ItemList<T>
typealias ContainerSerializer<T> = ItemListSerializer<T>
typealias AdFormatConfig<T> = ItemList<T>
typealias AdFormatConfigSerializer<T> = ItemListSerializer<T>

/**
 * A waterfall line of an ad unit: the SSP's [ssp] name, its network ad [unit] id, the [kind] of
 * load ("I", "R", "RI", "AO", "FSN", "B", "U", "N"), the [floor] price, the load's [timeout] in ms,
 * the cached ad's [expiry] in seconds (0: the adapter's own) and the load's [payload] (a string, or
 * an array of strings that the SSP takes as a list). [fallback] is the rewarded loads' second unit
 * (a fallback unit; the reward type for "13"); [keyword] is the full-screen and unified loads'
 * extra unit or type ("" when the line has none).
 */
@Serializable
data class Position(
    val ssp: String,
    val unit: String = "",
    val kind: String = "",
    val floor: Double = 0.0,
    val timeout: Long = 5000,
    val expiry: Int = 0,
    val payload: JsonElement = JsonPrimitive(""),
    val fallback: String = "",
    val keyword: String = "",
) {
    /** The payload as the SSP's load takes it: a String, or a List of Strings. */
    fun payloadValue(): Any = (payload as? JsonArray)?.map { it.jsonPrimitive.content } ?: payload.jsonPrimitive.content
}

/**
 * Behaves exactly as the plugin-generated Position.serializer(). An absent key takes the property
 * default: a line without timeout loads with 5000 ms, and one without payload gets "".
 */
object PositionSerializer : KSerializer<Position> by Position.serializer()

/** The elements of these types are only stored and written back. */
@Serializable
data class ConfigItem(val key: String = "", val value: String = "")

object ConfigItemSerializer : KSerializer<ConfigItem> by ConfigItem.serializer()

/**
 * Every property here and in the classes below has a default, so an empty JSON object decodes to
 * AdUnitInfo("").
 */
@Serializable
data class AdUnitInfo(val id: String = "")

object AdUnitInfoSerializer : KSerializer<AdUnitInfo> by AdUnitInfo.serializer()

/**
 * {} decodes to a 0×0 size.
 */
@Serializable
data class AdSizeInfo(val width: Int = 0, val height: Int = 0)

object AdSizeInfoSerializer : KSerializer<AdSizeInfo> by AdSizeInfo.serializer()

@Serializable
data class Element(val name: String = "")

object ElementSerializer : KSerializer<Element> by Element.serializer()

/**
 * `write$Self` of the classes that the four serializers build: element i, [values] in descriptor
 * order, goes out through [serializers]`[i]` (the serializer's childSerializers()) when the format
 * asks for defaults or it differs from [defaults]`[i]`; null [defaults] (all elements required)
 * writes every one. A null value is left out, as no child serializer takes null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
internal fun writeElements(
    output: CompositeEncoder, desc: SerialDescriptor, serializers: Array<KSerializer<*>>, values: List<Any?>, defaults: List<Any?>?,
) = values.forEachIndexed { i, v ->
    if (v != null && (defaults == null || output.shouldEncodeElementDefault(desc, i) || v != defaults[i])) {
        // The cast is unchecked because serializers is star-typed, so the value must fit
        // serializer i, which holds only while values keeps descriptor order. Example: SdkSettings
        // with only adFreq 30 passes the test at index 5 alone and writes just adFreq. With a
        // format that encodes defaults, the null fields are still skipped but priority 0.0 is
        // written.
        output.encodeSerializableElement(desc, i, serializers[i] as KSerializer<Any?>, v)
    }
}
