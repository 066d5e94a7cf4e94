// Stand-in for the host's process handle; cancelling the exit status kills the process.
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.rpc.core.Blob
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.ReceiveChannel

class ExecApiProcess(
  val stdout: ReceiveChannel<Blob>,
  val stderr: ReceiveChannel<Blob>,
  val exitStatus: Deferred<ExitStatus> = CompletableDeferred(ExitStatus.Other),
)
