// Stand-in for Fabric's Kit, which no registry serves: the base type of what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
