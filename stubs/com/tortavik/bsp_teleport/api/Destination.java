// Stand-in for BSP-Teleport's Destination: only the members this project calls.
package com.tortavik.bsp_teleport.api;

/** A place on a server of the network; message is told to whoever is moved there. */
public record Destination(String server, String world, double x, double y, double z, String message) {}
