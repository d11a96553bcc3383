/*
 * Either is the SDK's result type. The top-level error and success functions and their extension
 * forms build one, with the other side's type inferred from context.
 */
package com.drabenex.xmediator.core.domain.core

/**
 * The result of an operation that can fail: Error holds the failure, Success the value.
 */
sealed class Either<out E, out V> {
    data class Error<out E, out V>(val error: E) : Either<E, V>()
    data class Success<out E, out V>(val value: V) : Either<E, V>()
}

fun <E, V> error(error: E): Either<E, V> = Either.Error(error)

fun <E, V> success(value: V): Either<E, V> = Either.Success(value)

/**
 * Without JvmName, this extension and the top-level error function would share one JVM signature.
 */
@JvmName("asError")
fun <E, V> E.error(): Either<E, V> = Either.Error(this)

@JvmName("asSuccess")
fun <V, E> V.success(): Either<E, V> = Either.Success(this)
