package fleet.plugins.dotnet.workspace

import fleet.multiplatform.shims.AtomicRef

private object DotnetBackendCounter {
  /**
   * Starts at 0; update only through AtomicRef so concurrent increments aren't lost.
   */
  val id = AtomicRef(0)
}
