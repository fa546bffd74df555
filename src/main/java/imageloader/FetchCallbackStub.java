package imageloader;

/**
 * Declares no members of its own, so it behaves exactly as Energies.Callback.
 */
public class FetchCallbackStub extends Energies.Callback {
}
