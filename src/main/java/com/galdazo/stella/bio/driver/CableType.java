package com.galdazo.stella.bio.driver;

/**
 * Identifies the type of connected sensing cable.
 */
public enum CableType {
    /**
     * The first argument becomes the only entry of typeIds. The two arrays list which channel ids
     * are on the cable (external) and which are on the device (internal).
     */
    NOT_DETECTED(-2, new int[0], new int[0]),
    UNKNOWN(-1, new int[0], new int[0]),
    DEFAULT(0, new int[] {0, 1, 2, 3, 4, 5}, new int[0]),
    CABLE_2_0(3, new int[]{0, 1}, new int[0]),
    CABLE_1_1(1, new int[]{1}, new int[]{0}),
    CABLE_5_1(5, new int[]{0, 1, 2, 3, 5}, new int[]{4}),
    CABLE_6_0(7, new int[] {0, 1, 2, 3, 4, 5}, new int[0]);

    public final int[] typeIds;
    public final int[] externalChannels;
    public final int[] internalChannels;

    CableType(int typeId, int[] externalChannels, int[] internalChannels) {
        this.typeIds = new int[] {typeId};
        this.externalChannels = externalChannels;
        this.internalChannels = internalChannels;
    }

    /**
     * Returns the cable type corresponding to a given type ID number.
     *
     * @param typeId
     *         the cable type ID number
     *
     * @return the corresponding cable type
     */
    public static CableType fromTypeId(int typeId) {
        // Scans constants in declaration order, so the first constant whose typeIds contains the
        // id wins.
        for (CableType type : CableType.values()) {
            for (int id : type.typeIds) {
                if (id == typeId) {
                    return type;
                }
            }
        }

        // Any unlisted id maps to UNKNOWN, never null.
        return UNKNOWN;
    }

    /**
     * Returns the first type ID of the cable type.
     *
     * @return the first type ID of the cable type
     */
    public int getTypeId() {
        return typeIds[0];
    }
}
