// Stand-in for NeoForge's choice of the thread that runs a payload handler.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread { MAIN, NETWORK }
