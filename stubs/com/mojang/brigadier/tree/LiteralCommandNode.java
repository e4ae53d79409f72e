// Stand-in for Brigadier's LiteralCommandNode: only the members this project calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode {
}
