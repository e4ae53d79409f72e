// Stand-in for Brigadier's SuggestionsBuilder: only the members this project calls.
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
