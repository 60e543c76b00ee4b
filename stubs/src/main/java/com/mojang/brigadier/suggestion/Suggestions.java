// Stand-in for Brigadier's Suggestions: the completions offered from a position of the input (the stand-in keeps none).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
