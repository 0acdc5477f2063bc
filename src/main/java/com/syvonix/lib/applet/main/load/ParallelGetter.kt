/*
 * Loads an applet in stages on a cached thread pool: an info task runs first, then framework-info
 * fetching and the package download run in parallel, and a CountDownLatch joins them. The setters
 * must be called before start, which throws if the info or download task is missing. The framework
 * getter and a preset FrameworkInfo are optional. Each parallel task receives the shared latch and
 * counts it down itself. When a task throws, the catch block here counts the latch down for it.
 * The combined result reaches a GetAppletListener on the UI thread.
 */
package com.syvonix.lib.applet.main.load

import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.launch.FrameworkLoader
import com.syvonix.lib.applet.main.launch.PackageDownloader
import com.syvonix.lib.applet.modules.ext.formatAppletText
import com.syvonix.lib.applet.modules.ext.isNotNullAndEmpty
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.ThreadUtils
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class ParallelGetter(host: Host) {
    private val activity: FragmentActivity = host.activity
    /**
     * A cached pool creates threads on demand, so the info, framework and download jobs can all
     * run at once. The info job blocks while it waits for the other two.
     */
    private val executor = Executors.newCachedThreadPool()
    private lateinit var getAppletInfoAsyncTask: AppletInfoTask<FinApplet, ApiError>
    /**
     * When this is null, no framework fetch is started, and the latch waits only for the download.
     */
    private var frameworkGetter: FrameworkGetter<FinApplet>? = null
    private lateinit var downloadAppletTask: DownloadAppletTask
    /**
     * Used only when no framework fetch runs, for example for an offline-web applet or when no
     * getter was set.
     */
    private var frameworkInfo: FrameworkInfo? = null

    /**
     * Each setter returns this so calls can be chained before start.
     */
    fun setInfoTask(task: AppletInfoTask<FinApplet, ApiError>): ParallelGetter {
        this@ParallelGetter.getAppletInfoAsyncTask = task
        return this
    }

    fun setFrameworkGetter(task: FrameworkGetter<FinApplet>): ParallelGetter {
        this@ParallelGetter.frameworkGetter = task
        return this
    }

    fun setDownloadTask(task: DownloadAppletTask): ParallelGetter {
        this@ParallelGetter.downloadAppletTask = task
        return this
    }

    fun setFrameworkInfo(frameworkInfo: FrameworkInfo): ParallelGetter {
        this@ParallelGetter.frameworkInfo = frameworkInfo
        return this
    }

    fun start(listener: GetAppletListener) {
        // The framework getter and frameworkInfo are optional, so only these two tasks are checked
        // here.
        if (!::getAppletInfoAsyncTask.isInitialized || !::downloadAppletTask.isInitialized) {
            throw IllegalStateException("You must call setInfoTask and setDownloadTask before start")
        }

        FLog.d(TAG, "getAppletInfoAsyncTask before execute")
        // The whole pipeline runs off the calling thread. The success lambda runs on whatever
        // thread the info task uses to call it.
        executor.execute {
            FLog.d(TAG, "getAppletInfoAsyncTask execute")
            getAppletInfoAsyncTask.execute({ applet ->
                FLog.d(TAG, "getAppletInfoAsyncTask execute success")

                val needFramework = !applet.isOfflineWeb && frameworkGetter != null
                // The count matches the number of parallel jobs. For an offline-web applet it is
                // 1, and only the download counts down. With a framework getter and an online
                // applet it is 2.
                val cd = CountDownLatch(if (needFramework) 2 else 1)
                // These are written by worker threads and read only after cd.await returns.
                var frameworkResult: CallbackResult<FrameworkInfo, ApiError>? = null
                var appletStats: CallbackResult<AppletStats, ApiError>? = null

                if (needFramework) {
                    FLog.d(TAG, "getFrameworkTask before execute")
                    // Only in this case the download waits until the framework result is known
                    val frameworkCountDownLatch = if (applet.packages.isNullOrEmpty() && applet.ftpkgUrl.isNotNullAndEmpty()) {
                        CountDownLatch(1)
                    } else {
                        null
                    }
                    executor.execute {
                        try {
                            // The getter is handed cd and must count it down itself. These
                            // callbacks release only frameworkCountDownLatch.
                            frameworkGetter?.execute(applet, object : FrameworkCallback {
                                override fun onFailure(result: CallbackResult<FrameworkInfo, ApiError>) {
                                    frameworkResult = CallbackResult(null, result.error)
                                    frameworkCountDownLatch?.countDown()
                                }

                                override fun onSuccess(result: CallbackResult<FrameworkInfo, ApiError>) {
                                    frameworkResult = CallbackResult(result.data, null)
                                    frameworkCountDownLatch?.countDown()
                                    FLog.d(TAG, "getFrameworkTask execute result $frameworkResult")
                                }
                            }, cd)
                        } catch (e: Throwable) {
                            // A throwing getter is turned into error 13029. This block counts down
                            // both latches so neither wait hangs.
                            frameworkResult = CallbackResult(
                                null,
                                ApiError.withError(
                                    activity.getString(R.string.fin_applet_error_code_get_framework_info_task_error),
                                    13029
                                )
                            )
                            cd.countDown()
                            frameworkCountDownLatch?.countDown()
                            FLog.d(TAG, "getFrameworkTask execute Throwable $e $frameworkResult")
                        }
                    }
                    // Blocks this thread only when the latch was created above. Otherwise it falls
                    // straight through.
                    frameworkCountDownLatch?.await()
                } else if (frameworkInfo != null) {
                    // A preset FrameworkInfo stands in for a fetch, so it counts as a successful
                    // framework result.
                    frameworkResult = CallbackResult(frameworkInfo, null)
                }

                FLog.d(TAG, "downloadAppletTask before execute")
                executor.execute {
                    try {
                        // An offline-web applet gets a placeholder version. Other applets get
                        // whatever framework data is known at this point, which may be null.
                        applet.frameworkInfo = if (applet.isOfflineWeb)
                            FrameworkInfo(version = "0.0.0")
                        else
                            frameworkResult?.data
                        // The download task counts down cd itself. checkAndDownload does this
                        // directly for applets that have sub-packages.
                        downloadAppletTask.execute(applet, object : AppletDownloadListener {
                            override fun onResult(result: CallbackResult<AppletStats, ApiError>) {
                                appletStats = result
                            }
                        }, cd)
                        FLog.d(TAG, "downloadAppletTask execute result $appletStats")
                    } catch (e: Throwable) {
                        appletStats = CallbackResult(
                            null,
                            ApiError.withError(
                                activity.getString(R.string.fin_applet_error_code_download_applet_task_error).formatAppletText(),
                                13030
                            )
                        )
                        FLog.d(TAG, "downloadAppletTask execute Throwable $e $appletStats")
                        // Without this countdown, cd.await below would wait forever after a
                        // throwing download task.
                        cd.countDown()
                    }
                }
                cd.await()

                FLog.d(TAG, "await $frameworkResult, $appletStats")

                ThreadUtils.runOnUiThread {
                    // Offline-web applets skip the framework, so they count as
                    // framework-successful regardless of frameworkResult.
                    val frameworkSuccess = applet.isOfflineWeb || frameworkResult?.isSuccess() == true
                    val downloadSuccess = appletStats?.isSuccess() == true

                    // Branch order picks one callback. If both steps succeed, onSuccess is called.
                    // If only the download fails, onDownloadError is called. If only the framework
                    // fails, or both fail, onFrameworkError is called, and a download error in
                    // that case goes unreported.
                    when {
                        frameworkSuccess && downloadSuccess ->
                            listener.onSuccess(applet, frameworkResult?.data, appletStats!!.data!!)
                        downloadSuccess ->
                            listener.onFrameworkError(frameworkResult?.error ?: buildFrameworkFailedError())
                        frameworkSuccess ->
                            listener.onDownloadError(appletStats?.error ?: buildDownloadFailedError())
                        else ->
                            listener.onFrameworkError(frameworkResult?.error ?: buildFrameworkFailedError())
                    }
                }
            }, { error ->
                // A failed info request ends the load: the listener gets its error as a download
                // error, on the UI thread like the other results.
                GetInfoFailureLogger.logFailure(error)
                ThreadUtils.runOnUiThread { listener.onDownloadError(error) }
            })
        }
    }

    /**
     * Fallback used when a failed download left no error object. The applet text from the config
     * is substituted into the message.
     */
    private fun buildDownloadFailedError(): ApiError {
        return ApiError.withError(
            activity.getString(R.string.fin_applet_error_code_download_applet_file_failed)
                .replaceAppletText(FinAppEnv.finAppConfig.appletText),
            PackageDownloader.ERROR_CODE_DOWNLOAD_FAILED
        )
    }

    /**
     * Fallback used when the framework result is missing or carries no error.
     */
    private fun buildFrameworkFailedError(): ApiError {
        return ApiError.withError(activity.getString(R.string.fin_applet_framework_info_failed), FrameworkLoader.ERROR_CODE_FRAMEWORK_INFO_FAILED)
    }

    private object GetInfoFailureLogger {
        fun logFailure(e: ApiError) {
            FLog.d(TAG, "getAppletInfoAsyncTask fail: ${e.errorMsg}")
        }
    }

    interface FrameworkCallback {
        fun onFailure(result: CallbackResult<FrameworkInfo, ApiError>)
        fun onSuccess(result: CallbackResult<FrameworkInfo, ApiError>)
    }

    /**
     * execute only forwards to fetch. An implementation must invoke one callback and count down
     * cd, or start waits forever.
     */
    abstract class FrameworkGetter<P> {
        abstract fun fetch(params: P, frameworkCallback: FrameworkCallback, cd: CountDownLatch)

        fun execute(params: P, frameworkCallback: FrameworkCallback, cd: CountDownLatch) {
            fetch(params, frameworkCallback, cd)
        }
    }

    /**
     * Implementations report through exactly one of the two lambdas. ParallelGetter continues only
     * after onSuccess.
     */
    abstract class AppletInfoTask<R, E> {
        abstract fun execute(onSuccess: (R) -> Unit, onFailure: (E) -> Unit)
    }

    /**
     * Value equality uses both fields, so two stats with the same flag and file compare equal.
     */
    class AppletStats(val isSubPackaged: Boolean, val file: File?) {
        override fun toString(): String {
            return "AppletStats(isSubPackaged=$isSubPackaged, file=$file)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AppletStats) return false
            if (isSubPackaged != other.isSubPackaged) return false
            if (file != other.file) return false
            return true
        }

        override fun hashCode(): Int {
            // Example: isSubPackaged true and file null give 31 * 1 + 0 = 31.
            var result = if (isSubPackaged) 1 else 0
            result = 31 * result + (file?.hashCode() ?: 0)
            return result
        }
    }

    interface AppletDownloadListener {
        fun onResult(result: CallbackResult<AppletStats, ApiError>)
    }

    abstract class DownloadAppletTask {
        abstract fun downloadApplet(
            params: FinApplet,
            appletDownloadResult: AppletDownloadListener,
            cd: CountDownLatch
        )

        fun checkAndDownload(
            params: FinApplet,
            appletDownloadResult: AppletDownloadListener,
            cd: CountDownLatch
        ) {
            // Only an applet with no packages is downloaded.
            if (params.packages.isNullOrEmpty()) {
                downloadApplet(params, appletDownloadResult, cd)
            } else {
                // An applet with packages skips the download. It reports AppletStats(true, null)
                // with a code-0 ApiError attached and releases the latch here.
                appletDownloadResult.onResult(CallbackResult(AppletStats(true, null), ApiError.withError("", 0)))
                cd.countDown()
            }
        }

        fun execute(params: FinApplet, appletDownloadResult: AppletDownloadListener, cd: CountDownLatch) {
            checkAndDownload(params, appletDownloadResult, cd)
        }
    }

    /**
     * Each completed load calls one of these on the UI thread. A failed info request arrives as
     * onDownloadError.
     */
    interface GetAppletListener {
        fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo?, stats: AppletStats)
        fun onFrameworkError(error: ApiError)
        fun onDownloadError(error: ApiError)
    }

    companion object {
        private const val TAG = "ParallelGetter"
    }
}
