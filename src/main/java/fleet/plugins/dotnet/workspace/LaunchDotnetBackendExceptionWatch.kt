/*
 * Watches every DotnetBackendControllerApi service for backend exception messages. Each message is
 * logged and then reported to the workspace exception reporter. A coroutine is launched per
 * service, with its subscription wrapped in durable. All of them share one reporter, which is
 * fetched once before any service is watched.
 */
package fleet.plugins.dotnet.workspace

import fleet.common.topology.each
import fleet.kernel.rete.launchOnEach
import fleet.plugins.dotnet.common.api.DotnetBackendControllerApi
import fleet.rpc.client.durable
import fleet.util.ExceptionEvent
import fleet.util.ThrowableHolder
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.notifications.workspaceExceptionReporter

suspend fun launchDotnetBackendExceptionWatch() {
  val exceptionReporter = workspaceExceptionReporter()
  each(DotnetBackendControllerApi)
    .launchOnEach {
      durable {
        it.api.subscribeToDotnetBackendException().collect { message ->
          DotnetBackendExceptionProvider.logger.error(message)
          exceptionReporter.report(
            ExceptionEvent(
              ThrowableHolder("Dotnet Backend Exception", "DotnetBackendExceptionProvider", emptyList(), null, emptyList()),
              message,
              "Dotnet Backend"
            )
          )
        }
      }
    }
}

/**
 * Gives the logger a class to be named after.
 */
object DotnetBackendExceptionProvider {
  val logger: KLogger = KLoggers.logger(DotnetBackendExceptionProvider::class)
}
