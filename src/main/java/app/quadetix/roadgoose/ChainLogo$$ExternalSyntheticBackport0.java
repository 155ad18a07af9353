/*
 * Declares an empty abstract class, which cannot be instantiated and holds no state or behavior.
 */
package app.quadetix.roadgoose;

public abstract class ChainLogo$$ExternalSyntheticBackport0 {}
