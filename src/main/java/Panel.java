/**
 * Panel object created by GameScreen.createPanel; the screen layer calls none of its members.
 */
public class Panel {
}
