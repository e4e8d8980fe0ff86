/*
 * Value type for a USB vendor and product id pair, usable as a map key or in a set.
 */
package com.galdazo.stella.bio.driver.usb;

/**
 * A USB vendor/product pair, compared by value.
 */
public class UsbDevId {
    private final int vendorId;
    private final int productId;

    public UsbDevId(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UsbDevId)) return false;
        UsbDevId other = (UsbDevId) o;
        return vendorId == other.vendorId && productId == other.productId;
    }

    @Override
    public int hashCode() {
        // Equal pairs give equal hashes. Example: vendor 1 and product 2 give 65538.
        return vendorId * 65536 + productId;
    }
}
