/*
 * Declares no members of its own beyond what GamesCallbacks requires.
 */
package app.games;

import callbacks.GamesCallbacks;

public final class NoOpCallbacks implements GamesCallbacks {
}
