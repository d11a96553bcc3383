/*
 * Wraps one suspending request so that its outcome is a value.
 */
package com.drabenex.xmediator.core.utils

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import java.net.SocketTimeoutException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one call to the back end and turns what it throws into an HttpError: a socket timeout
 * becomes SocketTimeout, anything else Unexpected with the exception's message. Cancellation of
 * the calling coroutine is not a failure of the call and is passed on.
 */
suspend fun <T> handleRequest(request: suspend () -> T): Either<HttpError, T> =
    try {
        Either.Success(request())
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so this catch must stay before the general one,
        // or a cancelled caller would get Unexpected instead.
        throw e
    } catch (e: SocketTimeoutException) {
        Either.Error(HttpError.SocketTimeout)
    } catch (e: Exception) {
        // With no message the class name is used, so a bare IOException gives "IOException".
        Either.Error(HttpError.Unexpected(e.message ?: e.javaClass.simpleName))
    }
