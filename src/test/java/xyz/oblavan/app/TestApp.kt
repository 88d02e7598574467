package xyz.oblavan.app

import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stub.StubServer

/** The server replacement (stubs/), started once per test JVM on a free loopback port. */
object TestServer {
    val server: StubServer by lazy { StubServer().also { it.start(0) } }
    val base: String get() = server.baseUrl
}

/**
 * Runs before MainActivity starts: points the app's base URL setting at the server replacement and,
 * when [user] is given, logs in through Api.login and picks the profile [profileId] as the login and
 * profile screens do.
 */
class ServerRule(private val user: String? = null, private val pass: String = "", private val profileId: Int = 0) : ExternalResource() {
    override fun before() {
        Svc.prefs.baseUrl = TestServer.base
        if (user == null) return
        runBlocking { Svc.api.login(user, pass) }
        Svc.prefs.loggedIn = true
        Svc.prefs.profileId = profileId
    }
}
