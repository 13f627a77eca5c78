/**
 * Shared helper object handed out by GameScreen.getHelper; the screen layer calls none of its
 * members.
 */
public class Helper {
}
