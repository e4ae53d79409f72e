// Stand-in for BSP-Core's BspBounties: only the members this project calls.
package com.tortavik.bsp_core.api;

public class BspBounties {
    public static class Info {
    }
    public static class Result {
    }
}
