// Stand-in for the host's debug protocol types.
package fleet.protocol.debug

import fleet.util.UID

data class DebugSessionId(val uid: UID)
