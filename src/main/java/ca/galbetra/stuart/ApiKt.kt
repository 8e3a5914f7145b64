/*
 * Base address that Api puts in front of every request path.
 */
package ca.galbetra.stuart

const val BASE_URL = "https://stuart.example/api/"
