// Stand-in for the host's open documents.
package fleet.common.document

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress

class DocumentEntity : Entity() {
  val file: FileAddress get() = this[fileAttr]

  companion object : EntityType<DocumentEntity>(::DocumentEntity) {
    val fileAttr = attr<FileAddress>("file")
  }
}
