package xyz.oblavan.app.data

// Series
data class Seri(val id: Int, val name: String, val slug: String, val desc: String, val poster: String, val banner: String, val items: List<Int>)
