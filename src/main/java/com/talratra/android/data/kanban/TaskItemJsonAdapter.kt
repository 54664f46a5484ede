/*
 * Converts TaskItem objects to and from JSON objects with snake_case keys using Moshi. fromJson
 * reads keys in any order through the options table and decodes each value with one of the
 * per-type delegate adapters built when the adapter is created. It records in a bitmask which of
 * the 31 properties it saw. When all were seen it calls the TaskItem constructor directly;
 * otherwise it looks up the Kotlin defaults constructor by reflection, caches it in
 * constructorRef, and passes the mask so that absent properties get their declared defaults.
 * toJson writes every property back in the same fixed key order.
 */
package com.talratra.android.data.kanban

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [TaskItem], mapping its properties to the snake_case JSON keys.
 */
class TaskItemJsonAdapter(moshi: Moshi) : JsonAdapter<TaskItem>() {

    /**
     * The index of each key in this table is the branch number in fromJson's when and the bit it
     * clears in mask0. Inserting or reordering a key shifts every later branch and bit, so the
     * table must stay in step with fromJson and with the order of the constructor's parameters.
     */
    private val options = JsonReader.Options.of(
        "chat_id",
        "title",
        "column_id",
        "board_id",
        "position",
        "pinned",
        "priority",
        "tags",
        "run_status",
        "progress",
        "current_step",
        "queue_priority",
        "queued_at",
        "duration",
        "started_at",
        "completed_at",
        "error_message",
        "run_count",
        "assistant_id",
        "assistant_name",
        "last_workspace",
        "workspace_name",
        "last_connector",
        "has_schedule",
        "computer_id",
        "computer_mode",
        "sandbox_type",
        "instruction",
        "summary",
        "created_at",
        "updated_at",
    )

