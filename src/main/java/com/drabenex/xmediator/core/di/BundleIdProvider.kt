/*
 * Supplies the bundle id as the application's Android package name.
 */
package com.drabenex.xmediator.core.di

internal object BundleIdProvider {
    operator fun invoke(): String = DIComponent.application.packageName
}
