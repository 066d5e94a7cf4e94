// Stand-in for the host's RPC core types; a channel crosses the wire as an id of this process's table.
package fleet.rpc.core

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.encoding.*

class Blob(val bytes: ByteArray)

class SendChannelSerializer<T>(@Suppress("unused") private val element: KSerializer<T>) : KSerializer<SendChannel<T>> {
  override val descriptor = PrimitiveSerialDescriptor("SendChannel", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: SendChannel<T>) {
    val id = UUID.randomUUID().toString()
    channels[id] = value
    encoder.encodeString(id)
  }

  @Suppress("UNCHECKED_CAST")
  override fun deserialize(decoder: Decoder): SendChannel<T> =
    decoder.decodeString().let { requireNotNull(channels.remove(it)) { "no channel $it" } } as SendChannel<T>

  private companion object {
    val channels = ConcurrentHashMap<String, SendChannel<*>>()
  }
}
