/*
 * Exception carrying a numeric status and an optional code, empty by default.
 */
package xyz.oblavan.app.data

class ApiException(val status: Int, message: String, val code: String = "") : Exception(message)
