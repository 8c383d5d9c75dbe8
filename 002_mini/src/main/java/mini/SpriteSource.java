/*
 * Declares an empty interface in the mini package, with no members.
 */
package mini;

public interface SpriteSource {
}
