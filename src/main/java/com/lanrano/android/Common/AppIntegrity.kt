/*
 * Collects device and app integrity signals through a singleton obtained from getInstance: a
 * weighted root score, a staged emulator classification, the app's signing-certificate hash,
 * debuggable and ADB flags, the installer package and Play services status, each returned as an
 * underscore-joined string or a Boolean. Root checks probe files, `which` and `getprop` through
 * child processes and add fixed weights. Emulator checks first look for named patterns in Build
 * fields, files and properties, then fall back to adding up weaker heuristics, and both scores are
 * compared with the same weightThreshold. The Play Integrity path keeps state across calls: the
 * first successful prepare stores the token provider and sets isGoogleIntegrityReady, and later
 * requests reuse it. Nearly every probe catches its own exceptions and reports a negative or an
 * error marker instead of throwing, and several methods take their context from PlatformManager's
 * main activity.
 */
package com.lanrano.android.Common

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import com.lanrano.android.Common.Platform.PlatformManager
import java.io.File
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

class AppIntegrity private constructor() {

    /**
     * Status codes passed back through the integrity callbacks: SUCCESS is 0, and MANUAL_FAIL
     * (-200) marks failures raised here rather than by the integrity library, so callers can tell
     * them apart from StandardIntegrityException codes.
     */
    private enum class StandardIntegrityStatus(val code: Int) {
        MANUAL_FAIL(-200),
        SUCCESS(0),
    }

    /**
     * Set only in the prepare success listener and never cleared, so once it is true every later
     * requestPlayIntegrity skips preparation and reuses integrityTokenProvider, even when a
     * different cloud project number is passed.
     */
    private var isGoogleIntegrityReady = false
    /**
     * Created anew on each prepare attempt until one succeeds; it is lateinit, so it must only be
     * read after createStandardPlayIntegrityManager has assigned it.
     */
    private lateinit var standardPlayIntegrityManager: StandardIntegrityManager
    /**
     * Assigned only in the prepare success listener, together with isGoogleIntegrityReady;
     * getStandardIntegrityTokenTask reads it, which is why that method is only reached from the
     * success branch of requestPlayIntegrity.
     */
    private lateinit var integrityTokenProvider: StandardIntegrityTokenProvider

    // Score threshold shared by root and emulator detection
    private val weightThreshold = 15
    /**
     * any() stops at the first path that exists, and a single hit is worth 10 points in
     * computeRootRiskScore.
     */
    private fun hasSuInKnownPaths(): Boolean {
        val paths = arrayOf(
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/bin/su",
            "/system/bin/.ext/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/system/usr/we-need-root/su",
            "/system/xbin/su",
            "/cache/su",
            "/data/su",
            "/dev/su"
        )
        return paths.any { File(it).exists() }
    }

