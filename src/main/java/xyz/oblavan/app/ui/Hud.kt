package xyz.oblavan.app.ui

/** A label and an optional filled fraction. */
private data class Hud(val label: String, val frac: Float?)
