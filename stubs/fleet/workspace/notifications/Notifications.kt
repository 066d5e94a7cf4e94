// Stand-in for the host's exception reporter: each report becomes an entity.
package fleet.workspace.notifications

import com.jetbrains.rhizomedb.*
import fleet.kernel.change
import fleet.util.ExceptionEvent

class ReportedExceptionEntity : Entity() {
  val event: ExceptionEvent get() = this[eventAttr]

  companion object : EntityType<ReportedExceptionEntity>(::ReportedExceptionEntity) {
    val eventAttr = attr<ExceptionEvent>("event")
  }
}

class ExceptionReporter {
  fun report(event: ExceptionEvent) {
    change { new(ReportedExceptionEntity) { it[ReportedExceptionEntity.eventAttr] = event } }
  }
}

fun workspaceExceptionReporter() = ExceptionReporter()
