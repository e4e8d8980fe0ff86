/*
 * Keeps one session token in memory, loaded at construction from the private "user" preferences.
 * Request builders get it attached as headers, a response carrying a Token header replaces it in
 * memory and storage, and clear drops it from both.
 */
package com.galdazo.stella.bio.cloud

import android.content.Context
import okhttp3.Request
import okhttp3.Response

/**
 * Stores/Manage cookies.
 */
class TokenManager(val context: Context) {
    var token: String? = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .getString("token", null)
    val logged: Boolean
        get() = token != null

    /**
     * Sends the token both as a Token header and as a token cookie, and adds nothing when no token
     * is held.
     */
    fun process(request: Request.Builder): Request.Builder {
        token?.let {
            request.addHeader("Token", it)
            request.addHeader("Cookie", "token=$it;")
        }
        return request
    }

    fun processNapi(request: Request.Builder): Request.Builder {
        token?.let { request.addHeader("atoken", it) }
        return request
    }

    fun process(response: Response) {
        response.header("Token")?.let({ headerToken ->
            token = headerToken
            context.getSharedPreferences("user", Context.MODE_PRIVATE)
                    .edit()
                    .putString("token", headerToken)
                    .apply()
        })
    }

    fun clear() {
        token = null
        context.getSharedPreferences("user", Context.MODE_PRIVATE)
                .edit()
                .remove("token")
                .apply()
    }
}
