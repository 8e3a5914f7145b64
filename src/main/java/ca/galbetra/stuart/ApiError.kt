/*
 * Exception for backend replies with an error status, keeping the HTTP code.
 */
package ca.galbetra.stuart

import java.io.IOException

class ApiError(val status: Int, message: String) : IOException(message)
