package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Episode

/**
 * Bölüm listesinde kullanılan stabil key.
 */
val episodeKey = { e: Episode -> "ep${e.id}" }
