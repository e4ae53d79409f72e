// Stand-in for Brigadier's ParseResults: only the members this project calls.
package com.mojang.brigadier;

public class ParseResults {
}
