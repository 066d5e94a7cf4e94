// Stand-in for the host's multiplatform shims.
package fleet.multiplatform.shims

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
