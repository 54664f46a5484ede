/*
 * Turns a loosely typed list of maps, as decoded from JSON, into ContentPart values chosen by each
 * entry's type field.
 */
package com.talratra.android.data.chat

fun parseContentParts(raw: Any?): List<ContentPart>? {
  // Anything other than a list yields null, while a list with no usable entries yields an empty
  // list.
  if (raw !is List<*>) return null
  val out = mutableListOf<ContentPart>()
  for (item in raw) {
    // Entries that are not maps, or that lack a String type, are dropped silently.
    val m = item as? Map<String, Any?> ?: continue
    val type = m["type"] as? String ?: continue
    // Except for text, known types read their payload from a nested object named after the type;
    // any other type is kept with only type set.
    when (type) {
      "text" -> out.add(ContentPart(type = type, text = m["text"] as? String))
      "image_url" -> {
        val url = (m["image_url"] as? Map<String, Any?>)?.get("url") as? String
        out.add(ContentPart(type = type, imageUrl = url))
      }
      "input_audio" -> {
        val audio = m["input_audio"] as? Map<String, Any?>
        out.add(ContentPart(
          type = type,
          inputAudioData = audio?.get("data") as? String,
          inputAudioFormat = audio?.get("format") as? String,
        ))
      }
      "file" -> {
        val file = m["file"] as? Map<String, Any?>
        out.add(ContentPart(
          type = type,
          fileUrl = file?.get("url") as? String,
          fileName = file?.get("filename") as? String,
          mimeType = file?.get("mime_type") as? String,
        ))
      }
      else -> out.add(ContentPart(type = type))
    }
  }
  return out
}
