package com.welviro.dmi;

import java.util.Arrays;

/**
 * Reads DMI advertisements; the layout is described in Dmi_BroadcastContent.
 */
public class Dmi_BroadcastReceiver {

    /**
     * Takes the manufacturer data from the payload version byte on. Returns null when it is not a
     * DMI advertisement of the expected length; bytes past the 24 are ignored.
     */
    public static Dmi_BroadcastContent createFromAdvertisement(byte[] advertisement) {
        if (advertisement == null || advertisement.length < Dmi_BroadcastContent.LENGTH
                || advertisement[0] != Dmi_BroadcastContent.PAYLOAD_VERSION) {
            return null;
        }
        return new Dmi_BroadcastContent(Arrays.copyOf(advertisement, Dmi_BroadcastContent.LENGTH));
    }
}
