// Stand-in for Fabric's Kit (Fabric is not served): the base type of a crash-reporting kit.
package io.fabric.sdk.android;

public abstract class Kit {
}
