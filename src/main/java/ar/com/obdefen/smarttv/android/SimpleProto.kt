package ar.com.obdefen.smarttv.android

import java.io.ByteArrayOutputStream

/**
 * Serializador simple de Protobuf sin dependencias externas
 */
object SimpleProto {

    /**
     * Codifica un varint en bytes
     */
    fun encodeVarint(value: Int): ByteArray {
        // The output is little-endian in 7-bit groups, with the high bit marking that more bytes
        // follow. For example, 300 encodes as 0xAC 0x02 and 1 encodes as 0x01.
        val out = ByteArrayOutputStream()
        var v = value.toLong()
        while (v >= 0x80) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v shr 7
        }
        out.write(v.toInt())
        return out.toByteArray()
    }

    /**
     * Codifica un tag de campo (field number + wire type)
     */
    fun encodeTag(fieldNumber: Int, wireType: Int): ByteArray {
        // The tag is the field number shifted left 3, OR'd with the wire type. Field 1 with wire
        // type 2 gives 0x0A.
        return encodeVarint((fieldNumber shl 3) or wireType)
    }

    /**
     * Codifica un campo string
     */
    fun encodeString(fieldNumber: Int, value: String): ByteArray {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val out = ByteArrayOutputStream()
        out.write(encodeTag(fieldNumber, 2)) // wire type 2 = length-delimited
        // The length is the UTF-8 byte count, not the character count. Field 2 with "hi" gives
        // 0x12 0x02 'h' 'i'.
        out.write(encodeVarint(bytes.size))
        out.write(bytes)
        return out.toByteArray()
    }

    /**
     * Codifica un campo bytes
     */
    fun encodeBytes(fieldNumber: Int, value: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(encodeTag(fieldNumber, 2))
        out.write(encodeVarint(value.size))
        out.write(value)
        return out.toByteArray()
    }

    /**
     * Codifica un campo varint (integer)
     */
    fun encodeVarintField(fieldNumber: Int, value: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(encodeTag(fieldNumber, 0)) // wire type 0 = varint
        out.write(encodeVarint(value))
        return out.toByteArray()
    }
}
