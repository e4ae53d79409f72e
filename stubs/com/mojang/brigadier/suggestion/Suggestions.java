// Stand-in for Brigadier's Suggestions: only the members this project calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
