// Stand-in for a travel document's chip (the ICAO 9303 eMRTD application), a device that can't be
// had here. It answers APDUs as such a chip does: the application is selected, Basic Access Control
// opens a session with keys derived from the document's MRZ, and then its files are read under
// secure messaging. It holds only the MRZ data group (DG1), made from the data a run gives it.
package com.lordabex.onboarding.stubchip

import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.params.KeyParameter
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

open class DocumentChip(mrz: MRZInfo) {
    private val files = mapOf(0x0101 to DG1File(mrz).encoded)
    private val random = SecureRandom()
    private val accessSeed = keySeed(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
    private var appletSelected = false
    private var challenge: ByteArray? = null
    private var sessionEnc: ByteArray? = null
    private var sessionMac: ByteArray? = null
    private var ssc = ByteArray(8)
    private var selectedFile: ByteArray? = null

    /** Answers one command APDU with its response APDU (data and status word). */
    open fun transceive(command: ByteArray): ByteArray {
        val cla = command[0].toInt() and 0xFF
        if (cla and 0x0C == 0x0C) return secured(command)
        val (ins, p1, data) = Triple(command[1].toInt() and 0xFF, command[2].toInt() and 0xFF, body(command))
        return when {
            ins == 0xA4 && p1 == 0x04 -> {
                appletSelected = data.contentEquals(APPLET)
                sessionEnc = null
                sessionMac = null
                if (appletSelected) SW_OK else SW_NOT_FOUND
            }
            !appletSelected -> SW_NOT_FOUND
            ins == 0x84 -> ByteArray(8).also { random.nextBytes(it); challenge = it } + SW_OK
            ins == 0x82 -> authenticate(data)
            else -> SW_SECURITY
        }
    }

    /** The command's data field (short APDUs: CLA INS P1 P2 [Lc data] [Le]). */
    private fun body(command: ByteArray): ByteArray {
        if (command.size <= 5) return ByteArray(0)
        val length = command[4].toInt() and 0xFF
        return command.copyOfRange(5, 5 + length)
    }

    /** EXTERNAL AUTHENTICATE of Basic Access Control: checks the reader knows the MRZ, then opens a session. */
    private fun authenticate(data: ByteArray): ByteArray {
        val keyEnc = deriveKey(accessSeed, 1)
        val keyMac = deriveKey(accessSeed, 2)
        val rndIc = challenge ?: return SW_SECURITY
        challenge = null
        if (data.size != 40) return SW_WRONG_LENGTH
        val cryptogram = data.copyOfRange(0, 32)
        if (!mac(keyMac, pad(cryptogram)).contentEquals(data.copyOfRange(32, 40))) return SW_AUTH_FAILED
        val plain = crypt(Cipher.DECRYPT_MODE, keyEnc, cryptogram)
        val rndIfd = plain.copyOfRange(0, 8)
        if (!plain.copyOfRange(8, 16).contentEquals(rndIc)) return SW_AUTH_FAILED
        val kIfd = plain.copyOfRange(16, 32)
        val kIc = ByteArray(16).also { random.nextBytes(it) }
        val answer = crypt(Cipher.ENCRYPT_MODE, keyEnc, rndIc + rndIfd + kIc)
        val seed = ByteArray(16) { (kIfd[it].toInt() xor kIc[it].toInt()).toByte() }
        sessionEnc = deriveKey(seed, 1)
        sessionMac = deriveKey(seed, 2)
        ssc = rndIc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)
        return answer + mac(keyMac, pad(answer)) + SW_OK
    }

    /** A command under secure messaging: its MAC is checked, its data decrypted, and the answer protected alike. */
    private fun secured(command: ByteArray): ByteArray {
        val enc = sessionEnc ?: return SW_SECURITY
        val macKey = sessionMac!!
        val objects = tlvs(body(command))
        increment()
        val header = pad(byteArrayOf(command[0], command[1], command[2], command[3]))
        val protectedPart = (objects[0x87]?.let { tlv(0x87, it) } ?: ByteArray(0)) + (objects[0x97]?.let { tlv(0x97, it) } ?: ByteArray(0))
        // On a bad MAC this keeps the session keys, so later protected commands are still checked
        // against them. An ICAO 9303 chip instead ends secure messaging on such an error, and the
        // reader must run BAC again.
        if (!mac(macKey, pad(ssc + header + protectedPart)).contentEquals(objects[0x8E])) return SW_SM_WRONG
        val data = objects[0x87]?.let { unpad(crypt(Cipher.DECRYPT_MODE, enc, it.copyOfRange(1, it.size))) } ?: ByteArray(0)
        val le = objects[0x97]?.fold(0) { value, byte -> (value shl 8) or (byte.toInt() and 0xFF) }?.let { if (it == 0) 256 else it } ?: 0
        val (answer, status) = plain(command[1].toInt() and 0xFF, command[2].toInt() and 0xFF, command[3].toInt() and 0xFF, data, le)
        increment()
        val do87 = if (answer.isNotEmpty()) tlv(0x87, byteArrayOf(1) + crypt(Cipher.ENCRYPT_MODE, enc, pad(answer))) else ByteArray(0)
        val do99 = tlv(0x99, status)
        return do87 + do99 + tlv(0x8E, mac(macKey, pad(ssc + do87 + do99))) + status
    }

