// Stand-in for Amazon's DTB (Transparent Ad Marketplace) SDK, which no registry serves at the version these slices come from.
package com.amazon.device.ads;

/**
 * One slot of a bid request.
 */
class AdSlot {
    private int slotNumber;

    /** A slot of the controller with the options. */
    AdSlot(AdController controller, AdTargetingOptions options) {
    }

    /** Sets the slot's number. */
    void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    /** The slot's number. */
    int getSlotNumber() {
        return slotNumber;
    }
}
