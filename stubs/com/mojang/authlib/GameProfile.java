// Stand-in for Mojang's GameProfile: only the members this project calls.
package com.mojang.authlib;

public class GameProfile {
}
