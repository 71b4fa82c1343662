/*
 * Lifecycle points at which PatchManager runs the patches registered for them.
 */
package patch;

public enum PatchStage {
    WhenApplicationContextReady,
    WhenCreating,
    WhenInitializing,
    WhenFinish,
    WhenResume,
    WhenPause
}
