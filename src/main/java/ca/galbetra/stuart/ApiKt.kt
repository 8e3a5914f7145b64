/*
 * Base address that Api puts in front of every request path. The system property stuart.base,
 * when set, points it at another server (such as the stand-in on this machine).
 */
package ca.galbetra.stuart

val BASE_URL: String get() = System.getProperty("stuart.base") ?: "https://stuart.example/api/"
