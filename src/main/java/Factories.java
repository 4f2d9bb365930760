// Static factory methods.
public final class Factories {
    /** Creates the engine. */
    public static Engine createEngine() {
        return new EngineImpl();
    }

    /** Creates a MIDI player. */
    public static MidiPlayer createMidiPlayer() {
        return new MidiPlayer();
    }

    /** Creates the input system. */
    public static InputSystem createInputSystem() {
        return new InputSystem();
    }
}
