// Brigadier stand-in: one completion.
package com.mojang.brigadier.suggestion;

public record Suggestion(String getText) {}
