/*
 * Implements SystemInfo for a desktop JVM, mainly by running Windows wmic and PowerShell commands
 * and reading their standard output. Each hardware lookup tries a wmic command first and falls
 * back to PowerShell queries only while the value is still empty or unusable. The hardware lookups
 * catch exceptions, so a missing command or failed query gives an empty string rather than an
 * error. Hooks that only matter on mobile, such as system bars, fullscreen and orientation, do
 * nothing here.
 */
package com.synedor.common.utils

import androidx.compose.runtime.Composable
import java.awt.Desktop
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URI
import java.util.Locale
import io.github.logging.core.Logger

class JVMSystemUtils : SystemInfo {

    override fun getBoardSerial(): String {
        var serial = ""

        try {
            // wmic prints a header row above the value, so lines mentioning SerialNumber are
            // dropped and the rest joined; a header plus "ABC123" gives "ABC123".
            val reader = Runtime.getRuntime().exec("wmic baseboard get serialnumber")
                .inputStream.bufferedReader()
            serial = reader.readLines()
                .filter { !it.contains("SerialNumber", ignoreCase = true) }
                .joinToString("")
                .trim()
            reader.close()
        } catch (_: Exception) {}

        // Fall back to other hardware identifiers while the value is missing or a placeholder
        if (isPlaceholderSerial(serial)) {
            try {
                serial = Runtime.getRuntime().exec(
                    arrayOf(
                        "powershell",
                        "-Command",
                        "Get-CimInstance Win32_BaseBoard | Select-Object -ExpandProperty SerialNumber"
                    )
                ).inputStream.bufferedReader().use { it.readText() }.trim()
            } catch (_: Exception) {}
        }

        // The BIOS serial is tried only if the baseboard queries still gave a placeholder.
        if (isPlaceholderSerial(serial)) {
            try {
                serial = Runtime.getRuntime().exec(
                    arrayOf(
                        "powershell",
                        "-Command",
                        "Get-CimInstance Win32_BIOS | Select-Object -ExpandProperty SerialNumber"
                    )
                ).inputStream.bufferedReader().use { it.readText() }.trim()
            } catch (_: Exception) {}
        }

        // Next is the registry MachineGuid, which identifies the Windows installation rather than
        // a piece of hardware.
        if (isPlaceholderSerial(serial)) {
            try {
                serial = Runtime.getRuntime().exec(
                    arrayOf(
                        "powershell",
                        "-Command",
                        "(Get-ItemProperty -Path 'HKLM:\\SOFTWARE\\Microsoft\\Cryptography').MachineGuid"
                    )
                ).inputStream.bufferedReader().use { it.readText() }.trim()
            } catch (_: Exception) {}
        }

        // Last attempt is the system product UUID; if it is also a placeholder, that value,
        // possibly empty, is returned unchanged.
        if (isPlaceholderSerial(serial)) {
            try {
                serial = Runtime.getRuntime().exec(
                    arrayOf(
                        "powershell",
                        "-Command",
                        "Get-CimInstance Win32_ComputerSystemProduct | Select-Object -ExpandProperty UUID"
                    )
                ).inputStream.bufferedReader().use { it.readText() }.trim()
            } catch (_: Exception) {}
        }

        return serial;
    }

    override fun getMacAddress(): String {
        var mac = ""
        try {
            // If no interface matches the local host address or it has no hardware address, the
            // null dereference throws inside the try, so the error is logged and an empty string
            // returned.
            val ip = InetAddress.getLocalHost()
            val network = NetworkInterface.getByInetAddress(ip)
            val macBytes = network.hardwareAddress
            val builder = StringBuilder()
            for (i in macBytes.indices) {
                // Each byte becomes two uppercase hex digits, with a dash after every byte but the
                // last; bytes 0x1A, 0x2B, 0xFF give "1A-2B-FF", since %X on a negative Byte adds
                // 256.
                builder.append(
                    String.format(
                        "%02X%s",
                        macBytes[i],
                        if (i < macBytes.size - 1) "-" else ""
                    )
                )
            }
            mac = builder.toString()
        }
        catch (e: Exception) {
            Logger.c("", e, "")
        }
        return mac.uppercase(Locale.getDefault())
    }

