package net.vallara.ads.interstitialad;

/**
 * The interstitial ads' loading side; only its listener type is used in this tree.
 */
public class InterstitialAdLoader {

    /** Told of interstitial loads; every method is optional, none is declared yet. */
    public interface Listener {
    }
}
