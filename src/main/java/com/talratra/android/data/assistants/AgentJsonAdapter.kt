/*
 * Converts Agent objects to and from JSON objects with Moshi, mapping snake_case keys such as
 * assistant_id onto the matching Agent properties. One delegate adapter per value type is resolved
 * once, when the adapter is built, and then shared by every field of that type. fromJson reads
 * keys in any order into locals and records which of the 35 keys appeared in two bitmasks. It then
 * calls Agent's constructor directly when every key was present, or calls a cached reflective
 * constructor so Agent can fill in defaults for the rest. toJson writes all 35 keys back in one
 * fixed order.
 */
package com.talratra.android.data.assistants

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AgentJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Agent>() {
  /**
   * The position of each name is the index selectName returns, which picks both the when branch in
   * fromJson and the mask bit that branch clears: indices 0 to 31 map to bits of mask0, and 32 to
   * 34 to bits 0 to 2 of mask1. Reordering or inserting a name shifts all of these together, and
   * they must also follow the constructor parameter order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("assistant_id", "type", "name",
      "avatar", "connector", "connector_options", "path", "built_in", "sort", "description",
      "capabilities", "sandbox", "tags", "modes", "default_mode", "readonly", "public", "share",
      "mentionable", "automated", "options", "prompts", "prompt_presets",
      "disable_global_prompts", "kb", "db", "mcp", "tools", "workflow", "placeholder", "source",
      "locales", "uses", "created_at", "updated_at")

  /**
   * Non-null adapter used only for assistant_id; the trailing name argument only labels error
   * messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "assistantId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "type")

  /**
   * Any-typed fields take whatever the JSON holds, in Moshi's standard shapes: maps, lists,
   * strings, doubles, booleans or null.
   */
  private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
      "connectorOptions")

  /**
   * Boxed classes are requested so that a JSON null comes back as null instead of failing on a
   * primitive.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "builtIn")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "sort")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "tags")

  /**
   * Each prompts entry is read with the Any adapter, so it may be a map, a list or a scalar,
   * unlike tags and modes, which are lists of strings.
   */
  private val nullableListOfNullableAnyAdapter: JsonAdapter<List<Any?>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Any::class.java), emptySet(),
      "prompts")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "createdAt")

  /**
   * Looked up on the first read that is missing any key and reused afterwards. Volatile makes a
   * stored value visible to other threads; concurrent first calls may each look the constructor up
   * and each store the same one.
   */
  @Volatile
  private var constructorRef: Constructor<Agent>? = null

  /**
   * A capacity of 27 is exactly the length of the resulting string: 21 + 5 + 1 characters.
   */
  override fun toString(): String = buildString(27) {
      append("GeneratedJsonAdapter(").append("Agent").append(')') }

  /**
   * Every local starts null, so an absent key and a key given as JSON null hold the same value
   * here. Only the mask bit tells them apart, and only an absent key is handed to Agent's default.
   */
  override fun fromJson(reader: JsonReader): Agent {
    var assistantId: String? = null
    var type: String? = null
    var name: String? = null
    var avatar: String? = null
    var connector: String? = null
    var connectorOptions: Any? = null
    var path: String? = null
    var builtIn: Boolean? = null
    var sort: Int? = null
    var description: String? = null
    var capabilities: String? = null
    var sandbox: Boolean? = null
    var tags: List<String>? = null
    var modes: List<String>? = null
    var defaultMode: String? = null
    var readonly: Boolean? = null
    var public_: Boolean? = null
    var share: String? = null
    var mentionable: Boolean? = null
    var automated: Boolean? = null
    var options_: Any? = null
    var prompts: List<Any?>? = null
    var promptPresets: Any? = null
    var disableGlobalPrompts: Boolean? = null
    var kb: Any? = null
    var db: Any? = null
    var mcp: Any? = null
    var tools: Any? = null
    var workflow: Any? = null
    var placeholder: Any? = null
    var source: String? = null
    var locales: Any? = null
    var uses: Any? = null
    var createdAt: Long? = null
    var updatedAt: Long? = null
    // A bit still set means the field was absent and takes its default value.
    var mask0 = -1
    // mask1 has only three meaningful bits, 0 to 2, for uses, created_at and updated_at; its other
    // 29 bits stay set throughout.
    var mask1 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName matches the next key against options and consumes it on a match. A repeated key
      // runs its branch again, so the last value wins and the bit stays cleared.
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null here throws through Util.unexpectedNull, with a message naming both the
          // property and the JSON key.
          assistantId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("assistantId",
              "assistant_id", reader)
          // Each branch ANDs with a constant whose only zero bit is its index; for example,
          // clearing bit 0 takes mask0 from -1 (0xffffffff) to 0xfffffffe.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // Nullable fields accept JSON null and still clear their bit, so an explicit null is
          // passed on as null rather than replaced by a default.
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          name = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          avatar = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          connector = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          connectorOptions = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          path = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          builtIn = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          sort = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          description = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          capabilities = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          sandbox = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          tags = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          modes = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          defaultMode = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          readonly = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          public_ = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          share = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          mentionable = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          automated = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        20 -> {
          options_ = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffefffff.toInt()
        }
        21 -> {
          prompts = nullableListOfNullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffdfffff.toInt()
        }
        22 -> {
          promptPresets = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xffbfffff.toInt()
        }
        23 -> {
          disableGlobalPrompts = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xff7fffff.toInt()
        }
        24 -> {
          kb = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfeffffff.toInt()
        }
        25 -> {
          db = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfdffffff.toInt()
        }
        26 -> {
          mcp = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfbffffff.toInt()
        }
        27 -> {
          tools = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xf7ffffff.toInt()
        }
        28 -> {
          workflow = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xefffffff.toInt()
        }
        29 -> {
          placeholder = nullableAnyAdapter.fromJson(reader)
          mask0 = mask0 and 0xdfffffff.toInt()
        }
        30 -> {
          source = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xbfffffff.toInt()
        }
        31 -> {
          locales = nullableAnyAdapter.fromJson(reader)
          // Bit 31 is the sign bit, so this mask is written as the plain Int literal 0x7fffffff
          // and needs no toInt conversion.
          mask0 = mask0 and 0x7fffffff
        }
        32 -> {
          uses = nullableAnyAdapter.fromJson(reader)
          // Index 32 goes past mask0's 32 bits, so the last three keys use mask1, starting again
          // at bit 0.
          mask1 = mask1 and 0xfffffffe.toInt()
        }
        33 -> {
          createdAt = nullableLongAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffffd.toInt()
        }
        34 -> {
          updatedAt = nullableLongAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffffb.toInt()
        }
        -1 -> {
          // For an unknown key selectName returns -1. skipName drops the unmatched name and
          // skipValue skips its whole value, nested objects or arrays included, so extra keys are
          // ignored.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All 35 keys were seen exactly when mask0 is 0 and mask1 has only its low three bits cleared,
    // which is 0xfffffff8. Example: a body with every key except updated_at leaves mask1 at
    // 0xfffffffc, so it falls through to the reflective path.
    if (mask0 == 0 && mask1 == 0xfffffff8.toInt()) {
      // The cast cannot fail here, because bit 0 is cleared only after assistant_id has been read
      // as a non-null string.
      return Agent(
        assistantId = assistantId as String,
        type = type,
        name = name,
        avatar = avatar,
        connector = connector,
        connectorOptions = connectorOptions,
        path = path,
        builtIn = builtIn,
        sort = sort,
        description = description,
        capabilities = capabilities,
        sandbox = sandbox,
        tags = tags,
        modes = modes,
        defaultMode = defaultMode,
        readonly = readonly,
        public = public_,
        share = share,
        mentionable = mentionable,
        automated = automated,
        options = options_,
        prompts = prompts,
        promptPresets = promptPresets,
        disableGlobalPrompts = disableGlobalPrompts,
        kb = kb,
        db = db,
        mcp = mcp,
        tools = tools,
        workflow = workflow,
        placeholder = placeholder,
        source = source,
        locales = locales,
        uses = uses,
        createdAt = createdAt,
        updatedAt = updatedAt
      )
    }
    // The types must list Agent's 35 properties in declaration order, followed by two Int masks
    // and the marker class. This matches the extra constructor Kotlin provides for default
    // arguments, which substitutes a default for each parameter whose bit is set. A mismatch makes
    // getDeclaredConstructor throw NoSuchMethodException.
    val constructor = constructorRef ?:
        Agent::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, Any::class.java,
        String::class.java, Boolean::class.javaObjectType, Int::class.javaObjectType,
        String::class.java, String::class.java, Boolean::class.javaObjectType, List::class.java,
        List::class.java, String::class.java, Boolean::class.javaObjectType,
        Boolean::class.javaObjectType, String::class.java, Boolean::class.javaObjectType,
        Boolean::class.javaObjectType, Any::class.java, List::class.java, Any::class.java,
        Boolean::class.javaObjectType, Any::class.java, Any::class.java, Any::class.java,
        Any::class.java, Any::class.java, Any::class.java, String::class.java, Any::class.java,
        Any::class.java, Long::class.javaObjectType, Long::class.javaObjectType, Int::class.java,
        Int::class.java, Util.DEFAULT_CONSTRUCTOR_MARKER).also { constructorRef = it }
    // The final null fills the marker parameter, which carries no value. Example: with only
    // assistant_id present, mask0 is 0xfffffffe and mask1 is -1, so every parameter after the
    // first that has a default takes it.
    return constructor.newInstance(assistantId, type, name, avatar, connector, connectorOptions,
        path, builtIn, sort, description, capabilities, sandbox, tags, modes, defaultMode,
        readonly, public_, share, mentionable, automated, options_, prompts, promptPresets,
        disableGlobalPrompts, kb, db, mcp, tools, workflow, placeholder, source, locales, uses,
        createdAt, updatedAt, mask0, mask1, null)
  }

  /**
   * Writes each property under its snake_case key, in the same order as options. Nulls are handed
   * to the delegate adapters, and whether a null-valued key appears in the output depends on the
   * writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: Agent?) {
    // A null Agent is rejected rather than written as JSON null; wrapping this adapter with
    // nullSafe() handles that case before this method runs.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("assistant_id")
    stringAdapter.toJson(writer, value_.assistantId)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("avatar")
    nullableStringAdapter.toJson(writer, value_.avatar)
    writer.name("connector")
    nullableStringAdapter.toJson(writer, value_.connector)
    writer.name("connector_options")
    nullableAnyAdapter.toJson(writer, value_.connectorOptions)
    writer.name("path")
    nullableStringAdapter.toJson(writer, value_.path)
    writer.name("built_in")
    nullableBooleanAdapter.toJson(writer, value_.builtIn)
    writer.name("sort")
    nullableIntAdapter.toJson(writer, value_.sort)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("capabilities")
    nullableStringAdapter.toJson(writer, value_.capabilities)
    writer.name("sandbox")
    nullableBooleanAdapter.toJson(writer, value_.sandbox)
    writer.name("tags")
    nullableListOfStringAdapter.toJson(writer, value_.tags)
    writer.name("modes")
    nullableListOfStringAdapter.toJson(writer, value_.modes)
    writer.name("default_mode")
    nullableStringAdapter.toJson(writer, value_.defaultMode)
    writer.name("readonly")
    nullableBooleanAdapter.toJson(writer, value_.readonly)
    writer.name("public")
    nullableBooleanAdapter.toJson(writer, value_.public)
    writer.name("share")
    nullableStringAdapter.toJson(writer, value_.share)
    writer.name("mentionable")
    nullableBooleanAdapter.toJson(writer, value_.mentionable)
    writer.name("automated")
    nullableBooleanAdapter.toJson(writer, value_.automated)
    writer.name("options")
    nullableAnyAdapter.toJson(writer, value_.options)
    writer.name("prompts")
    nullableListOfNullableAnyAdapter.toJson(writer, value_.prompts)
    writer.name("prompt_presets")
    nullableAnyAdapter.toJson(writer, value_.promptPresets)
    writer.name("disable_global_prompts")
    nullableBooleanAdapter.toJson(writer, value_.disableGlobalPrompts)
    writer.name("kb")
    nullableAnyAdapter.toJson(writer, value_.kb)
    writer.name("db")
    nullableAnyAdapter.toJson(writer, value_.db)
    writer.name("mcp")
    nullableAnyAdapter.toJson(writer, value_.mcp)
    writer.name("tools")
    nullableAnyAdapter.toJson(writer, value_.tools)
    writer.name("workflow")
    nullableAnyAdapter.toJson(writer, value_.workflow)
    writer.name("placeholder")
    nullableAnyAdapter.toJson(writer, value_.placeholder)
    writer.name("source")
    nullableStringAdapter.toJson(writer, value_.source)
    writer.name("locales")
    nullableAnyAdapter.toJson(writer, value_.locales)
    writer.name("uses")
    nullableAnyAdapter.toJson(writer, value_.uses)
    writer.name("created_at")
    nullableLongAdapter.toJson(writer, value_.createdAt)
    writer.name("updated_at")
    nullableLongAdapter.toJson(writer, value_.updatedAt)
    // Each name call above is followed by exactly one value, which every delegate adapter writes
    // even for null, so the object closes cleanly.
    writer.endObject()
  }
}
