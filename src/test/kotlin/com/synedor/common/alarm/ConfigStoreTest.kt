/*
 * Tests of ConfigStore and NativeUtils.nativeCall. The config is kept in config.dat under the
 * app's root, encrypted with AesCrypto using the key and IV from the SBOX_IKEY and SBOX_IIV
 * environment variables. Each check runs ConfigProbe in a new JVM with a fresh app name, so the
 * config is loaded from the file afresh, then compares the line the probe printed.
 */
package com.synedor.common.alarm

import com.synedor.common.cache.CacheState
import com.synedor.common.cache.SboxObject
import com.synedor.common.runInNewJvm
import com.synedor.common.utils.AesCrypto
import com.synedor.common.utils.FileAccessProvider
import com.synedor.common.utils.NativeUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Prints the config and tokens that ConfigStore loads for the app name in args[0]; with a key and value, saves them first. */
object ConfigProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        CacheState.callApp = { args[0] }
        // With a key and value, the change is saved before anything is printed, so the output
        // shows the config after the change.
        if (args.size == 3) {
            ConfigStore.config[args[1]] = args[2]
            ConfigStore.saveConfig()
        }
        val tokens = ConfigStore.getBearerTokens()
        // Prints the config JSON, a space, then the access and refresh tokens joined by a slash;
        // missing tokens print as null.
        println("${ConfigStore.config.toJsonString()} ${tokens?.accessToken}/${tokens?.refreshToken}")
    }
}

class ConfigStoreTest {
    private fun rootOf(app: String): String {
        // The root path follows the app name that callApp returns at the moment of the call.
        CacheState.callApp = { app }
        return FileAccessProvider.create().getRootPath()
    }

    @Test
    fun nativeCallAnswersCInfoWithTheKeyAndIvFromTheEnvironment() {
        // cInfo answers with iKey and iIv equal to the environment values.
        val answer = SboxObject(NativeUtils.nativeCall("""{"api":"sys","func":"cInfo"}"""))
        assertEquals(System.getenv("SBOX_IKEY"), answer["iKey"].asString())
        assertEquals(System.getenv("SBOX_IIV"), answer["iIv"].asString())
    }

    @Test
    fun configIsDecryptedOnFirstUseAndSavedEncryptedForTheNextProcess() {
        val app = "ConfigApp${System.nanoTime()}"
        val file = File(rootOf(app), "config.dat")
        val json = """{"pinCode":"1234","auth":{"accessToken":"a1","refreshToken":"r1"}}"""
        // This process writes the encrypted file, and the child processes read it.
        file.writeText(AesCrypto().encrypt(json, System.getenv("SBOX_IKEY"), System.getenv("SBOX_IIV")))

        // The first child adds volume 7 and saves. Its output keeps the keys in file order with
        // the new key last, and the tokens come from the auth object.
        assertEquals("""{"pinCode":"1234","auth":{"accessToken":"a1","refreshToken":"r1"},"volume":"7"} a1/r1""",
            runInNewJvm(ConfigProbe::class.java.name, app, "volume", "7"))
        // The new key does not appear in plain text, so the file was written encrypted.
        assertFalse(file.readText().contains("volume"))
        // A second child with nothing to save prints the same result, so the saved file decrypts
        // again.
        assertEquals("""{"pinCode":"1234","auth":{"accessToken":"a1","refreshToken":"r1"},"volume":"7"} a1/r1""",
            runInNewJvm(ConfigProbe::class.java.name, app))
    }

    @Test
    fun missingOrUnreadableConfigGivesAnEmptyConfigAndNoTokens() {
        val app = "EmptyApp${System.nanoTime()}"
        // With no file, and again with a file that does not decrypt, the config loads empty and no
        // tokens are found.
        assertEquals("{} null/null", runInNewJvm(ConfigProbe::class.java.name, app))
        File(rootOf(app), "config.dat").writeText("not encrypted")
        assertEquals("{} null/null", runInNewJvm(ConfigProbe::class.java.name, app))
    }
}
