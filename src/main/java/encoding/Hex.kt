/*
 * Formats bytes as lowercase hex, two characters per byte; for example, bytes 10 and -1 give
 * "0aff".
 */
package encoding

fun ByteArray.to16HexString(): String = joinToString("") { "%02x".format(it) }
