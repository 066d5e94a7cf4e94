/*
 * For each DotnetProjectApi instance, turns the current set of property requests into one running
 * subscription per descriptor, and passes each subscription's updates to a PropertiesCollector.
 */
package fleet.plugins.dotnet.workspace

import fleet.common.topology.each
import fleet.kernel.queryAsFlow
import fleet.kernel.rete.launchOnEach
import fleet.plugins.dotnet.common.api.DotnetProjectApi
import fleet.plugins.dotnet.common.api.FleetDotnetProjectDescriptor
import fleet.plugins.dotnet.common.entities.ProjectPropertiesRequestEntity
import fleet.rpc.client.durable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun loadProjectProperties() {
  launchOnEach(each(DotnetProjectApi)) { projectService ->
    durable {
      // Maps each descriptor to the job collecting its properties; it is created inside durable,
      // so each run of that block starts empty.
      val loaded = LinkedHashMap<FleetDotnetProjectDescriptor, Job>()
      // Keeps one property subscription per requested descriptor: stale ones are cancelled, new ones started.
      queryAsFlow(ProjectPropertiesQuery(projectService)).collect { projectRequests: Set<ProjectPropertiesRequestEntity> ->
        val projectRequestPaths = projectRequests.asSequence().map { it.descriptor }.toHashSet()
        // filterKeys returns a separate map, so removing from loaded here does not disturb the
        // iteration; for example, requests {A,B} with loaded {B,C} cancels C, keeps B and starts
        // A.
        loaded.filterKeys { it !in projectRequestPaths }.forEach { (descriptor, job) ->
          job.cancel()
          loaded.remove(descriptor)
        }
        projectRequestPaths.filter { it !in loaded }.forEach { descriptor ->
          val job = launch {
            projectService.api.subscribeProjectProperties(descriptor).collect(PropertiesCollector(descriptor, projectService))
          }
          loaded[descriptor] = job
        }
      }
    }
  }
}
