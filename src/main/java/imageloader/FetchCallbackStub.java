package imageloader;

/**
 * Declares no members of its own, so it behaves exactly as ImageFetcher.Callback.
 */
public class FetchCallbackStub extends ImageFetcher.Callback {
}
