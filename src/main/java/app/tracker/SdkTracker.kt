/*
 * Turns public tracking calls into session-state updates and stored event messages, and passes app
 * visibility and activity changes to the registered sources and runtime bridges. Each locked
 * public call asks SessionStateFactory for UpdateResults and copies the registry's sources and
 * bridges. It then queues work on dataStoreExecutor, where applyUpdateResults acts on the status
 * flags before any custom event is written. Collaborators are built from their factories on first
 * access. updateEnvironment may also start an environment upload and registers the lifecycle
 * listeners.
 */
package app.tracker

import app.api.ActivityInfo
import app.api.AppVisibilityListener
import app.api.SdkApi
import app.core.DataStoreExecutor
import app.core.IdGenerator
import app.core.fromDate
import app.core.plusMillis
import app.core.sanitizeProperties
import app.core.toProtoProperties
import app.lifecycle.ActivityTracker
import app.lifecycle.AppVisibilityTracker
import app.lifecycle.AppVisibilityTracker.VisibilityState
import app.logging.HeapLogger
import app.model.Pageview
import app.model.SourceInfo
import app.pageview.PageviewResolver
import app.plugin.PluginRegistry
import app.state.SessionStateFactory
import app.state.model.State
import app.state.model.UpdateResults
import app.track.AppInfoProvider
import app.track.EnvironmentStore
import app.track.EventProcessor
import app.track.EventStore
import app.track.EventTracker
import app.track.SessionRecorder
import app.track.StateUploader
import io.heap.core.Options
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.proto.TrackProtos.Message
import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.runBlocking

/**
 * Takes factories rather than ready instances, so no store, operations or info object is built
 * until a method first touches the matching lazy property below.
 */
