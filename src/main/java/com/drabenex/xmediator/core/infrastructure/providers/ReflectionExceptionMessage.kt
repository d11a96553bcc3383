/*
 * Builds, only when invoked, a message tagged as a reflection exception from the wrapped
 * exception's message.
 */
package com.drabenex.xmediator.core.infrastructure.providers

private class ReflectionExceptionMessage(
    private val exception: Exception
) : () -> String {
    override fun invoke(): String = "(Reflection) exception: ${exception.message}"
}
