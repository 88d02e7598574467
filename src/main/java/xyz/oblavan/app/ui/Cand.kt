package xyz.oblavan.app.ui

import xyz.oblavan.app.data.Title

// A named list of titles with a weight and a personal flag.
class Cand(val name: String, val items: List<Title>, val weight: Double = 1.0, val personal: Boolean = false)
