// Stand-in for the host's run protocol: a task of a type, with its type's own fields as JSON.
package fleet.protocol.run

import kotlinx.serialization.json.JsonElement

data class RunTask(val type: String, val title: String, val payload: JsonElement)
