package net.vallara.ads.interstitialad;

/**
 * The interstitial ads' loading side; only its listener type is used in this tree.
 */
public class a_2 {

    /** Told of interstitial loads; every method is optional, none is declared yet. */
    public interface a_3 {
    }
}
