// Brigadier stand-in: what a command gets: source, typed line, arguments.
package com.mojang.brigadier.context;

import java.util.Map;

public record CommandContext<S>(S getSource, String getInput, Map<String, Object> arguments) {
    public <V> V getArgument(String name, Class<V> type) {
        if (!type.isInstance(arguments.get(name))) throw new IllegalArgumentException("No argument " + name);
        return type.cast(arguments.get(name));
    }
}
