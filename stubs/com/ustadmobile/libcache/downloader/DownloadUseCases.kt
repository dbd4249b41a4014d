// Stand-in for the cache library's download use cases, which no registry serves: preparing reads a
// job's manifest (a URL a line), running copies each URL into the cache dir.
package com.ustadmobile.libcache.downloader

import java.io.File
import java.net.URL

class DownloadJob(val manifestUrl: String) {
    var urls = listOf<URL>()
}

class PinPublicationPrepareUseCase(private val jobs: Map<Int, DownloadJob>) {
    operator fun invoke(jobUid: Int) = jobs[jobUid]?.run { urls = URL(manifestUrl).readText().lines().filter { it.isNotBlank() }.map(::URL) }
}

class RunDownloadJobUseCase(private val jobs: Map<Int, DownloadJob>, private val cacheDir: File) {
    operator fun invoke(jobUid: Int) = jobs[jobUid]?.urls?.forEach {
        cacheDir.mkdirs()
        File(cacheDir, it.path.substringAfterLast('/')).writeBytes(it.readBytes())
    }
}
