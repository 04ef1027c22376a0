// Stand-in for the phone's NFC link to a chip held to it (android.nfc.tech.IsoDep), a device that
// Robolectric only answers with canned bytes. Registered for every Robolectric run in
// robolectric.properties: what the reader sends reaches the DocumentChip that the run presents.
package com.lordabex.onboarding.stubchip

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ChipIsoDepShadow : ShadowIsoDep() {
    /**
     * Skips the connect() check; the real IsoDep throws IllegalStateException when not connected.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip!!.transceive(data)

    companion object {
        /** The chip held to the phone. */
        var chip: DocumentChip? = null
    }
}
