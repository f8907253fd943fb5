/*
 * Empty abstract base with no members; ServerState and SimpleStatus extend it.
 */
package app.tracking;

public abstract class Status {}
