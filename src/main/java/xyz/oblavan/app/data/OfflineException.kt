package xyz.oblavan.app.data

import java.io.IOException

/** İnternet bağlantısı olmadığında fırlatılır. */
class OfflineException : IOException("İnternet bağlantısı yok")
