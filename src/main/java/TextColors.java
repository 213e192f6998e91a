/**
 * Styles of the floating texts spawned through GameScreen.addEffectText.
 */
public final class TextColors {
    // The warning popup ("Tránh") is a plain text popup, the only kind the effect sprite draws as text.
    public static int warning = Sprite.KIND_TEXT;
}
