/*
 * Derives a lazy-grid item key by putting "p" before each Title's id.
 */
package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

private val ResultKey: (Title) -> Any = { "p" + it.id }
