/*
 * Carries a response's status code, raw body bytes and multi-valued headers.
 */
package ca.galbetra.stuart

internal data class Resp(val code: Int, val data: ByteArray, val headers: Map<String, List<String>>)
