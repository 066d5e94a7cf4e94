/*
 * Setting keys for user-chosen lists of dotnet CLI and MSBuild paths.
 */
package fleet.plugins.dotnet.common.features.settings

import fleet.common.settings.SettingKey

val dotnetSettingKey = SettingKey<List<String>>("dotnet.cli.paths")
val msBuildSettingKey = SettingKey<List<String>>("dotnet.msbuild.paths")
