package xyz.oblavan.app.ui

/** A label and an optional filled fraction. */
internal data class Hud(val label: String, val frac: Float?)
