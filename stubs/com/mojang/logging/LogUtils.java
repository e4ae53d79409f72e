// Stand-in for Mojang's LogUtils: only the members this project calls.
package com.mojang.logging;

public class LogUtils {
}
