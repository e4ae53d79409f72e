// Stand-in for Brigadier's ArgumentBuilder: only the members this project calls.
package com.mojang.brigadier.builder;

public class ArgumentBuilder {
}
