package chat.allay.spigot.tools

import chat.allay.core.tools.AllayTools
import chat.allay.core.tools.ChatTools
import chat.allay.core.tools.ClientTool
import chat.allay.spigot.automation.Crafting
import chat.allay.spigot.automation.PickTools
import chat.allay.spigot.automation.Stands
import chat.allay.spigot.automation.TaskTools
import chat.allay.spigot.automation.WorkTools

/** Every client tool the game runs: its own, the automation ones, and the core ones that need no world. */
object Tools {
    fun all(): List<ClientTool<ToolContext>> =
        GoalTools.all + BuildTools.all + CommandTools.all + OperatorTools.all + KnowledgeTools.all + WorldTools.all +
            CareTools.all + PlayerTools.all + SupplyTools.all + FeatureTools.all + PickTools.all + Stands.tool + Crafting.tool + TaskTools.all + WorkTools.all + AllayTools.all + ChatTools.all
}