    /**
     * Runs `which su` as a child process and treats any non-blank first output line as a hit.
     * Empty output gives a null line and so false, and any exception, including failure to start
     * the process, is logged and reported as false.
     */
    private fun hasSuInPath(): Boolean {
        return try {
            // The array form passes "su" as a separate argument; only the first output line is
            // read before the process is destroyed.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val reader = process.inputStream.bufferedReader()
            val result = reader.readLine()
            reader.close()
            process.destroy()
            result != null && result.isNotBlank()
        } catch (e: Exception) {
            Debug.Error(TAG, "hasSuInPath encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Same existence scan as hasSuInKnownPaths over a second path list; a hit adds 10 to the root
     * score.
     */
    private fun hasMagiskInKnownPaths(): Boolean {
        val paths = arrayOf(
            "/data/local/bin/magisk",
            "/data/local/xbin/magisk",
            "/sbin/magisk",
            "/system/bin/magisk",
            "/system/xbin/magisk",
            "/cache/magisk",
            "/data/adb/magisk",
            "/data/magisk"
        )
        return paths.any { File(it).exists() }
    }

    /**
     * Mirrors hasSuInPath for the magisk binary: a non-blank first line from `which magisk` is a
     * hit, and errors count as no hit.
     */
    private fun hasMagiskInPath(): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(arrayOf("which", "magisk"))
            val reader = process.inputStream.bufferedReader()
            val result = reader.readLine()
            reader.close()
            process.destroy()
            result != null && result.isNotBlank()
        } catch (e: Exception) {
            Debug.Error(TAG, "hasMagiskInPath encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Combines file checks with one getprop read; the || chain stops at the first true, so the
     * property process only starts when the two earlier files are missing.
     */
    private fun hasKernelSU(): Boolean {
        return try {
            File("/data/local/bin/ksud").exists() ||
                    File("/system/bin/ksu").exists() ||
                    getSystemProperty("ro.ksu.version")?.isNotBlank() == true ||
                    File("/sys/kernel/ksu").exists() ||
                    File("/proc/ksu").exists() ||
                    File("/dev/ksu").exists()
        } catch (e: Exception) {
            Debug.Error(TAG, "hasKernelSU encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Same short-circuit pattern as hasKernelSU: files first, then a getprop lookup, then more
     * files, and any one of them gives true.
     */
    private fun hasApatch(): Boolean {
        return try {
            File("/data/local/bin/apd").exists() ||
                    File("/system/bin/ap").exists() ||
                    getSystemProperty("ro.apatch.version")?.isNotBlank() == true ||
                    File("/data/adb/ap").exists() ||
                    File("/proc/apatch").exists()
        } catch (e: Exception) {
            Debug.Error(TAG, "hasApatch encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Build.TAGS may be null, and the == true comparison turns that null into false.
     */
    private fun hasTestKeys(): Boolean {
        return Build.TAGS?.contains("test-keys") == true
    }

    /**
     * True when either property has the listed value; a null from getSystemProperty matches
     * neither string, so a failed read counts as no hit.
     */
    private fun hasInsecureSystemProps(): Boolean {
        return try {
            getSystemProperty("ro.debuggable") == "1" || getSystemProperty("ro.secure") == "0"
        } catch (e: Exception) {
            Debug.Error(TAG, "hasInsecureSystemProps encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Reads the whole `mount` output and splits each line on single spaces, taking the second
     * field as the mount point and the fourth as the options. Example: the line "dev /system ext4
     * rw,relatime 0 0" gives parts[1] "/system" and parts[3] "rw,relatime", which contains "rw",
     * so the result is true; a line with fewer than four fields is skipped. The platform's own
     * form, "dev on /system type ext4 (rw,relatime)", is read the same once its "on" and "type"
     * words are dropped.
     */
    private fun hasProtectedMountRw(): Boolean {
        return try {
            val process = Runtime.getRuntime().exec("mount")
            val reader = process.inputStream.bufferedReader()
            val mountOutput = reader.readText()
            reader.close()
            process.destroy()

            // Mount points are compared whole, ignoring case, so "/system" does not match a line
            // whose mount point is "/system_ext".
            val protectedPaths = arrayOf("/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")
            protectedPaths.any { path ->
                mountOutput.lines().any { line ->
                    val parts = line.replaceFirst(" on ", " ").replaceFirst(" type ", " ").split(" ")
                    // contains("rw") is a substring test on the options field, not a match on one
                    // exact option.
                    parts.size >= 4 && parts[1].equals(path, ignoreCase = true) && parts[3].contains("rw")
                }
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "hasProtectedMountRw encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Checks hidden-directory and log traces, worth 8 in the root score; any single existing path
     * is enough.
     */
    private fun hasMagiskTraces(): Boolean {
        return try {
            File("/sbin/.magisk").exists() ||
                    File("/dev/.magisk").exists() ||
                    File("/data/adb/magisk").exists() ||
                    File("/cache/magisk.log").exists()
        } catch (e: Exception) {
            Debug.Error(TAG, "hasMagiskTraces encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * True when getprop reports "1" for the zygisk property or the module directory exists; the
     * directory check only runs when the property test fails.
     */
    private fun hasZygisk(): Boolean {
        return try {
            getSystemProperty("ro.magisk.zygisk") == "1" || File("/data/adb/modules/zygisk").exists()
        } catch (e: Exception) {
            Debug.Error(TAG, "hasZygisk encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Adds fixed weights from independent checks: 10 each for the six binary probes, 8 for each
     * trace check, 6 for test-keys and 4 for each of the two weaker signals. Example: su in a
     * known path (10) plus test-keys (6) gives 16, which meets weightThreshold 15, while insecure
     * props (4) plus a writable mount (4) gives only 8. Every check runs on each call, so one call
     * can start several child processes.
     */
    private fun computeRootRiskScore(): Int {
        var score = 0
        try {
            if (hasSuInKnownPaths()) score += 10
            if (hasSuInPath()) score += 10
            if (hasMagiskInKnownPaths()) score += 10
            if (hasMagiskInPath()) score += 10
            if (hasKernelSU()) score += 10
            if (hasApatch()) score += 10
            if (hasTestKeys()) score += 6
            if (hasInsecureSystemProps()) score += 4
            if (hasProtectedMountRw()) score += 4
            if (hasMagiskTraces()) score += 8
            if (hasZygisk()) score += 8
        } catch (e: Exception) {
            Debug.Error(TAG, "computeRootRiskScore encountered unexpected exception: ${e.message}")
        }
        return score
    }
    
    // Returns the first root indicator found
    private fun getRootingInfo(): String {
        // Reports the first indicator it finds, walking a fixed order: its own path table, then
        // test-keys, then a `which su` run only on release-keys builds. Its path table differs
        // from the scoring checks, so a device can reach weightThreshold in computeRootRiskScore
        // and still get NOT_ROOTED here, which getRootCheckResult then uses as the method name.
        return try {
            val rootIndicators = listOf(
                "/system/bin/su" to "SYSTEM_BIN_SU",
                "/system/xbin/su" to "SYSTEM_XBIN_SU",
                "/sbin/su" to "SBIN_SU",
                "/system/su" to "SYSTEM_SU",
                "/system/bin/.ext/.su" to "HIDDEN_SU",
                "/system/usr/we-need-root/su-backup" to "BACKUP_SU",
                "/system/xbin/mu" to "MU_BINARY",
                "/system/xbin/busybox" to "BUSYBOX"
            )
            
            // Check file-based indicators
            for ((path, method) in rootIndicators) {
                // A failure on one path is logged and the loop moves on to the next path instead
                // of ending the scan.
                try {
                    if (File(path).exists()) {
                        return method
                    }
                } catch (e: Exception) {
                    Debug.Error(TAG, "Error checking SU path $path: ${e.message}")
                }
            }
            
            // Check build tags (additional indicator)
            if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
                return "TEST_KEYS"
            }
            
            // Check su command using Runtime API
            if (Build.TAGS != null && Build.TAGS.contains("release-keys")) {
                // Unlike hasSuInPath, this run reads all of the output and trims it, so
                // whitespace-only output counts as not found; a build whose tags contain neither
                // marker skips this step.
                try {
                    val process = Runtime.getRuntime().exec("which su")
                    val reader = process.inputStream.bufferedReader()
                    val input = reader.readText()
                    reader.close()
                    process.destroy()
                    if (input.trim().isNotEmpty()) {
                        return "SU_COMMAND_FOUND"
                    }
                } catch (e: Exception) {
                    // Command execution failed - this is normal for non-rooted devices
                    Debug.Log(TAG, "SU command check failed (normal): ${e.message}")
                }
            }
            
            "NOT_ROOTED"
        } catch (e: Exception) {
            // Errors outside the per-path guard give ERROR_DETECTION, which getRootCheckResult
            // embeds in place of a method name.
            Debug.Log(TAG, "Exception in detectRootingInfo: ${e.message}")
            "ERROR_DETECTION"
        }
    }



    // ========== EMULATOR DETECTION ==========
    
    // Returns the detected emulator name, or the device model if none is detected
    private fun getEmulatorInfo(): String {
        // Runs the stages from the most specific to the broadest and returns the first name found:
        // Build fields, then files, then getprop properties, then the weighted heuristics, and
        // finally the device model. Every named stage reports a miss as NOT_EMULATOR, so a new
        // stage must use that same marker to be passed over. Example: a device whose only signals
        // are an x86 ABI (10) and an "Android" operator name (5) reaches the weight stage, scores
        // 15 and returns UNKNOWN_EMULATOR.
        return try {
            // Pattern-based immediate detection for common emulators
            val patternBasedResult = getEmulatorNameByBuildProperties()
            if (patternBasedResult != "NOT_EMULATOR") {
                return patternBasedResult
            }
            
            // File-based immediate detection for emulator-specific files
            val fileBasedResult = getEmulatorNameByFiles()
            if (fileBasedResult != "NOT_EMULATOR") {
                return fileBasedResult
            }
            
            // Property-based immediate detection for system properties
            val propertyBasedResult = getEmulatorNameByProperties()
            if (propertyBasedResult != "NOT_EMULATOR") {
                return propertyBasedResult
            }
            
            // Weight-based comprehensive detection for advanced/unknown emulators
            val isEmulatorByWeight = isEmulatorByWeight()
            Debug.Log(TAG, "Weight-based detection result: $isEmulatorByWeight")
            if (isEmulatorByWeight) {
                Debug.Log(TAG, "Emulator detected by WEIGHT method: UNKNOWN_EMULATOR")
                return "UNKNOWN_EMULATOR"
            }
            
            // If no emulator detected, return actual device model
            val deviceModel = Build.MODEL
            // A real device returns its raw model rather than a marker, so isRunningOnEmulator
            // relies on knownEmulatorNames to tell the two apart.
            Debug.Log(TAG, "No emulator detected - Real device: $deviceModel")
            deviceModel ?: "UNKNOWN_DEVICE"
        } catch (e: Exception) {
            // Any exception yields ERROR_DETECTION, which is not in knownEmulatorNames, so
            // isRunningOnEmulator treats a failed detection as a real device.
            Debug.Log(TAG, "Error detecting emulator info: ${e.message}")
            "ERROR_DETECTION"
        }
    }

    /**
     * Detect emulators by checking for specific files and directories
     * Returns specific emulator names or "NOT_EMULATOR" if no emulator files are found
     */
    private fun getEmulatorNameByFiles(): String {
        // Check game emulators first - return immediately when detected
        if (hasFiles(arrayOf("/data/bluestacks.prop", "/mnt/windows/BstSharedFolder"))) {
            return "BLUESTACKS"
        }
        
        if (hasFiles(arrayOf("/system/bin/nox-prop", "/system/lib/libnoxd.so", "/system/bin/microvirtd"))) {
            return "NOXPLAYER"
        }
        
        if (hasFiles(arrayOf("/system/bin/microvirt-prop", "/system/lib/libdroid4x.so"))) {
            return "MEMU"
        }
        
        if (hasFiles(arrayOf("/dev/socket/genyd", "/dev/socket/baseband_genyd"))) {
            return "GENYMOTION"
        }
        
        // The generic qemu files are checked last, so a named emulator found above wins over the
        // generic label.
        if (hasFiles(arrayOf("/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so", "/system/bin/qemu-props"))) {
            return "QEMU_EMULATOR"
        }
        
        // No emulator-specific files detected
        return "NOT_EMULATOR"
    }

    /**
     * Detect emulators by analyzing system properties and service information
     * Returns specific emulator names or "NOT_EMULATOR" if no emulator properties are found
     */
    private fun getEmulatorNameByProperties(): String {
        // Check for BlueStacks
        if (hasSystemProperty("ro.bluestacks.version") || hasSystemProperty("ro.bstats.version")) {
            return "BLUESTACKS"
        }
        
        // Check for NoxPlayer
        if (hasSystemProperty("ro.nox.version") || hasSystemProperty("ro.microvirt.version")) {
            return "NOXPLAYER"
        }
        
        // Check for MEmu
        if (hasSystemProperty("ro.memu.version") || hasSystemProperty("ro.memuplay.version")) {
            return "MEMU"
        }
        
        // Check for Genymotion
        if (hasSystemProperty("ro.genymotion.version")) {
            return "GENYMOTION"
        }
        
        // Check for QEMU emulators
        val kernelQemu = getSystemProperty("ro.kernel.qemu")
        val qemuVersion = getSystemProperty("ro.qemu.version")
        // QEMU is reported when ro.kernel.qemu is exactly "1" or when ro.qemu.version holds any
        // non-blank value other than "0"; a version of "0" or a null read gives no hit here.
        if (kernelQemu == "1" || (!qemuVersion.isNullOrBlank() && qemuVersion != "0")) {
            return "QEMU_EMULATOR"
        }
        
        // No emulator properties detected
        return "NOT_EMULATOR"
    }
    // Centralized list of known emulator names
    private val knownEmulatorNames = arrayOf(
        "BLUESTACKS",
        "NOXPLAYER",
        "MEMU",
        "LDPLAYER",
        "ANDY",
        "GENYMOTION",
        "ANDROID_STUDIO_EMULATOR",
        "QEMU_EMULATOR",
        "GENERIC_EMULATOR",
        "UNKNOWN_EMULATOR",
        "NO_RADIO_EMULATOR"
    )

    /**
     * Tests membership in knownEmulatorNames, and each call reruns the whole getEmulatorInfo
     * chain, including its child processes and weight checks. Only names listed in that array
     * count, so a new name returned by a detector must also be added there.
     */
    private fun isRunningOnEmulator(): Boolean {
        return getEmulatorInfo() in knownEmulatorNames
    }

    // ========== APP SIGNATURE VERIFICATION ==========
    
    private fun getSignatureHash(signature: Signature): String {
        // Hashes the raw encoded certificate with SHA-256 and writes each of the 32 digest bytes
        // as two uppercase hex digits joined by underscores, giving 95 characters. Example: digest
        // bytes 0x0A and 0xFF would start the string as "0A_FF". Empty certificate bytes or a
        // failure return a marker instead of a hash.
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            val bytes = signature.toByteArray()
            if (bytes == null || bytes.isEmpty()) return "EMPTY_SIGNATURE"
            md.update(bytes)
            val digest = md.digest()

            // Convert to hex string with underscore separators
            digest.joinToString("_") { "%02X".format(it) }
        } catch (e: Exception) {
            Debug.Error(TAG, "getSignatureHash encountered unexpected exception: ${e.message}")
            "ERROR_HASH_GENERATION"
        }
    }
    
    /**
     * Reads signatures through the deprecated GET_SIGNATURES flag and builds "VALID_" plus the
     * hash of the first signature in the array. getSignatureHash catches its own errors, so
     * whenever the array is non-empty the loop returns on its first pass. An outer failure becomes
     * ERROR_ plus the message with spaces replaced; for example "Name not found" becomes
     * "ERROR_Name_not_found".
     */
    private fun verifyAppSignature(context: Context): String {
        return try {
            val packageManager = context.packageManager ?: return "ERROR_NO_PACKAGE_MANAGER"
            val packageName = context.packageName ?: return "ERROR_NO_PACKAGE_NAME"
            // A blank package name can't be looked up, so it gets the same marker as a missing
            // one.
            if (packageName.isBlank()) return "ERROR_NO_PACKAGE_NAME"
            @Suppress("DEPRECATION")
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)

            @Suppress("DEPRECATION")
            val signatures = packageInfo?.signatures
            
            // A null array and an empty array both map to the same invalid marker.
            if (signatures == null || signatures.isEmpty()) {
                return "INVALID_No_Signatures_Found"
            }
            
            // Get current signature hash
            for (signature in signatures) {
                try {
                    // Get the hash of the current app signature
                    val currentSignatureHash = getSignatureHash(signature)
                    Debug.Log(TAG, "Current signature hash: $currentSignatureHash")
                    return "VALID_$currentSignatureHash"
                } catch (e: Exception) {
                    Debug.Error(TAG, "verifyAppSignature getSignatureHash(signature) encountered unexpected exception: ${e.message}")
                }
            }
            
            // If we can't get signature hash, consider it invalid
            "INVALID_Signature_Processing_Failed"
        } catch (e: Exception) {
            Debug.Error(TAG, "verifyAppSignature encountered unexpected exception: ${e.message}")
            "ERROR_${e.message?.replace(" ", "_") ?: "Unknown"}"
        }
    }

    // ========== BUILD TYPE AND ADB INFORMATION ==========
    
    fun getBuildTypeWithAdbEnabled(): String {
        // Reads the debuggable flag from the main activity's ApplicationInfo and the ADB setting
        // through Settings.Secure.getInt, then maps the two Booleans to one of four fixed strings.
        // Each read falls back to false on its own, so a failed ADB read on a debuggable build
        // still yields Debug_true_ADB_false rather than an error. Only failures outside both
        // reads, such as getting the activity, give ERROR_EXCEPTION.
        return try {
            val context = PlatformManager.getMainActivity()
            
            // Check if app is debuggable - default to false only if calculation fails
            val isDebuggable = try {
                val applicationInfo = context.applicationInfo
                ((applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            } catch (e: Exception) {
                Debug.Error(TAG, "getBuildTypeWithAdbEnabled applicationInfo encountered unexpected exception: ${e.message}")
                false
            }
            
            // Check if ADB is enabled - default to false only if calculation fails
            val isAdbEnabled = try {
                // The default 0 is used when the setting is absent, and only the value 1 counts as
                // enabled.
                Settings.Secure.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
            } catch (e: Exception) {
                Debug.Error(TAG, "getBuildTypeWithAdbEnabled Secure.getInt encountered unexpected exception: ${e.message}")
                false
            }
            
            // Return formatted string based on debuggable and ADB status
            if (isDebuggable && isAdbEnabled) {
                "Debug_true_ADB_true"
            } else if (isDebuggable && !isAdbEnabled) {
                "Debug_true_ADB_false"
            } else if (!isDebuggable && isAdbEnabled) {
                "Debug_false_ADB_true"
            } else {
                "Debug_false_ADB_false"
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "getBuildTypeWithAdbEnabled result encountered unexpected exception: ${e.message}")
            "ERROR_EXCEPTION"
        }
    }
    
    // ========== INSTALL SOURCE INFORMATION ==========
    
    private fun getInstallSource(context: Context): String? {
        // On API 30 and above the installer comes from getInstallSourceInfo, and on earlier
        // versions from the deprecated getInstallerPackageName. Either may be null when no
        // installer is recorded, and the public getInstallSource maps null to SIDELOADED.
        return try {
            val packageManager = context.packageManager ?: return null
            val packageName = context.packageName ?: return null
            if (packageName.isBlank()) return null
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "getInstallSource(context) encountered unexpected exception: ${e.message}")
            null
        }
    }

    // ========== HELPER METHODS ==========
    
    private fun hasFiles(files: Array<String>): Boolean {
        // Returns at the first path that exists. An exception on one path is logged and the scan
        // continues, so false comes back only after a full pass with no hit.
        for (filePath in files) {
            try {
                if (File(filePath).exists()) {
                    return true
                }
            } catch (e: Exception) {
                Debug.Error(TAG, "hasFiles($filePath) encountered unexpected exception: ${e.message}")
            }
        }
        return false
    }
    
    /**
     * A property counts as present when getprop returned a line with non-whitespace content; a
     * null from a failed or silent process counts as absent.
     */
    private fun hasSystemProperty(propertyName: String): Boolean {
        return try {
            val value = getSystemProperty(propertyName)
            value != null && value.isNotBlank()
        } catch (e: Exception) {
            Debug.Error(TAG, "hasSystemProperty encountered unexpected exception: ${e.message}")
            false
        }
    }
    
    /**
     * Each call starts a `getprop` child process and keeps only its first output line, trimmed.
     * The name is appended to a single command string, which Runtime.exec splits on whitespace.
     * Null comes back when the process writes no line or anything throws.
     */
    private fun getSystemProperty(propertyName: String): String? {
        try {
            val p = Runtime.getRuntime().exec("getprop $propertyName")
            val reader = p.inputStream.bufferedReader()
            val line = reader.readLine()
            reader.close()
            p.destroy()
            return line?.trim()
        } catch (e: Exception) {
            Debug.Error(TAG, "getSystemProperty encountered unexpected exception: ${e.message}")
        }
        return null
    }
    
    /**
     * Detect emulators by analyzing Build properties
     * Returns specific emulator names or "NOT_EMULATOR" if no emulator is detected
     */
    private fun getEmulatorNameByBuildProperties(): String {
        // Compares Build fields in a fixed priority order and returns the first match.
        // Manufacturer and model keep their case and are matched against mixed-case words, while
        // the other fields are lowercased with Locale.ROOT so the result does not depend on the
        // device language.
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        val board = Build.BOARD?.lowercase(Locale.ROOT) ?: ""
        val bootloader = Build.BOOTLOADER?.lowercase(Locale.ROOT) ?: ""
        val hardware = Build.HARDWARE?.lowercase(Locale.ROOT) ?: ""
        val product = Build.PRODUCT?.lowercase(Locale.ROOT) ?: ""
        val device = Build.DEVICE?.lowercase(Locale.ROOT) ?: ""
        val brand = Build.BRAND?.lowercase(Locale.ROOT) ?: ""

        // Main emulators
        if (manufacturer.contains("Genymotion") || 
            product.contains("vbox86p")) {
            return "GENYMOTION"
        }

        // Game emulators
        if (manufacturer.contains("BlueStacks") || 
            model.contains("BlueStacks") || 
            brand.contains("bluestacks") || 
            device.contains("bluestacks")) {
            return "BLUESTACKS"
        }
        if (manufacturer.contains("Nox") || 
            model.contains("Nox") || 
            brand.contains("nox") || 
            device.contains("nox") || 
            product.contains("nox") ||
            board.contains("nox") ||
            bootloader.contains("nox") ||
            hardware.contains("nox")) {
            return "NOXPLAYER"
        }
        if (manufacturer.contains("MEmu") || 
            model.contains("MEmu") || 
            brand.contains("memu") || 
            device.contains("memu") || 
            product.contains("memu")) {
            return "MEMU"
        }
        if (manufacturer.contains("LDMNQ") || 
            model.contains("LDPlayer") || 
            brand.contains("ldplayer") || 
            device.contains("ldplayer")) {
            return "LDPLAYER"
        }
        if (manufacturer.contains("Andy") || 
            model.contains("Andy") || 
            brand.contains("andy")) {
            return "ANDY"
        }

        // Android Studio emulators
        if (model.contains("google_sdk") || 
            product == "google_sdk" ||
            model.contains("Android SDK built for x86") || 
            model.contains("sdk_gphone") ||
            hardware == "goldfish" || 
            hardware == "ranchu") {
            return "ANDROID_STUDIO_EMULATOR"
        }

        // Generic emulators
        if ((Build.FINGERPRINT ?: "").startsWith("generic") ||
            (Build.FINGERPRINT ?: "").startsWith("unknown") ||
            brand.startsWith("generic") && device.startsWith("generic")) {
            // && binds tighter than ||, so the generic case needs either fingerprint prefix on its
            // own, or both brand and device starting with "generic".
            return "GENERIC_EMULATOR"
        }

        // Unknown emulators
        if (model.contains("Emulator")) {
            return "UNKNOWN_EMULATOR"
        }

        // Reached only when no name matched; a null or empty radio version gives NO_RADIO_EMULATOR
        // only together with the broader build-property signs, since WiFi-only tablets and phones
        // whose radio is not yet reported have none either. A hit ends getEmulatorInfo before the
        // file and weight stages run.
        val radioVersion = Build.getRadioVersion()
        if (radioVersion.isNullOrEmpty() && detectEmulatorFromBuildProps()) {
            return "NO_RADIO_EMULATOR"
        }

        // No emulator detected
        return "NOT_EMULATOR"
    }
    
    /**
     * Broader than getEmulatorNameByBuildProperties, since the fingerprint words may appear
     * anywhere rather than only at the start. A true result adds buildPropsWeight (8) in
     * isEmulatorByWeight, which on its own stays under the threshold.
     */
    private fun detectEmulatorFromBuildProps(): Boolean {
        val fingerprint = Build.FINGERPRINT
        return fingerprint.contains("generic") ||
                fingerprint.contains("unknown") ||
                Build.MODEL.contains("google_sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for x86") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.HARDWARE == "goldfish" ||
                Build.HARDWARE == "ranchu" ||
                Build.PRODUCT == "sdk" ||
                Build.PRODUCT == "google_sdk" ||
                Build.PRODUCT == "sdk_x86" ||
                Build.PRODUCT == "vbox86p" ||
                Build.BOARD.lowercase(Locale.ROOT).contains("nox") ||
                Build.BOOTLOADER.lowercase(Locale.ROOT).contains("nox")
    }

    /**
     * Counts how many of five sensor types have no sensor at all and reports true at three or
     * more; for example, missing gyroscope, magnetic field and light sensors give 3 and a hit
     * worth 10. A missing SensorManager counts as a hit, while an exception counts as no hit.
     */
    private fun detectEmulatorBySensors(): Boolean {
        return try {
            val sensorManager = PlatformManager.getMainActivity().getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            if (sensorManager == null) return true
            
            val criticalSensors = intArrayOf(
                Sensor.TYPE_ACCELEROMETER,      // Acceleration sensor
                Sensor.TYPE_GYROSCOPE,          // Rotation sensor  
                Sensor.TYPE_MAGNETIC_FIELD,     // Compass sensor
                Sensor.TYPE_LIGHT,              // Light sensor
                Sensor.TYPE_PROXIMITY           // Proximity sensor
            )
            
            val missingCount = criticalSensors.count { sensorManager.getSensorList(it).isEmpty() }
            missingCount >= 3 // If 3 or more critical sensors are missing
        } catch (e: Exception) {
            Debug.Error(TAG, "detectEmulatorBySensors encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Any supported ABI containing "x86" ends the check with true before /proc/cpuinfo is read;
     * otherwise the file is scanned line by line, lowercased, for the listed vendor or qemu words.
     */
    private fun detectEmulatorByCpuArchitecture(): Boolean {
        return try {
            // Check ABI support
            val abiList = Build.SUPPORTED_ABIS
            var x86Found = false
            
            // A null or empty ABI array skips the loop and falls through to the /proc/cpuinfo
            // scan.
            if (abiList != null && abiList.isNotEmpty()) {
                for (currentAbi in abiList) {
                    if (currentAbi.contains("x86") || currentAbi.contains("x86_64")) {
                        x86Found = true
                        break
                    }
                }
            }
            
            if (x86Found) return true
            
            // Check /proc/cpuinfo for x86 or QEMU indicators
            val cpuInfoFile = File("/proc/cpuinfo")
            if (cpuInfoFile.exists()) {
                val lines = cpuInfoFile.readLines()
                for (line in lines) {
                    val lowerLine = line.lowercase()
                    if (lowerLine.contains("intel") || 
                        lowerLine.contains("amd") ||
                        lowerLine.contains("qemu")) {
                        return true
                    }
                }
            }
            
            false
        } catch (e: Exception) {
            Debug.Error(TAG, "detectEmulatorByCpuArchitecture encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Runs four tests in order and stops at the first hit: GPU pattern words in two getprop
     * values, an OpenGL ES version number below the listed value, a list of GPU-related files, and
     * gralloc vendor words. Both properties are read once up front, and a null read becomes an
     * empty string.
     */
    private fun detectEmulatorByGpuRenderer(): Boolean {
        return try {
            val vulkanDriver = getSystemProperty("ro.hardware.vulkan") ?: ""
            val openGLVersion = getSystemProperty("ro.opengles.version") ?: ""
            
            Debug.Log(TAG, "detectEmulatorByGpuRenderer start")
            // Check for emulator GPU renderers
            val emulatorGpuPatterns = arrayOf(
                "swiftshader",      // Google emulator
                "llvmpipe",         // Software renderer
                "softpipe",         // Software renderer
                "virgl",            // Virtual GPU
                "google_swiftshader", // Emulator Vulkan
                "android emulator", // Android emulator
                "goldfish",         // Emulator GPU
                "ranchu",           // Emulator GPU
                "virtualbox",       // VirtualBox emulator
                "vmware",           // VMware emulator
                "qemu",             // QEMU emulator
                "mesa",             // Mesa software renderer
                "software",         // Generic software renderer
                "emulation"         // Generic emulation
            )
            
            // Check Vulkan driver and OpenGL ES version strings
            for (pattern in emulatorGpuPatterns) {
                if (vulkanDriver.lowercase().contains(pattern) || 
                    openGLVersion.lowercase().contains(pattern)) {
                    Debug.Log(TAG, "Emulator GPU pattern detected: $pattern in $vulkanDriver $openGLVersion")
                    return true
                }
            }
            
            // Check OpenGL ES version (low versions indicate emulator)
            try {
                // The property is parsed as a float, and a non-numeric value gives null and skips
                // the comparison. Example: "131072" parses to 131072.0, which is below 196608, so
                // the check returns true, while "196610" does not trigger it.
                val glVersion = openGLVersion.toFloatOrNull()
                if (glVersion != null && glVersion < 196608) { // ES 3.0 = 196608
                    Debug.Log(TAG, "Low OpenGL ES version detected: $glVersion")
                    return true
                }
            } catch (e: Exception) {
                Debug.Error(TAG, "detectEmulatorByGpuRenderer check OpenGL version failed: ${e.message}")
            }
            
            // Check for GPU-related emulator files
            val emulatorGpuFiles = arrayOf(
                "/system/lib/egl/libGLES_android.so",           // Basic EGL
                "/system/lib/egl/libEGL_swiftshader.so",       // SwiftShader
                "/system/lib/egl/libGLESv2_swiftshader.so",    // SwiftShader ES2
                "/system/lib/libGLES_mesa.so",                 // Mesa software
                "/dev/dri/renderD128",                         // DRM render device
                "/proc/driver/nvidia"                          // NVIDIA driver info
            )
            
            // Any listed path that exists returns true; per-file exceptions are ignored silently
            // and the loop continues.
            for (gpuFile in emulatorGpuFiles) {
                try {
                    if (File(gpuFile).exists()) {
                        Debug.Log(TAG, "Emulator GPU file detected: $gpuFile")
                        return true
                    }
                } catch (e: Exception) { }
            }
            
            // Check the gralloc implementation for software/default vendors
            val hardwareVendor = getSystemProperty("ro.hardware.gralloc") ?: ""
            val emulatorVendors = arrayOf("default", "software", "emulation")
            
            // Substring match on the lowercased gralloc value, so any value containing "default"
            // counts as a hit.
            for (vendor in emulatorVendors) {
                if (hardwareVendor.lowercase().contains(vendor)) {
                    Debug.Log(TAG, "Emulator GPU vendor pattern detected: $vendor in $hardwareVendor")
                    return true
                }
            }
            
            false
        } catch (e: Exception) {
            Debug.Error(TAG, "detectEmulatorByGpuRenderer encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Looks only at interfaces whose lowercased name contains "eth0" and counts one as a hit when
     * its hardware address differs from the six-byte array; an interface with no readable address
     * is skipped. A true result adds 6.
     */
    private fun detectEmulatorByNetworkInterface(): Boolean {
        return try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            
            // Look for an eth0 interface with a non-default MAC address
            for (intf in networkInterfaces) {
                val name = intf.name?.lowercase()
                
                if (name != null && name.contains("eth0")) {
                    val mac = intf.hardwareAddress
                    if (mac != null && !mac.contentEquals(byteArrayOf(0x02, 0x00, 0x00, 0x00, 0x00, 0x00))) {
                        return true
                    }
                }
            }
            
            false
        } catch (e: Exception) {
            Debug.Error(TAG, "detectEmulatorByNetworkInterface encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Compares both the network and SIM operator names exactly, and case-sensitively, with
     * "Android". A missing TelephonyManager gives false here, unlike the sensor check, where a
     * missing manager counts as a hit.
     */
    private fun detectEmulatorByTelephonyFeatures(): Boolean {
        return try {
            val telephonyManager = PlatformManager.getMainActivity().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (telephonyManager == null) return false
            
            val operatorName = telephonyManager.networkOperatorName // Network operator name
            val operatorSim = telephonyManager.simOperatorName      // SIM operator name
            
            // Emulators report a generic "Android" operator name
            "Android" == operatorName || "Android" == operatorSim
        } catch (e: Exception) {
            Debug.Error(TAG, "detectEmulatorByTelephonyFeatures encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Reads the battery capacity file as an integer percentage; a level of exactly 50 or 100 adds
     * 4, and a non-numeric value or a read error gives false.
     */
    private fun detectEmulatorByBatteryInfo(): Boolean {
        return try {
            // Check battery level
            val batteryFile = File("/sys/class/power_supply/battery/capacity")
            if (batteryFile.exists()) {
                val level = batteryFile.readText().trim().toIntOrNull() ?: return false
                
                // Emulators often report 50% battery or 100%
                if (level == 50 || level == 100) {
                    return true
                }
            }

            false
        } catch (e: Exception) {
            Debug.Error(TAG, "detectEmulatorByBatteryInfo encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * Reads the MAC address from the current WiFi connection info and matches it against fixed
     * vendor prefixes; a null manager or a null address gives false, and so does the placeholder
     * 02:00:00:00:00:00 that every app gets on current platform versions.
     */
    private fun detectEmulatorByMacAddress(): Boolean {
        return try {
            // Try to get WiFi MAC address
            val wifiManager = PlatformManager.getMainActivity().applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            
            if (wifiManager == null) {
                // No WifiManager available - can't check MAC address
                return false
            }
            
            val wifiInfo = wifiManager.connectionInfo
            val macAddress = wifiInfo.macAddress
            
            if (macAddress != null) {
                // Check for emulator MAC address patterns
                macAddress.startsWith("00:50:56")          ||
                macAddress.startsWith("08:00:27")
            } else {
                // MAC address unavailable - can't check it
                false
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "detectEmulatorByMacAddress encountered unexpected exception: ${e.message}")
            false
        }
    }

    /**
     * These per-signal weights are added up in isEmulatorByWeight and compared with
     * weightThreshold (15). No single signal reaches it, so at least two must agree. Example:
     * sensors (10) plus battery (4) gives 14 and no emulator, while CPU (10) plus telephony (5)
     * gives 15 and UNKNOWN_EMULATOR.
     */
    private val buildPropsWeight = 8          // Build.FINGERPRINT, MODEL, etc.
    private val sensorWeight = 10                   // Missing critical sensors (Accelerometer, Gyroscope)
    private val cpuArchitectureWeight = 10          // x86/x86_64 architecture
    private val gpuRendererWeight = 8               // GPU emulator patterns
    private val networkInterfaceWeight = 6          // Suspicious network interfaces
    private val telephonyWeight = 5                 // Suspicious telephony features
    private val batteryWeight = 4                   // Suspicious battery info
    private val macAddressWeight = 6

    /**
     * Runs all eight probes every time without stopping once the threshold is reached, so each
     * call costs several getprop processes and file reads. The helpers catch their own errors; if
     * this outer catch fires, the weight added so far is still compared with the threshold.
     */
    private fun isEmulatorByWeight(): Boolean {
        var totalWeight = 0
        try {
            // Build Properties
            if (detectEmulatorFromBuildProps()) {
                totalWeight += buildPropsWeight
            }
            
            // Sensor Detection
            if (detectEmulatorBySensors()) {
                totalWeight += sensorWeight
            }
            
            // CPU Architecture
            if (detectEmulatorByCpuArchitecture()) {
                totalWeight += cpuArchitectureWeight
            }
            
            // GPU Renderer
            if (detectEmulatorByGpuRenderer()) {
                totalWeight += gpuRendererWeight
            }
            
            // Network Interface
            if (detectEmulatorByNetworkInterface()) {
                totalWeight += networkInterfaceWeight
            }
            
            // Telephony Features
            if (detectEmulatorByTelephonyFeatures()) {
                totalWeight += telephonyWeight
            }
            
            // Battery Info
            if (detectEmulatorByBatteryInfo()) {
                totalWeight += batteryWeight
            }

            // MAC address pattern
            if (detectEmulatorByMacAddress()) {
                totalWeight += macAddressWeight
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "isEmulatorByWeight encountered unexpected exception: ${e.message}")
        }
        return totalWeight >= weightThreshold
    }

    // ========== GOOGLE PLAY SERVICES ==========
    
    private fun getGooglePlayServicesVersion(): String {
        // Returns the version name of the Play services package with spaces replaced by
        // underscores, used in getGooglePlayServicesAvailability's "Available_v" string; lookup
        // failures become Unknown_ markers.
        return try {
            val packageManager = PlatformManager.getMainActivity().packageManager ?: return "Unknown_No_PackageManager"
            val packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0)
            packageInfo?.versionName?.replace(" ", "_") ?: "Unknown_No_Version"
        } catch (e: Exception) {
            Debug.Error(TAG, "getGooglePlayServicesVersion encountered unexpected exception: ${e.message}")
            "Unknown_Exception"
        }
    }
    
    /**
     * Prepares the Standard Play Integrity token provider once and reports the outcome through
     * callback with a status code and a log line. When already ready it calls back at once;
     * otherwise prepareIntegrityToken runs asynchronously and the callback fires later from a task
     * listener. Failures carry the library error code when the exception is a
     * StandardIntegrityException and MANUAL_FAIL otherwise, and they leave isGoogleIntegrityReady
     * false, so the next call tries again.
     */
    private fun createStandardPlayIntegrityManager(cloudProjectId: Long, callback: (success: Boolean, result: Int, log: String) -> Unit) {
        if (isGoogleIntegrityReady) {
            callback(true, StandardIntegrityStatus.SUCCESS.code, "PrepareIntegrityTokenRequest already succeeded")
        } else {
            try {
                standardPlayIntegrityManager = IntegrityManagerFactory.createStandard(PlatformManager.getMainActivity())
                
                val request = PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(cloudProjectId).build()
                
                standardPlayIntegrityManager.prepareIntegrityToken(request)
                    .addOnSuccessListener { tokenProvider ->
                        integrityTokenProvider = tokenProvider
                        // The provider and the flag are set before the callback runs, so the token
                        // request that requestPlayIntegrity makes inside that callback finds
                        // integrityTokenProvider assigned.
                        isGoogleIntegrityReady = true
                        callback(true, StandardIntegrityStatus.SUCCESS.code, "PrepareIntegrityTokenRequest succeeded")
                    }
                    .addOnFailureListener { e ->
                        Debug.Error(TAG, "createStandardPlayIntegrityManager failed due to exception: ${e.message}")
                        callback(false, getStandardIntegrityErrorCode(e), "createStandardPlayIntegrityManager failed due to exception: ${e.message}")
                    }
            } catch (e: Exception) {
                Debug.Error(TAG, "createStandardPlayIntegrityManager encountered unexpected exception: ${e.message}")
                // Synchronous failures, such as creating the manager or building the request, go
                // through the same callback, so the caller sees one path for all errors.
                callback(false, getStandardIntegrityErrorCode(e), "createStandardPlayIntegrityManager encountered unexpected exception: ${e.message}")
            }
        }
    }
    
    /**
     * Entry point for an integrity token: prepares the provider if needed, then requests a token
     * with the optional request hash and reports once through resultCallback, with the token
     * string on success or an error code and message otherwise. A prepare failure forwards its
     * code and log unchanged. The token result arrives through task listeners, normally after this
     * method has returned.
     */
    fun requestPlayIntegrity(
        cloudProjectNumber: Long,
        resultCallback: PlayIntegrityCallback,
        requestHash: String?
    ) {
        createStandardPlayIntegrityManager(cloudProjectNumber) { success, result, log ->
            if (success) {
                try {
                    val task = getStandardIntegrityTokenTask(requestHash)
                    task.addOnSuccessListener { standardIntegrityToken ->
                        if (standardIntegrityToken != null) {
                            Debug.Log(TAG, "requestIntegrityToken succeeded with integrity token")
                            // The token() string is what the caller receives as the third argument
                            // on success.
                            resultCallback.onResult(true, StandardIntegrityStatus.SUCCESS.code, standardIntegrityToken.token())
                        } else {
                            Debug.Error(TAG, "requestIntegrityToken succeeded but empty integrity token received")
                            // A null token is reported as MANUAL_FAIL, so callers never receive a
                            // success without a token string.
                            resultCallback.onResult(false, StandardIntegrityStatus.MANUAL_FAIL.code, "requestIntegrityToken succeeded but empty integrity token received")
                        }
                    }.addOnFailureListener { e ->
                        val errorMessage = e?.message ?: "Unknown error"
                        Debug.Error(TAG, "requestIntegrityToken task failed with error: $errorMessage")
                        resultCallback.onResult(false, getStandardIntegrityErrorCode(e), "requestIntegrityToken task failed with error: $errorMessage")
                    }
                } catch (e: Exception) {
                    Debug.Error(TAG, "requestPlayIntegrity encountered unexpected exception: ${e.message}")
                    resultCallback.onResult(false, getStandardIntegrityErrorCode(e), "requestPlayIntegrity encountered unexpected exception: ${e.message}")
                }
            } else {
                resultCallback.onResult(false, result, log)
            }
        }
    }
    
    /**
     * Maps a StandardIntegrityException to its own error code; any other exception, or null,
     * becomes MANUAL_FAIL (-200).
     */
    private fun getStandardIntegrityErrorCode(e: Exception?): Int {
        return if (e is StandardIntegrityException) e.errorCode else StandardIntegrityStatus.MANUAL_FAIL.code
    }
    
    /**
     * Calls setRequestHash only when a hash is given, and null sends a request without one. It
     * needs integrityTokenProvider to be assigned, so it is only called after a successful
     * prepare.
     */
    private fun getStandardIntegrityTokenTask(requestHash: String?): Task<StandardIntegrityToken> {
        return if (requestHash != null) {
            integrityTokenProvider.request(
                StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build()
            )
        } else {
            integrityTokenProvider.request(StandardIntegrityTokenRequest.builder().build())
        }
    }

    // ========== PUBLIC API METHODS ==========
    
    fun isRooted(): Boolean {
        // Uses the same score and threshold as getRootCheckResult: a score of 14 gives false and a
        // score of 15 gives true.
        return computeRootRiskScore() >= weightThreshold
    }
    
    fun getAppSignature(): String {
        return try {
            // Uses the main activity as the Context. Errors from getting it become
            // ERROR_EXCEPTION, while errors inside verifyAppSignature already come back as that
            // method's own markers.
            verifyAppSignature(PlatformManager.getMainActivity())
        } catch (e: Exception) {
            Debug.Error(TAG, "getAppSignature encountered unexpected exception: ${e.message}")
            "ERROR_EXCEPTION"
        }
    }
    
    fun isEmulator(): Boolean {
        // Reruns the full emulator detection on every call; nothing is cached between calls.
        return isRunningOnEmulator()
    }
    
    fun getEmulatorName(): String {
        return try {
            // getEmulatorInfo runs here and again inside isRunningOnEmulator, so the detection
            // chain runs twice per call. Example: a BLUESTACKS match gives "EMUL_BLUESTACKS",
            // while a real device whose model is "Model X 1" gives "NO_EMUL_Model_X_1", with
            // spaces replaced only in that branch.
            val emulatorInfo = getEmulatorInfo()
            
            if (isRunningOnEmulator()) {
                // Return emulator name with EMUL prefix
                Debug.Log(TAG, "Emulator detected: $emulatorInfo")
                "EMUL_$emulatorInfo"
            } else {
                // Return actual device model with NO_EMUL prefix
                val deviceModel = Build.MODEL?.replace(" ", "_") ?: "UNKNOWN_DEVICE"
                Debug.Log(TAG, "Real device detected: $deviceModel")
                "NO_EMUL_$deviceModel"
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "getEmulatorName encountered unexpected exception: ${e.message}")
            "ERROR_EXCEPTION"
        }
    }
    
    /**
     * Maps three installer package names to fixed labels and any other name to OTHER_ plus the
     * name with dots replaced by underscores; for example "com.example.store" becomes
     * "OTHER_com_example_store". A null installer gives SIDELOADED.
     */
    fun getInstallSource(): String {
        return try {
            val installSource = getInstallSource(PlatformManager.getMainActivity())
            if (installSource != null) {
                // Return simplified package name with underscores
                when (installSource) {
                    "com.android.vending" -> "GOOGLE_PLAY_STORE"
                    "com.sec.android.app.samsungapps" -> "SAMSUNG_GALAXY_STORE"
                    "com.amazon.venezia" -> "AMAZON_APP_STORE"
                    else -> "OTHER_${installSource.replace(".", "_")}"
                }
            } else {
                "SIDELOADED"
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "getInstallSource encountered unexpected exception: ${e.message}")
            "ERROR_EXCEPTION"
        }
    }
    
    /**
     * Maps the availability code from GoogleApiAvailability to a short label and appends the
     * installed version on success, as "Available_v" followed by getGooglePlayServicesVersion's
     * result; codes not listed become "Error_" plus the number.
     */
    fun getGooglePlayServicesAvailability(): String {
        return try {
            val context = PlatformManager.getMainActivity()
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val availabilityCode = googleApiAvailability.isGooglePlayServicesAvailable(context)
            
            when (availabilityCode) {
                ConnectionResult.SUCCESS -> "Available_v${getGooglePlayServicesVersion()}"
                ConnectionResult.SERVICE_MISSING -> "Not_Installed"
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "Update_Required"
                ConnectionResult.SERVICE_DISABLED -> "Disabled"
                else -> {
                    Debug.Log(TAG, "Google Play Services: Error code $availabilityCode")
                    "Error_$availabilityCode"
                }
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "getGooglePlayServicesAvailability encountered unexpected exception: ${e.message}")
            "ERROR_EXCEPTION"
        }
    }
    
    // Root check result with score and detected root method
    fun getRootCheckResult(): String {
        // Computes the root score once and, at or above weightThreshold, adds the first indicator
        // from getRootingInfo, which only runs on that branch. Example: a score of 20 with SBIN_SU
        // as the first indicator gives "ROOTED_SBIN_SU_SCORE_20", and a score of 8 gives
        // "NOT_ROOTED_SCORE_8".
        return try {
            // Compute weighted risk score using the same logic as isRooted()
            val rootScore = computeRootRiskScore()
            
            if (rootScore >= weightThreshold) {
                // Device is likely rooted - include the detected root method
                val rootMethod = getRootingInfo()
                Debug.Log(TAG, "Device is ROOTED - Score: $rootScore, Method: $rootMethod")
                "ROOTED_${rootMethod}_SCORE_$rootScore"
            } else {
                // Device is not rooted
                Debug.Log(TAG, "Device is NOT rooted - Score: $rootScore")
                "NOT_ROOTED_SCORE_$rootScore"
            }
        } catch (e: Exception) {
            Debug.Error(TAG, "Exception in checkRootStatus: ${e.message}")
            "ERROR_EXCEPTION"
        }
    }
    

    companion object {
        private const val TAG = "AndroidAppIntegrity"
        
        /**
         * Volatile, so a thread that reads a non-null instance outside the lock sees a fully
         * constructed object.
         */
        @Volatile
        private var instance: AppIntegrity? = null
        
        @JvmStatic
        fun getInstance(): AppIntegrity {
            // Double-checked locking: once the instance exists the fast path skips the lock, and
            // the second check inside synchronized stops two threads that both saw null from
            // creating two instances.
            return instance ?: synchronized(this) {
                instance ?: AppIntegrity().also { instance = it }
            }
        }
    }
    
}
