// Stand-in for Brigadier's CommandNode: only the members this project calls.
package com.mojang.brigadier.tree;

public class CommandNode {
}
