// Stand-in for Minecraft's command manager: builds nodes on Brigadier and runs typed lines.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public void performPrefixedCommand(CommandSourceStack source, String line) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            // The raw exception text is sent here; Minecraft sends a generic translated failure
            // message with the details in a hover.
            source.sendFailure(Component.literal("Error inesperado al ejecutar el comando: " + e));
        }
    }

    /** Tab completion for a typed line, as the client asks for it. */
    public List<String> suggest(CommandSourceStack source, String line) {
        var parse = dispatcher.parse(line.startsWith("/") ? line.substring(1) : line, source);
        return dispatcher.getCompletionSuggestions(parse).join().getList().stream().map(s -> s.getText()).toList();
    }
}
