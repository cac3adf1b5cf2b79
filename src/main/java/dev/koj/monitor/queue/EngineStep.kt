package dev.koj.monitor.queue

/** Result of one engine step. */
sealed class EngineStep {
    /**
     * Singletons carry no data; only Finish holds a value.
     */
    object Continue : EngineStep()

    class Finish(val effect: String) : EngineStep()

    object AuthFailure : EngineStep()
}
