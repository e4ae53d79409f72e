// Stand-in for Brigadier's StringArgumentType: only the members this project calls.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
