package dev.koj.monitor

import dev.koj.monitor.http.HttpReply
import dev.koj.monitor.http.HttpTransport
import dev.koj.monitor.http.KojApi
import dev.koj.monitor.http.TransportFailure
import java.io.File

/** A KojApi whose server answers are scripted by the test, one per call; what was sent is kept. */
class ScriptedApi {
    val sent = mutableListOf<Pair<String, String?>>()
    private val answers = ArrayDeque<() -> HttpReply>()
    val api = KojApi(
        "https://koj.example",
        object : HttpTransport {
            override fun json(method: String, url: String, headers: Map<String, String>, body: String?) = next(url, body)
            override fun putFile(url: String, headers: Map<String, String>, file: File, offset: Long, length: Long) = next(url, null)
        },
    )

    private fun next(url: String, body: String?): HttpReply {
        sent += url to body
        return answers.removeFirst()()
    }

    fun reply(status: Int, body: String) = apply { answers += { HttpReply(status, body, null, null) } }

    fun error(status: Int, code: String, retryable: Boolean = false) = reply(
        status,
        """{"error":{"code":"$code","message":"m","retryable":$retryable,"recovery":"none","requestId":"$UUID"}}""",
    )

    fun offline() = apply { answers += { throw TransportFailure("offline") } }

    companion object {
        const val UUID = "11111111-2222-4333-8444-555555555555"
        val SHA = "ab".repeat(32)

        fun credentials(deviceId: String = UUID, access: String = "access") =
            """{"deviceId":"$deviceId","accessToken":"$access","accessExpiresAt":"2030-01-01T00:00:00Z","refreshToken":"refresh","refreshExpiresAt":"2030-01-01T00:00:00Z","scopes":["uploads:create"]}"""
    }
}
