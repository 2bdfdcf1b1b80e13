// Stand-in for Facebook Audience Network 4.x (com.facebook.ads.Ad), which no registry serves at that version.
package com.facebook.ads;

/**
 * An ad of the SDK.
 */
public interface Ad {
}
