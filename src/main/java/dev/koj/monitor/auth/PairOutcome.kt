package dev.koj.monitor.auth

/** Result of [PairingService.pair]. */
sealed class PairOutcome {
    /** Paired. [reopenedUploads] jobs were reopened by the reauth recovery. */
    class Paired(val reopenedUploads: Int) : PairOutcome()

    /** Pairing failed; [reason] describes why. */
    class Failed(val reason: String) : PairOutcome()
}
