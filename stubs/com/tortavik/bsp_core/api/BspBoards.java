// Stand-in for BSP-Core's BspBoards: only the members this project calls.
package com.tortavik.bsp_core.api;

public class BspBoards {
    public static class BoardLine {
    }
}
