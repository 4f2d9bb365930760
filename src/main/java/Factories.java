// Static factory methods.
public final class Factories {
    /** Creates the score table screen. */
    public static SceneLoader createSceneLoader() {
        return new SceneLoader();
    }

    /** Creates a MIDI player. */
    public static MidiPlayer createMidiPlayer() {
        return new MidiPlayer();
    }

    /** Creates the input system. */
    public static SoftKeyCanvas createInputSystem() {
        return new SoftKeyCanvas();
    }
}
