// Stand-in for Brigadier's CommandSyntaxException: only the members this project calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
