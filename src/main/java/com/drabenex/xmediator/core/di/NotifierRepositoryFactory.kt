/*
 * Builds a NotifierRepositoryDefault on each call around the NotifierApi read from DIComponent; it
 * is given no other dependencies.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.repositories.NotifierRepositoryDefault

internal object NotifierRepositoryFactory : () -> NotifierRepositoryDefault {
    override fun invoke(): NotifierRepositoryDefault = NotifierRepositoryDefault(
        notifierApi = DIComponent.notifierApi
    )
}
