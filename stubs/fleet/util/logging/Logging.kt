// Stand-in for the host's logging: writes through java.util.logging.
package fleet.util.logging

import java.util.logging.*
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  fun info(message: () -> Any?) = logger.info { message().toString() }

  fun error(message: Any?) = logger.log(Level.SEVERE, message.toString())
}

object KLoggers {
  fun logger(owner: KClass<*>) = KLogger(Logger.getLogger(owner.qualifiedName))
}