    /** SELECT FILE by its identifier, and READ BINARY from the selected file. */
    private fun plain(ins: Int, p1: Int, p2: Int, data: ByteArray, le: Int): Pair<ByteArray, ByteArray> = when (ins) {
        0xA4 -> {
            // The file is found from the two data bytes alone, and P1 and P2 are not read. In ISO
            // 7816-4, P1 sets what the data names (a file identifier, a path or an application
            // name).
            selectedFile = if (data.size == 2) files[((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)] else null
            Pair(ByteArray(0), if (selectedFile != null) SW_OK else SW_NOT_FOUND)
        }
        0xB0 -> {
            val file = selectedFile
            // In ISO 7816-4 READ BINARY, a set bit 8 in P1 names a file by the short identifier in
            // P1's low bits and uses P2 as the offset. Here that bit is dropped and the rest
            // counts toward the offset into the selected file. So P1 0x81, P2 0x00, meant to read
            // DG1 from its start, reads offset 256 of whatever file is selected.
            val offset = ((p1 and 0x7F) shl 8) or p2
            if (file == null) Pair(ByteArray(0), SW_NOT_FOUND)
            else if (offset >= file.size) Pair(ByteArray(0), SW_WRONG_OFFSET)
            else Pair(file.copyOfRange(offset, minOf(file.size, offset + le)), SW_OK)
        }
        else -> Pair(ByteArray(0), SW_UNKNOWN_INS)
    }

    private fun increment() {
        for (i in 7 downTo 0) {
            ssc[i] = (ssc[i] + 1).toByte()
            if (ssc[i].toInt() != 0) break
        }
    }

    companion object {
        private val APPLET = byteArrayOf(0xA0.toByte(), 0, 0, 2, 0x47, 0x10, 1)
        private val SW_OK = byteArrayOf(0x90.toByte(), 0)
        private val SW_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val SW_SECURITY = byteArrayOf(0x69, 0x82.toByte())
        private val SW_AUTH_FAILED = byteArrayOf(0x63, 0)
        private val SW_SM_WRONG = byteArrayOf(0x69, 0x88.toByte())
        private val SW_WRONG_LENGTH = byteArrayOf(0x67, 0)
        private val SW_WRONG_OFFSET = byteArrayOf(0x6B, 0)
        private val SW_UNKNOWN_INS = byteArrayOf(0x6D, 0)

        /** The BAC key seed: the first 16 bytes of SHA-1 over the number, birth and expiry dates with their check digits. */
        fun keySeed(number: String, birth: String, expiry: String): ByteArray {
            val paddedNumber = number.padEnd(9, '<')
            val info = paddedNumber + checkDigit(paddedNumber) + birth + checkDigit(birth) + expiry + checkDigit(expiry)
            return MessageDigest.getInstance("SHA-1").digest(info.toByteArray()).copyOf(16)
        }

        private fun checkDigit(text: String): Int = text.mapIndexed { i, c ->
            val value = when (c) { in '0'..'9' -> c - '0'; in 'A'..'Z' -> c - 'A' + 10; else -> 0 }
            value * intArrayOf(7, 3, 1)[i % 3]
        }.sum() % 10

        /** A two-key 3DES key from [seed]: counter 1 for encryption, 2 for MAC. */
        fun deriveKey(seed: ByteArray, counter: Int): ByteArray =
            MessageDigest.getInstance("SHA-1").digest(seed + byteArrayOf(0, 0, 0, counter.toByte())).copyOf(16)

        private fun crypt(mode: Int, key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("DESede/CBC/NoPadding")
            cipher.init(mode, SecretKeySpec(key + key.copyOf(8), "DESede"), IvParameterSpec(ByteArray(8)))
            return cipher.doFinal(data)
        }

        /** The ISO 9797-1 algorithm 3 MAC (DES) of already padded data. */
        private fun mac(key: ByteArray, data: ByteArray): ByteArray {
            val mac = ISO9797Alg3Mac(DESEngine())
            mac.init(KeyParameter(key))
            mac.update(data, 0, data.size)
            return ByteArray(8).also { mac.doFinal(it, 0) }
        }

        private fun pad(data: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(data)
            out.write(0x80)
            while (out.size() % 8 != 0) out.write(0)
            return out.toByteArray()
        }

        private fun unpad(data: ByteArray): ByteArray = data.copyOf(data.indexOfLast { it == 0x80.toByte() }.coerceAtLeast(0))

        private fun tlv(tag: Int, value: ByteArray): ByteArray {
            val length = when {
                value.size < 0x80 -> byteArrayOf(value.size.toByte())
                value.size < 0x100 -> byteArrayOf(0x81.toByte(), value.size.toByte())
                else -> byteArrayOf(0x82.toByte(), (value.size shr 8).toByte(), value.size.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + value
        }

        private fun tlvs(data: ByteArray): Map<Int, ByteArray> {
            val objects = HashMap<Int, ByteArray>()
            var i = 0
            while (i < data.size) {
                val tag = data[i++].toInt() and 0xFF
                var length = data[i++].toInt() and 0xFF
                if (length == 0x81) length = data[i++].toInt() and 0xFF
                else if (length == 0x82) { length = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF); i += 2 }
                objects[tag] = data.copyOfRange(i, i + length)
                i += length
            }
            return objects
        }
    }
}
