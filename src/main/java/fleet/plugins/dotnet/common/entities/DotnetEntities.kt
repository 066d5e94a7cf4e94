/*
 * Declares the database entities that hold .NET workspace state: active solutions, backend
 * processes and the providers they link, download requests and installs, per-document states, the
 * property requests those states own and their results, and the chosen solution configuration.
 * Entities point at each other through attributes, so a reverse lookup such as
 * rootAttr.entities(root) finds every entity that points at one target.
 */
package fleet.plugins.dotnet.common.entities

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.plugins.dotnet.common.api.*
import fleet.util.UID

/**
 * Ties a project root to the file picked as its active solution; activeSolutionsOf returns these
 * as a set per root.
 */
class ActiveSolutionFileEntity : Entity() {
  val root: SharedProjectRootEntity get() = this[rootAttr]
  val fileAddress: FileAddress get() = this[fileAddressAttr]

  companion object : EntityType<ActiveSolutionFileEntity>(::ActiveSolutionFileEntity) {
    val rootAttr = attr<SharedProjectRootEntity>("root")
    val fileAddressAttr = attr<FileAddress>("fileAddress")
  }
}

/**
 * The performance tracker treats the first non-empty services set as the moment the backend linked
 * a provider.
 */
class DotnetBackendServicesContainer : Entity() {
  companion object : EntityType<DotnetBackendServicesContainer>(::DotnetBackendServicesContainer) {
    val servicesAttr = attr<Set<ServiceProviderEntity>>("services")
  }
}

class DotnetBackendEntity : Entity() {
  val dotnetBackendServicesContainer: DotnetBackendServicesContainer get() = this[dotnetBackendServicesContainerAttr]

  companion object : EntityType<DotnetBackendEntity>(::DotnetBackendEntity) {
    /**
     * Logged by the performance tracker to name the backend.
     */
    val processIdAttr = attr<Int>("processId")
    val dotnetBackendServicesContainerAttr = attr<DotnetBackendServicesContainer>("dotnetBackendServicesContainer")
  }
}

class DownloadDotnetBackendRequestEntity : Entity() {
  val hostId: HostId get() = this[hostIdAttr]

  companion object : EntityType<DownloadDotnetBackendRequestEntity>(::DownloadDotnetBackendRequestEntity) {
    val hostIdAttr = attr<HostId>("hostId")
  }
}

class InstalledDotnetBackendEntity : Entity() {
  companion object : EntityType<InstalledDotnetBackendEntity>(::InstalledDotnetBackendEntity) {
    val hostIdAttr = attr<HostId>("hostId")
  }
}

class DotnetDocumentStateEntity : Entity() {
  val state: DocumentStateResult get() = this[stateAttr]
  val provider: ServiceProviderEntity get() = this[providerAttr]

  companion object : EntityType<DotnetDocumentStateEntity>(::DotnetDocumentStateEntity) {
    /**
     * Pairs two ids; the tests expect one state per open document per backend provider, so a
     * document under two roots gets two states.
     */
    val keyAttr = attr<Pair<UID, UID>>("key")
    val rootAttr = attr<SharedProjectRootEntity>("root")
    val documentAttr = attr<DocumentEntity>("document")
    val providerAttr = attr<ServiceProviderEntity>("provider")
    val stateAttr = attr<DocumentStateResult>("state")
  }
}

class ProjectPropertiesRequestEntity : Entity() {
  val descriptor: FleetDotnetProjectDescriptor get() = this[descriptorAttr]

  companion object : EntityType<ProjectPropertiesRequestEntity>(::ProjectPropertiesRequestEntity) {
    /**
     * The document state that asked for these properties; the tests expect a newer state to
     * replace its requests rather than add to them.
     */
    val ownerAttr = attr<DotnetDocumentStateEntity>("owner")
    val descriptorAttr = attr<FleetDotnetProjectDescriptor>("descriptor")
    val providerAttr = attr<ServiceProviderEntity>("provider")
  }
}

class DotnetProjectPropertiesEntity : Entity() {
  companion object : EntityType<DotnetProjectPropertiesEntity>(::DotnetProjectPropertiesEntity) {
    val frameworksAttr = attr<List<String>>("frameworks")
    val descriptorAttr = attr<FleetDotnetProjectDescriptor>("descriptor")
    val ownerAttr = attr<ServiceProviderEntity>("owner")
  }
}

class SolutionParametersEntity : Entity() {
  val configuration: String? get() = this[configurationAttr]
  val platform: String? get() = this[platformAttr]

  companion object : EntityType<SolutionParametersEntity>(::SolutionParametersEntity) {
    /**
     * Null while nothing is chosen; the tests expect a chosen configuration to reach the backend
     * only once a platform is chosen too.
     */
    val configurationAttr = attr<String?>("configuration")
    val configurationsAttr = attr<Set<String>>("configurations")
    val platformAttr = attr<String?>("platform")
    val platformsAttr = attr<Set<String>>("platforms")
    val producerAttr = attr<ServiceProviderEntity>("producer")
    val rootAttr = attr<SharedProjectRootEntity>("root")
    val solutionAttr = attr<ActiveSolutionFileEntity>("solution")
  }
}
