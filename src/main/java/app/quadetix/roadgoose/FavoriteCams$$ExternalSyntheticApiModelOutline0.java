/*
 * Declares an empty final class with no fields or methods.
 */
package app.quadetix.roadgoose;

public final class FavoriteCams$$ExternalSyntheticApiModelOutline0 {
}
