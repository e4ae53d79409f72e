// Stand-in for Mojang's Property: only the members this project calls.
package com.mojang.authlib.properties;

public class Property {
}