internal class SdkTracker(
    stateStoreServiceProvider: EnvironmentStore.Factory,
    dataStorePruneServiceProvider: SessionRecorder.Factory,
    dataStoreSdkOperationsProvider: EventTracker.Factory,
    dataStoreUploaderOperationsProvider: EventStore.Factory,
    infoBuilderProvider: AppInfoProvider.Factory,
    private val dataUploaderServiceProvider: StateUploader.Factory,
    uploadCoordinatorServiceProvider: EventProcessor.Factory,
    private val dataStoreExecutor: DataStoreExecutor = DataStoreExecutor()
) : SdkApi {

    /**
     * Kotlin's default lazy is synchronized, so the factory's create runs at most once even if
     * several threads reach this property together.
     */
    private val stateStoreService: EnvironmentStore by lazy { stateStoreServiceProvider.create() }

    internal val pruneService: SessionRecorder by lazy { dataStorePruneServiceProvider.create() }

    private val sdkOperations: EventTracker by lazy { dataStoreSdkOperationsProvider.create() }

    internal val uploaderOperations: EventStore by lazy { dataStoreUploaderOperationsProvider.create() }

    private val infoBuilder: AppInfoProvider by lazy { infoBuilderProvider.create() }

    private val uploadCoordinator: EventProcessor by lazy { uploadCoordinatorServiceProvider.create() }

    /**
     * The first access to sessionState also forces creation of stateStoreService.
     */
    private val sessionState: SessionStateFactory by lazy { SessionStateFactory(stateStoreService) }

    private val registry: PluginRegistry by lazy { PluginRegistry() }

    /**
     * Captures one Date per change so every source and bridge receives the same timestamp. All
     * sources are notified before any bridge. Each runBlocking holds the notifying thread until
     * that callee's suspend work finishes, so callees run one after another. States other than
     * foreground and background are only logged.
     */
    private val appStateListener = object : AppVisibilityListener {
        override fun onAppVisibilityChanged(state: VisibilityState) {
            val date = Date()
            val sources = registry.sources.map { it.value }
            val runtimeBridges = registry.runtimeBridges
            when (state) {
                VisibilityState.VISIBILITY_STATE_APP_FOREGROUND -> {
                    for (source in sources) {
                        runBlocking { source.onAppForegrounded(date) }
                    }
                    for (bridge in runtimeBridges) {
                        runBlocking { bridge.onAppForegrounded(date) }
                    }
                }
                VisibilityState.VISIBILITY_STATE_APP_BACKGROUND -> {
                    for (source in sources) {
                        runBlocking { source.onAppBackgrounded(date) }
                    }
                    for (bridge in runtimeBridges) {
                        runBlocking { bridge.onAppBackgrounded(date) }
                    }
                }
                else -> HeapLogger.info("SDK encountered an unknown app state.")
            }
        }
    }

    /**
     * Like the visibility listener, it reads the registry live on each change and awaits every
     * source, then every bridge, with a shared timestamp.
     */
    private val activityListener = object : ActivityTracker.Listener {
        override fun onActivityChanged(activity: ActivityInfo) {
            val sources = registry.sources.map { it.value }
            val runtimeBridges = registry.runtimeBridges
            val date = Date()
            for (source in sources) {
                runBlocking { source.onActivityChanged(activity, date) }
            }
            for (bridge in runtimeBridges) {
                runBlocking { bridge.onActivityChanged(activity, date) }
            }
        }
    }

    /**
     * Builds a fresh StateUploader on every call from infoBuilder and options.a(). The coordinator
     * receives it together with the shared uploaderOperations and sessionState.
     */
    private fun uploadEnvironment(envId: String, options: Options) {
        uploadCoordinator.uploadEnvironment(
            envId,
            dataUploaderServiceProvider.create(infoBuilder, options.a()),
            uploaderOperations,
            sessionState
        )
    }

    /**
     * Runs on dataStoreExecutor from the public methods. It receives snapshots of sources and
     * bridges, so registry changes made after the lock is released do not alter this run. The
     * steps run in a fixed order: stop, identity, clear, start, session change, view change, and
     * prune. Because of this order, sources hear about a start before the session-start callbacks,
     * and the session-start message is stored before the pageview message.
     */
    fun applyUpdateResults(
        updateResults: UpdateResults,
        timestamp: Date,
        currentSources: Map<String, Source>,
        currentRuntimeBridges: List<RuntimeBridge>,
        sourceInfo: SourceInfo? = null
    ) {
        val status = updateResults.status
        val state = updateResults.state

        val environment = state.environment
        val sessionInfo = environment.j()
        val viewInfo = state.pageview
        val lastViewInfo = state.lastPageview

        // Recording stopped without being restarted in the same update.
        if (status.isStopping && !status.isStarting) {
            // When isStarting is also set, this block is skipped entirely and only the start
            // callbacks below run.
            for ((key, source) in currentSources) {
                runBlocking { source.onStopRecording() }
                HeapLogger.info("Source $key has completed all work related to stopRecording.")
            }
            for (bridge in currentRuntimeBridges) {
                runBlocking { bridge.onStopRecording() }
                HeapLogger.info("Bridge of type ${bridge.javaClass.name} has completed all work related to stopRecording.")
            }
        }

        if (status.isIdentified) {
            sdkOperations.saveIdentity(
                environment.envId,
                environment.userId,
                environment.identity.takeIf { it.isNotEmpty() },
                timestamp
            )
        }

        if (status.isClearedIdentity) {
            sdkOperations.endSession(environment.envId, environment.userId, environment.identity)
        }

        // Every source and bridge receives the same state.options, awaited in turn.
        if (status.isStarting) {
            for ((key, source) in currentSources) {
                runBlocking { source.onStartRecording(state.options) }
                HeapLogger.info("Source $key has completed all work related to startRecording")
            }
            for (bridge in currentRuntimeBridges) {
                runBlocking { bridge.onStartRecording(state.options) }
                HeapLogger.info("Bridge of type ${bridge.javaClass.name} has completed all work related to startRecording")
            }
        }

        // On a new session, the environment is recorded first and then a session-start message is
        // stored. That message gets a freshly generated id and carries the current pageview.
        if (status.isSessionChanged) {
            sdkOperations.trackEnvironment(environment, environment.userId, sessionInfo.id, timestamp, sessionInfo)
            sdkOperations.trackEvent(
                environment.envId,
                environment.userId,
                sessionInfo.id,
                timestamp,
                Message.newBuilder().apply {
                    i(IdGenerator.generate())
                    f(environment.envId)
                    p(environment.userId)
                    o(Timestamp.newBuilder().fromDate(timestamp))
                    c(infoBuilder.info)
                    b(infoBuilder.applicationInfo)
                    d(infoBuilder.deviceInfo)
                    m(sessionInfo)
                    k(viewInfo)
                    a(environment.propertiesMap.toProtoProperties())
                    j(Empty.getDefaultInstance())
                }.build()
            )

            for ((key, source) in currentSources) {
                runBlocking {
                    source.onSessionStart(sessionInfo.id, timestamp, AppVisibilityTracker.isForegrounded)
                    HeapLogger.info("Source $key has completed all work related to session initialization.")
                    // Replays the activity that is current at session start, so a source that was
                    // just reset still learns which activity is showing without waiting for the
                    // next change.
                    ActivityTracker.currentActivity?.let { activity ->
                        source.onActivityChanged(activity, timestamp)
                    }
                }
            }
            for (bridge in currentRuntimeBridges) {
                runBlocking {
                    bridge.onSessionStart(sessionInfo.id, timestamp, AppVisibilityTracker.isForegrounded)
                    ActivityTracker.currentActivity?.let { activity ->
                        bridge.onActivityChanged(activity, timestamp)
                    }
                }
            }
        }

        // The pageview message reuses lastViewInfo's own id as the message id rather than
        // generating one, and it carries lastPageview instead of the current pageview.
        if (status.isViewChanged) {
            sdkOperations.trackEvent(
                environment.envId,
                environment.userId,
                sessionInfo.id,
                timestamp,
                Message.newBuilder().apply {
                    i(lastViewInfo.id)
                    f(environment.envId)
                    p(environment.userId)
                    o(Timestamp.newBuilder().fromDate(timestamp))
                    c(infoBuilder.info)
                    b(infoBuilder.applicationInfo)
                    d(infoBuilder.deviceInfo)
                    n(LibraryInfo.e())
                    m(sessionInfo)
                    k(lastViewInfo)
                    a(environment.propertiesMap.toProtoProperties())
                    j(Empty.getDefaultInstance())
                }.build()
            )
        }

        // Runs only on a start. Both time arguments use the same offset from the update's
        // timestamp.
        if (status.isStarting) {
            // Six days before the given timestamp.
            pruneService.recordSession(
                environment.envId,
                environment.userId,
                sessionInfo.id,
                timestamp.plusMillis(-518400000L),
                timestamp.plusMillis(-518400000L)
            )
        }
    }

    /**
     * All state mutation happens under the lock. The store write is deferred to the executor, so
     * identify returns before saveIdentity or any callbacks run.
     */
    override fun identify(identity: String, timestamp: Date) {
        runLocked {
            val updateResults = sessionState.identify(identity, timestamp)

            // toMap and toList copy the registry contents while the lock is held, and the queued
            // block uses those copies.
            val sources = registry.sources.toMap()

            val runtimeBridges = registry.runtimeBridges.toList()

            dataStoreExecutor.execute {
                applyUpdateResults(updateResults, timestamp, sources, runtimeBridges)
            }
        }
    }

    /**
     * Runs without the lock and reads whatever currentState holds at that moment.
     */
    override fun trackPageview(name: String) {
        registry.trackPageview(name, sessionState.currentState)
    }

    override fun track(
        event: String,
        properties: Map<String, Any>,
        timestamp: Date,
        sourceInfo: SourceInfo?,
        pageview: Pageview?
    ) {
        // Properties are sanitized before the name checks, although they are only used if both
        // checks pass. An empty name, or a name longer than 1024 UTF-16 units, returns early. For
        // example, a name of exactly 1024 units is accepted and one of 1025 is rejected.
        runLocked {
            val sanitizedProperties = properties.sanitizeProperties()
            if (event.isEmpty()) {
                HeapLogger.warn("Event name is empty. Ignoring call to Heap.track.")
                return@runLocked
            }
            if (event.length > 1024) {
                HeapLogger.warn("Event name is too long, exceeds 1024 UTF-16 code units. Ignoring call to Heap.track")
                return@runLocked
            }
            // The session is extended before the EMPTY check, so a call that is later rejected for
            // having no environment has still gone through extendSession.
            val updateResults = sessionState.extendSession(true, timestamp)
            if (sessionState.currentState == State.EMPTY) {
                HeapLogger.warn("No current environment loaded. Event will not be tracked.")
                return@runLocked
            }
            val environment = updateResults.state.environment
            val session = environment.j()
            // Resolves the pageview synchronously on the caller's thread while the lock is still
            // held, so viewInfo matches the state just produced.
            val viewInfo = runBlocking {
                PageviewResolver.resolvePageview(updateResults.state, registry, pageview, null, timestamp)
            }
            val sources = registry.sources.toMap()
            val runtimeBridges = registry.runtimeBridges.toList()
            dataStoreExecutor.execute {
                // applyUpdateResults runs first inside the same queued task, so any session-start
                // or pageview message reaches the store before this custom event.
                applyUpdateResults(updateResults, timestamp, sources, runtimeBridges)
                val message = Message.newBuilder().apply {
                    i(IdGenerator.generate())
                    f(environment.envId)
                    p(environment.userId)
                    o(Timestamp.newBuilder().fromDate(timestamp))
                    c(infoBuilder.info)
                    b(infoBuilder.applicationInfo)
                    d(infoBuilder.deviceInfo)
                    m(environment.j())
                    k(viewInfo)
                    a(environment.propertiesMap.toProtoProperties())
                    g(TrackProtos.Event.d().apply {
                        // Visibility is read when the executor runs this block, not at the moment
                        // track was called.
                        a(AppVisibilityTracker.currentState.appVisibility)
                        b(TrackProtos.Event.Custom.f().apply {
                            b(event)
                            a(sanitizedProperties.toProtoProperties())
                        }.build())
                    }.build())
                }.build()
                sdkOperations.trackEvent(environment.envId, environment.userId, session.id, timestamp, message)
                HeapLogger.trace { "Committed custom event message:\n $message" }
            }
        }
    }

    /**
     * The lock block returns Unit, so the UpdateResults are carried out through pendingResults to
     * decide on an upload after the lock is released.
     */
    override fun updateEnvironment(envId: String, options: Options, timestamp: Date) {
        var pendingResults: UpdateResults? = null
        runLocked {
            pendingResults = sessionState.updateEnvironment(envId, options, timestamp)
            val sources = registry.sources.toMap()
            val runtimeBridges = registry.runtimeBridges.toList()
            pendingResults?.let { updateResults ->
                dataStoreExecutor.execute {
                    applyUpdateResults(updateResults, timestamp, sources, runtimeBridges)
                }
            }
        }
        val updateResults = pendingResults
        // An upload is triggered only when this update started recording.
        if (updateResults != null && updateResults.status.isStarting) {
            // When options.b() is true, the upload waits for infoBuilder's afterInitialization
            // callback; otherwise it is requested right away on the calling thread.
            if (options.b()) {
                infoBuilder.afterInitialization {
                    uploadEnvironment(envId, options)
                }
            } else {
                uploadEnvironment(envId, options)
            }
        }
        // Both listeners are registered on every call, whether or not the update succeeded or
        // started recording.
        AppVisibilityTracker.addListener(appStateListener)
        ActivityTracker.addListener(activityListener)
    }

    /**
     * Every locked section in this class goes through this helper, so identify, track and
     * updateEnvironment never mutate session state at the same time.
     */
    private fun runLocked(code: () -> Unit) {
        this.lock.withLock(code)
    }

    /**
     * Fair mode grants the lock to waiting threads roughly in arrival order. As a result, state
     * updates, and therefore the order in which tasks are queued on the executor, follow the order
     * in which callers began waiting.
     */
    private val lock = ReentrantLock(true)
}