    override fun getManufacturer(): String {
        var manuf = ""
        try {
            // Lines are scanned from the bottom, so trailing blank lines and the "Manufacturer"
            // header are skipped and the last real line is kept.
            manuf = Runtime.getRuntime().exec("wmic computersystem get manufacturer")
                .inputStream.bufferedReader().readText().split("\n").reversed()
                .firstNotNullOfOrNull { line ->
                    val trimmed = line.trim()
                    if (trimmed.isNotEmpty() && !trimmed.contains("Manufacturer", true)) {
                        trimmed
                    } else null
                } ?: ""
        } catch (_: Exception) {}

        // PowerShell runs only when wmic failed, is absent, or printed nothing but the header.
        if (manuf.isEmpty()) {
            try {
                manuf = Runtime.getRuntime().exec(
                    arrayOf(
                        "powershell",
                        "-Command",
                        "Get-CimInstance Win32_ComputerSystem | Select-Object -ExpandProperty Manufacturer"
                    )
                ).inputStream.bufferedReader().readText().trim()
            } catch (_: Exception) {}
        }


        return manuf;
    }

    override fun getModel(): String {
        var model = ""
        try {
            // Same bottom-up scan as getManufacturer, here dropping any line that contains "Model"
            // in any case.
            model = Runtime.getRuntime().exec("wmic computersystem get model")
                .inputStream.bufferedReader().readText().split("\n").reversed()
                .firstNotNullOfOrNull { line ->
                    val trimmed = line.trim()
                    if (trimmed.isNotEmpty() && !trimmed.contains("Model", true)) {
                        trimmed
                    } else null
                } ?: ""
        } catch (_: Exception) {}

        if (model.isEmpty()) {
            try {
                model = Runtime.getRuntime().exec(
                    arrayOf(
                        "powershell",
                        "-Command",
                        "Get-CimInstance Win32_ComputerSystem | Select-Object -ExpandProperty Model"
                    )
                ).inputStream.bufferedReader().readText().trim()
            } catch (_: Exception) {}
        }

        return model;
    }


    override fun exitApp() {
        // Ends the whole JVM immediately with exit status 1.
        System.exit(1)
    }

    /**
     * This and the following display and analytics hooks have no desktop behaviour and are left
     * empty.
     */
    @Composable
    override fun setSystemBarsColor(color: Long) {

    }

    @Composable
    override fun setSystemBarsVisible(statusBarVisible: Boolean, navigationBarVisible: Boolean, isLight: Boolean) {

    }

    override fun getLanguageTag(): String {
        return Locale.getDefault().toLanguageTag()
    }

    override fun getNetworkType(): String {
        // Fixed value; no network detection is done.
        return "ethernet"
    }

    override fun openUrl(value: String) {
        // Does nothing when the Desktop API is unsupported, such as in a headless JVM; a malformed
        // value makes URI throw to the caller.
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            desktop.browse(URI(value))
        }
    }

    override fun logEvent(type: String, value: String) {

    }

    override fun setFullscreen(fullscreen: Boolean) {

    }

    override fun setOrientation(orientation: ScreenOrientation) {
    }

    // Blank, "NONE", OEM filler and all-zero / all-F values count as no serial
    private fun isPlaceholderSerial(serial: String?): Boolean {
        if (serial.isNullOrBlank()) return true
        // The blank check comes first, so serial is known to be non-null here and is compared in
        // upper case.
        val s = serial.trim().uppercase(Locale.ROOT)
        // "NONE", "To be filled by O.E.M.", "0000-0000" and "FFFFFFFF" all count as placeholders,
        // as does a string made only of dashes.
        return s == "NONE" ||
            s.contains("O.E.M") ||
            s.all { it == '0' || it == '-' } ||
            s.all { it == 'F' || it == '-' }
    }

}
