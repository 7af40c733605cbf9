// Stand-in for NeoForge's IExtensionPoint: what a mod hands its container for the loader to call.
package net.neoforged.fml;

public interface IExtensionPoint {
}