    /**
     * This adapter reads strings that may not be null: a JSON null comes back as Kotlin null, and
     * fromJson turns that into an error for chat_id. The third argument only labels the property
     * in error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "chatId")
    /**
     * Every optional string property shares this one instance, and the name passed is just the
     * first property that uses it.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "title")
    /**
     * The primitive int and boolean adapters back position, pinned and has_schedule, the
     * properties that cannot be null.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "position")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(),
        "pinned",
    )
    /**
     * The element type is given as a parameterized List<String>, so Moshi picks a list adapter for
     * string elements; the list itself may be null.
     */
    private val nullableListOfStringAdapter = moshi.adapter<List<String>?>(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "tags",
    )
    /**
     * The boxed Integer type lets a JSON null decode to null for progress, queue_priority,
     * duration and run_count.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "progress")
    /**
     * This adapter is looked up with the FlexibleJson qualifier, so Moshi uses whatever String
     * adapter is registered for that annotation. Only instruction and summary use it, both when
     * reading and when writing.
     */
    private val nullableStringAtFlexibleJsonAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        setOf(FlexibleJson()),
        "instruction",
    )

    /**
     * Caches the reflective defaults constructor across calls, and the field is volatile so other
     * threads see a stored value. Two threads racing here may both look it up, and each stores an
     * equal constructor.
     */
    @Volatile
    private var constructorRef: Constructor<TaskItem>? = null

    /**
     * Reads one JSON object into a TaskItem. Example: {"chat_id":"a","title":null} clears bits 0
     * and 1, which leaves mask0 as 0xfffffffc. The defaults constructor then builds the item with
     * title null and every other property at its default.
     */
    override fun fromJson(reader: JsonReader): TaskItem? {
        var chatId: String? = null
        var title: String? = null
        var columnId: String? = null
        var boardId: String? = null
        // These are non-null placeholders because Constructor.newInstance cannot unbox null into a
        // primitive parameter. When the key is absent, its mask bit stays set and the defaults
        // constructor replaces this value, so 0 and false never reach TaskItem on their own.
        var position: Int? = 0
        var pinned: Boolean? = false
        var priority: String? = null
        var tags: List<String>? = null
        var runStatus: String? = null
        var progress: Int? = null
        var currentStep: String? = null
        var queuePriority: Int? = null
        var queuedAt: String? = null
        var duration: Int? = null
        var startedAt: String? = null
        var completedAt: String? = null
        var errorMessage: String? = null
        var runCount: Int? = null
        var assistantId: String? = null
        var assistantName: String? = null
        var lastWorkspace: String? = null
        var workspaceName: String? = null
        var lastConnector: String? = null
        var hasSchedule: Boolean? = false
        var computerId: String? = null
        var computerMode: String? = null
        var sandboxType: String? = null
        var instruction: String? = null
        var summary: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        // Each set bit marks a property missing from the JSON, which then takes its default value.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName matches the next key against options and returns its index, or -1 for a
            // key that is not in the table.
            when (reader.selectName(options)) {
                // Branch n ANDs the mask with a value whose only zero is bit n; for example,
                // branch 0 uses 0xfffffffe and branch 4 uses 0xffffffef. A repeated key overwrites
                // the earlier value, and its bit is already clear.
                0 -> {
                    // chat_id may not be JSON null; a null here raises a JsonDataException that
                    // names both the Kotlin property and the JSON key.
                    chatId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("chatId", "chat_id", reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    // An explicit null still clears the bit, so it replaces the property's default
                    // with null, while an absent key keeps the default.
                    title = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    columnId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    boardId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    // position, pinned and has_schedule reject JSON null in the same way chat_id
                    // does, instead of falling back to a default.
                    position = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("position", "position", reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    pinned = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("pinned", "pinned", reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    priority = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    tags = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    runStatus = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    progress = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    currentStep = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    queuePriority = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    queuedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                13 -> {
                    duration = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffdfff.toInt()
                }
                14 -> {
                    startedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffbfff.toInt()
                }
                15 -> {
                    completedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffff7fff.toInt()
                }
                16 -> {
                    errorMessage = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffeffff.toInt()
                }
                17 -> {
                    runCount = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffdffff.toInt()
                }
                18 -> {
                    assistantId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffbffff.toInt()
                }
                19 -> {
                    assistantName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfff7ffff.toInt()
                }
                20 -> {
                    lastWorkspace = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffefffff.toInt()
                }
                21 -> {
                    workspaceName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffdfffff.toInt()
                }
                22 -> {
                    lastConnector = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffbfffff.toInt()
                }
                23 -> {
                    hasSchedule = booleanAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("hasSchedule", "has_schedule", reader)
                    mask0 = mask0 and 0xff7fffff.toInt()
                }
                24 -> {
                    computerId = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfeffffff.toInt()
                }
                25 -> {
                    computerMode = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfdffffff.toInt()
                }
                26 -> {
                    sandboxType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfbffffff.toInt()
                }
                27 -> {
                    // instruction and summary decode through the qualified adapter rather than the
                    // plain string one.
                    instruction = nullableStringAtFlexibleJsonAdapter.fromJson(reader)
                    mask0 = mask0 and 0xf7ffffff.toInt()
                }
                28 -> {
                    summary = nullableStringAtFlexibleJsonAdapter.fromJson(reader)
                    mask0 = mask0 and 0xefffffff.toInt()
                }
                29 -> {
                    createdAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xdfffffff.toInt()
                }
                30 -> {
                    updatedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xbfffffff.toInt()
                }
                -1 -> {
                    // An unknown key is dropped together with its whole value, nested or not, so
                    // extra fields do not make parsing fail.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // This is reached only after every name and value pair has been consumed, so the reader is
        // at the object's closing brace.
        reader.endObject()

        // All properties present: call the primary constructor directly.
        if (mask0 == 0x80000000.toInt()) {
            // Bit 31 is never cleared, so 0x80000000 means bits 0 to 30 were all cleared and all
            // 31 keys appeared. The cast and the !! operators only restate that each non-null
            // property was assigned a value.
            return TaskItem(
                chatId = chatId as String,
                title = title,
                columnId = columnId,
                boardId = boardId,
                position = position!!,
                pinned = pinned!!,
                priority = priority,
                tags = tags,
                runStatus = runStatus,
                progress = progress,
                currentStep = currentStep,
                queuePriority = queuePriority,
                queuedAt = queuedAt,
                duration = duration,
                startedAt = startedAt,
                completedAt = completedAt,
                errorMessage = errorMessage,
                runCount = runCount,
                assistantId = assistantId,
                assistantName = assistantName,
                lastWorkspace = lastWorkspace,
                workspaceName = workspaceName,
                lastConnector = lastConnector,
                hasSchedule = hasSchedule!!,
                computerId = computerId,
                computerMode = computerMode,
                sandboxType = sandboxType,
                instruction = instruction,
                summary = summary,
                createdAt = createdAt,
                updatedAt = updatedAt
            )
        }

        // Some properties missing: use the synthetic defaults constructor with the mask.
        val localConstructor: Constructor<TaskItem> = constructorRef
            ?: TaskItem::class.java.getDeclaredConstructor(
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java,
                List::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
                Int::class.javaObjectType, String::class.java, Int::class.javaObjectType, String::class.java,
                String::class.java, String::class.java, Int::class.javaObjectType, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Boolean::class.javaPrimitiveType, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        // The 31 property values come first, in constructor order, followed by mask0 and then null
        // for the DefaultConstructorMarker slot. The parameter types in the lookup must match
        // TaskItem's constructor exactly, or getDeclaredConstructor throws NoSuchMethodException.
        // An exception thrown inside TaskItem's constructor reaches the caller wrapped in
        // InvocationTargetException.
        return localConstructor.newInstance(
            chatId,
            title,
            columnId,
            boardId,
            position,
            pinned,
            priority,
            tags,
            runStatus,
            progress,
            currentStep,
            queuePriority,
            queuedAt,
            duration,
            startedAt,
            completedAt,
            errorMessage,
            runCount,
            assistantId,
            assistantName,
            lastWorkspace,
            workspaceName,
            lastConnector,
            hasSchedule,
            computerId,
            computerMode,
            sandboxType,
            instruction,
            summary,
            createdAt,
            updatedAt,
            mask0,
            null,
        )
    }

    /**
     * Writes every property under its fixed key, in the same order as options. Null properties go
     * through the nullable adapters, which write a JSON null; Moshi's writer drops such pairs
     * unless serializeNulls is enabled.
     */
    override fun toJson(writer: JsonWriter, value_: TaskItem?) {
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("chat_id")
        // chat_id, position, pinned and has_schedule are written with the adapters for non-null
        // values, matching the properties that fromJson requires to be non-null when present.
        stringAdapter.toJson(writer, value_.chatId)
        writer.name("title")
        nullableStringAdapter.toJson(writer, value_.title)
        writer.name("column_id")
        nullableStringAdapter.toJson(writer, value_.columnId)
        writer.name("board_id")
        nullableStringAdapter.toJson(writer, value_.boardId)
        writer.name("position")
        intAdapter.toJson(writer, value_.position)
        writer.name("pinned")
        booleanAdapter.toJson(writer, value_.pinned)
        writer.name("priority")
        nullableStringAdapter.toJson(writer, value_.priority)
        writer.name("tags")
        nullableListOfStringAdapter.toJson(writer, value_.tags)
        writer.name("run_status")
        nullableStringAdapter.toJson(writer, value_.runStatus)
        writer.name("progress")
        nullableIntAdapter.toJson(writer, value_.progress)
        writer.name("current_step")
        nullableStringAdapter.toJson(writer, value_.currentStep)
        writer.name("queue_priority")
        nullableIntAdapter.toJson(writer, value_.queuePriority)
        writer.name("queued_at")
        nullableStringAdapter.toJson(writer, value_.queuedAt)
        writer.name("duration")
        nullableIntAdapter.toJson(writer, value_.duration)
        writer.name("started_at")
        nullableStringAdapter.toJson(writer, value_.startedAt)
        writer.name("completed_at")
        nullableStringAdapter.toJson(writer, value_.completedAt)
        writer.name("error_message")
        nullableStringAdapter.toJson(writer, value_.errorMessage)
        writer.name("run_count")
        nullableIntAdapter.toJson(writer, value_.runCount)
        writer.name("assistant_id")
        nullableStringAdapter.toJson(writer, value_.assistantId)
        writer.name("assistant_name")
        nullableStringAdapter.toJson(writer, value_.assistantName)
        writer.name("last_workspace")
        nullableStringAdapter.toJson(writer, value_.lastWorkspace)
        writer.name("workspace_name")
        nullableStringAdapter.toJson(writer, value_.workspaceName)
        writer.name("last_connector")
        nullableStringAdapter.toJson(writer, value_.lastConnector)
        writer.name("has_schedule")
        booleanAdapter.toJson(writer, value_.hasSchedule)
        writer.name("computer_id")
        nullableStringAdapter.toJson(writer, value_.computerId)
        writer.name("computer_mode")
        nullableStringAdapter.toJson(writer, value_.computerMode)
        writer.name("sandbox_type")
        nullableStringAdapter.toJson(writer, value_.sandboxType)
        writer.name("instruction")
        // The same qualified adapter is used as in fromJson, so both directions go through the
        // FlexibleJson adapter.
        nullableStringAtFlexibleJsonAdapter.toJson(writer, value_.instruction)
        writer.name("summary")
        nullableStringAtFlexibleJsonAdapter.toJson(writer, value_.summary)
        writer.name("created_at")
        nullableStringAdapter.toJson(writer, value_.createdAt)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }

    /**
     * Returns the label shown when the adapter is printed.
     */
    override fun toString(): String = "GeneratedJsonAdapter(TaskItem)"
}
