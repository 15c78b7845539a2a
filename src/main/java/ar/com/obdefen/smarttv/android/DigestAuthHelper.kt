/*
 * Answers HTTP Digest authentication challenges for OkHttp requests. The interceptor first sends
 * each request without credentials. On a 401 that carries a WWW-Authenticate header,
 * parseChallenge turns that header into a DigestChallenge. generateAuthorizationHeader then hashes
 * the credentials, method and uri with MD5 into an Authorization value, and the request is sent
 * once more. Each interceptor keeps one atomic nonce counter, which is shared by every call
 * through its client.
 */
package ar.com.obdefen.smarttv.android

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object DigestAuthHelper {
    private const val TAG = "DigestAuthHelper"

    /**
     * Parsea el header WWW-Authenticate para extraer los parámetros Digest
     */
    fun parseChallenge(header: String): DigestChallenge? {
        // The scheme check ignores case, and substring(7) drops the seven characters of "digest ".
        if (!header.lowercase().startsWith("digest ")) return null

        val params = mutableMapOf<String, String>()
        val pairs = header.substring(7).split(",").map { it.trim() }

        pairs.forEach { pair ->
            val parts = pair.split("=", limit = 2)
            // Pieces without "=" are skipped, and limit = 2 keeps any later "=" inside the value.
            if (parts.size == 2) {
                val key = parts[0].trim()
                var value = parts[1].trim()
                // Quotes are removed only when both ends have one, so "\"abc\"" becomes abc.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length - 1)
                }
                // A repeated key overwrites the earlier value.
                params[key] = value
            }
        }

        // A missing realm or nonce makes the whole parse return null, and a missing algorithm
        // defaults to MD5.
        return DigestChallenge(
            realm = params["realm"] ?: return null,
            nonce = params["nonce"] ?: return null,
            qop = params["qop"],
            opaque = params["opaque"],
            algorithm = params["algorithm"] ?: "MD5"
        )
    }

    /**
     * Genera el header Authorization para Digest Auth
     */
    fun generateAuthorizationHeader(
        challenge: DigestChallenge,
        username: String,
        password: String,
        method: String,
        uri: String,
        nc: Int = 1,
        cnonce: String? = null
    ): String {
        // A cnonce passed in is used as given; otherwise 16 random bytes are drawn.
        val actualCnonce = cnonce ?: generateCnonce()
        // The counter is written as eight lowercase hex digits, so 10 becomes 0000000a.
        val ncHex = String.format("%08x", nc)

        // Calcular HA1 = MD5(username:realm:password)
        val ha1 = md5("$username:${challenge.realm}:$password")

        // Calcular HA2 = MD5(method:uri)
        val ha2 = md5("$method:$uri")

        // Calcular response según qop
        val response = if (challenge.qop?.contains("auth") == true) {
            md5("$ha1:${challenge.nonce}:$ncHex:$actualCnonce:auth:$ha2")
        } else {
            // Without qop the response is MD5(HA1:nonce:HA2), with no nc or cnonce.
            md5("$ha1:${challenge.nonce}:$ha2")
        }

        // Construir el header Authorization
        val authParams = mutableListOf<String>()
        authParams.add("username=\"$username\"")
        authParams.add("realm=\"${challenge.realm}\"")
        authParams.add("nonce=\"${challenge.nonce}\"")
        authParams.add("uri=\"$uri\"")
        authParams.add("response=\"$response\"")

        // This is the same test used for the response, so the fields sent match the fields that
        // were hashed.
        if (challenge.qop?.contains("auth") == true) {
            authParams.add("qop=auth")
            authParams.add("nc=$ncHex")
            authParams.add("cnonce=\"$actualCnonce\"")
        }

        challenge.opaque?.let { authParams.add("opaque=\"$it\"") }
        authParams.add("algorithm=${challenge.algorithm}")

        return "Digest ${authParams.joinToString(", ")}"
    }

    private fun generateCnonce(): String {
        val bytes = ByteArray(16)
        for (i in 0 until 16) {
            // Each of the 16 bytes comes from Kotlin's default Random, giving a cnonce of 32 hex
            // characters.
            bytes[i] = (0..255).random(Random).toByte()
        }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun md5(input: String): String {
        // A new MessageDigest is fetched on each call, so no digest state is shared between
        // threads.
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        // Each byte is formatted as two lowercase hex digits, so an MD5 result is 32 characters
        // long.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Crea un OkHttpClient con Digest Auth
     */
    fun createAuthenticatedClient(username: String, password: String): OkHttpClient {
        // Each call builds a new interceptor, so separate clients do not share a nonce counter.
        return OkHttpClient.Builder()
            .addInterceptor(DigestAuthInterceptor(username, password))
            .build()
    }

    /**
     * Interceptor de OkHttp para manejar automáticamente Digest Auth
     */
    class DigestAuthInterceptor(
        private val username: String,
        private val password: String
    ) : Interceptor {
        /**
         * The counter starts at 0, so incrementAndGet gives 1 for the first retry.
         */
        private val nc = AtomicInteger(0) // Counter para nc (nonce count)

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // Primer intento sin autenticación
            var response = chain.proceed(request)

            // Any other status, or a 401 without a parseable Digest header, is returned unchanged.
            if (response.code == 401) {
                val authHeader = response.header("WWW-Authenticate")

                if (authHeader != null) {
                    val challenge = parseChallenge(authHeader)

                    if (challenge != null) {
                        // The first response is closed before the retry so its connection is
                        // released, and it is not returned afterward.
                        response.close()

                        val currentNc = nc.incrementAndGet()
                        // The uri is the encoded path and query, as the request line sends them, and it
                        // must be the same value that was hashed into HA2.
                        val authorization = generateAuthorizationHeader(
                            challenge = challenge,
                            username = username,
                            password = password,
                            method = request.method,
                            uri = request.url.encodedPath + (request.url.encodedQuery?.let { "?$it" } ?: ""),
                            nc = currentNc
                        )

                        // header() replaces any Authorization header that is already on the
                        // request.
                        val newRequest = request.newBuilder()
                            .header("Authorization", authorization)
                            .build()

                        // The retry happens only once, and a second 401 is returned as it is.
                        response = chain.proceed(newRequest)
                    }
                }
            }

            return response
        }
    }

    /**
     * Holds the challenge values read by parseChallenge; qop and opaque stay null when the server
     * omits them.
     */
    data class DigestChallenge(
        val realm: String,
        val nonce: String,
        val qop: String? = null,
        val opaque: String? = null,
        val algorithm: String = "MD5"
    )
}
