package fleet.plugins.dotnet.workspace.settings

import fleet.plugins.dotnet.common.api.ReSharperSettingsApi

internal class WorkspaceReSharperSettingsApi : ReSharperSettingsApi
