// Stand-in for the host's installation hooks: the host runs them after it installs the plug-in.
package fleet.common.ship

import fleet.kernel.plugins.ContributionScope

data class PostInstallHookContribution(val hook: suspend () -> Unit)

fun ContributionScope.postInstallHook(hook: suspend () -> Unit) {
  contributions += PostInstallHookContribution(hook)
}
