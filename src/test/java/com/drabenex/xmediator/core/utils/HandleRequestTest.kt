/*
 * Tests how handleRequest maps the outcome of a suspend block to Either: a value becomes Success,
 * a SocketTimeoutException becomes HttpError.SocketTimeout, and any other exception becomes
 * Unexpected with that exception's message.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.SocketTimeoutException

class HandleRequestTest {
    @Test
    fun `a value is a success, a timeout is SocketTimeout, any other failure is Unexpected with its message`() = runBlocking {
        assertEquals(Either.Success<HttpError, Int>(1), handleRequest { 1 })
        assertEquals(Either.Error<HttpError, Int>(HttpError.SocketTimeout), handleRequest<Int> { throw SocketTimeoutException() })
        assertEquals(
            Either.Error<HttpError, Int>(HttpError.Unexpected("500 - Server Error")),
            handleRequest<Int> { error("500 - Server Error") },
        )
    }
}
