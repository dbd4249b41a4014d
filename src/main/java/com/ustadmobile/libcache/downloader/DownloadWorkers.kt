/*
 * WorkManager workers that each run one download step by passing themselves to SuspendTaskLambda
 * with their own index, 3 to prepare and 4 to run. doWork discards that call's value and reports
 * success once it returns.
 */
package com.ustadmobile.libcache.downloader

import androidx.work.*
import app.background.SuspendTaskLambda

class PinPublicationPrepareUseCaseWorker(params: WorkerParameters, val pinPublicationPrepareUseCase: PinPublicationPrepareUseCase) :
    CoroutineWorker(params) {
    override suspend fun doWork() = SuspendTaskLambda(this, 3).invokeSuspend(Unit).let { Result.success() }
}

class RunDownloadJobUseCaseWorker(params: WorkerParameters, val runDownloadJobUseCase: RunDownloadJobUseCase) :
    CoroutineWorker(params) {
    override suspend fun doWork() = SuspendTaskLambda(this, 4).invokeSuspend(Unit).let { Result.success() }
}
