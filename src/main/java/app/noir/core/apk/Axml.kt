/*
 * Decodes Android's binary XML into a flat list of start elements. parse skips the 8-byte file
 * header and steps through the chunks by each one's declared size. Along the way it remembers the
 * latest string pool and counts start and end chunks to track depth. Names are string-pool
 * indices, so an element seen before any pool gets empty names. The little-endian u16 and u32
 * readers yield 0 out of bounds, so truncated input gives empty strings or nulls instead of
 * exceptions.
 */
package app.noir.core.apk

/**
 * Reads the binary AndroidManifest.xml into plain elements so detection never
 * sees a binary blob: each [Node] is an element with its nesting depth and
 * flattened, name -> string attributes, such as "android.permission.CAMERA"
 * or "com.evil.payload.RenderService".
 *
 * Resource ids and references are not resolved - callers read attribute
 * strings.
 */
internal object Axml {

    private const val CHUNK_STRING_POOL = 0x0001
    private const val CHUNK_START_ELEMENT = 0x0102
    private const val CHUNK_END_ELEMENT = 0x0103
    private const val TYPE_STRING = 0x03
    private const val TYPE_INT_DEC = 0x10
    private const val TYPE_INT_HEX = 0x11
    private const val TYPE_INT_BOOLEAN = 0x12

    data class Node(val name: String, val attrs: Map<String, String?>, val depth: Int)

    /** Walks the chunk stream once, pulling out the string pool and every start element. */
    fun parse(bytes: ByteArray): List<Node> {
        if (bytes.size < 8) return emptyList()
        var strings: List<String> = emptyList()
        var off = 8
        var depth = 0
        val out = ArrayList<Node>()
        while (off + 8 <= bytes.size) {
            val type = u16(bytes, off)
            val headerSize = u16(bytes, off + 2)
            val chunkSize = u32(bytes, off + 4)
            // chunkSize is read as a signed Int, so a size with the top bit set is negative and
            // stops the walk.
            if (chunkSize <= 0 || off + chunkSize > bytes.size) break
            when (type) {
                CHUNK_STRING_POOL -> strings = stringPool(bytes, off)
                CHUNK_START_ELEMENT -> {
                    // Depth is taken before the increment, so the root element is 0 and its
                    // children are 1.
                    element(bytes, off, headerSize, strings, depth)?.let { out += it }
                    depth++
                }
                CHUNK_END_ELEMENT -> if (depth > 0) depth--
            }
            // A size under the 8-byte chunk header would land mid-chunk, so the walk ends.
            if (chunkSize < 8) break
            off += chunkSize
        }
        return out
    }

    private fun element(bytes: ByteArray, off: Int, headerSize: Int, strings: List<String>, depth: Int): Node? {
        // ResXMLTree_node(16) followed by ResXMLTree_attrExt(20).
        if (off + 16 + 20 > bytes.size) return null
        // Past the 8-byte chunk header come line number and comment, then the attrExt: namespace
        // at +16, name at +20, and attribute start, size and count at +24, +26 and +28.
        val nameIdx = u32(bytes, off + 20)
        val attrStart = u16(bytes, off + 24)
        val attrSize = u16(bytes, off + 26)
        val attrCount = u16(bytes, off + 28)
        if (attrSize < 20) return null
        // Values that cannot be resolved are kept as null entries under their key.
        val attrs = LinkedHashMap<String, String?>()
        // attributeStart counts from the end of the header; for example, headerSize 16 and
        // attrStart 20 put the first attribute at off + 36.
        var a = off + headerSize + attrStart
        repeat(attrCount) {
            if (a + 20 <= bytes.size) {
                val attrName = u32(bytes, a + 4)
                val rawValue = u32(bytes, a + 8)
                // Each attribute is namespace, name and raw string, then a Res_value whose type
                // byte sits at +15 and data at +16.
                val dataType = bytes[a + 15].toInt() and 0xFF
                val data = u32(bytes, a + 16)
                val key = strings.getOrElse(attrName) { "" }
                if (key.isNotEmpty()) {
                    val value = when (dataType) {
                        TYPE_STRING -> strings.getOrNull(data)
                        // Data is printed as signed decimal even for the hex type, so 0x10 gives
                        // "16".
                        TYPE_INT_DEC, TYPE_INT_HEX -> data.toString()
                        TYPE_INT_BOOLEAN -> if (data != 0) "true" else "false"
                        else -> if (rawValue in strings.indices) strings[rawValue] else null
                    }
                    attrs[key] = value
                }
            }
            // The stride is attrSize, which may exceed 20, and it advances even past an entry too
            // short to read.
            a += attrSize
        }
        return Node(strings.getOrElse(nameIdx) { "" }, attrs, depth)
    }

    private fun stringPool(bytes: ByteArray, off: Int): List<String> {
        if (off < 0 || off + 28 > bytes.size) return emptyList()
        val stringCount = u32(bytes, off + 8)
        val flags = u32(bytes, off + 16)
        val stringsStart = off.toLong() + u32(bytes, off + 20)
        val utf8 = (flags and 0x100) != 0
        if (stringCount <= 0 || stringCount > 1_000_000) return emptyList()
        val idxBase = off + 28
        if (stringsStart < off || stringsStart > bytes.size) return emptyList()
        if (idxBase + stringCount * 4L > bytes.size) return emptyList()
        val out = ArrayList<String>(stringCount)
        for (i in 0 until stringCount) {
            val sOff = stringsStart + u32(bytes, idxBase + i * 4)
            out += if (sOff < 0L || sOff > bytes.size) {
                ""
            } else if (utf8) {
                readUtf8(bytes, sOff.toInt())
            } else {
                readUtf16(bytes, sOff.toInt())
            }
        }
        return out
    }

    private fun readUtf8(bytes: ByteArray, start: Int): String {
        var o = start
        if (o + 2 > bytes.size) return ""
        // Skip utf16 length, then the utf8 length (high bit = 2-byte length).
        o += if (bytes[o].toInt() and 0x80 != 0) 2 else 1
        if (o >= bytes.size) return ""
        var len = bytes[o].toInt() and 0xFF
        o += 1
        if (len and 0x80 != 0) {
            if (o >= bytes.size) return ""
            // A set high bit means a two-byte length; for example, 0x81 0x20 gives (0x01 shl 8) or
            // 0x20 = 288 bytes.
            len = ((len and 0x7F) shl 8) or (bytes[o].toInt() and 0xFF)
            o += 1
        }
        if (o + len > bytes.size || len < 0) return ""
        return String(bytes, o, len, Charsets.UTF_8)
    }

    private fun readUtf16(bytes: ByteArray, start: Int): String {
        var o = start
        if (o + 2 > bytes.size) return ""
        var len = u16(bytes, o)
        o += 2
        if (len and 0x8000 != 0) {
            if (o + 2 > bytes.size) return ""
            len = ((len and 0x7FFF) shl 16) or u16(bytes, o)
            o += 2
        }
        // The length counts 16-bit code units, so the byte count is twice that, and the terminator
        // is not read.
        val byteLen = len * 2
        if (byteLen < 0 || o + byteLen > bytes.size) return ""
        return String(bytes, o, byteLen, Charsets.UTF_16LE)
    }

    private fun u16(b: ByteArray, o: Int): Int =
        if (o < 0 || o + 2 > b.size) 0
        else (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, o: Int): Int =
        if (o < 0 || o + 4 > b.size) 0
        else (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)
}
