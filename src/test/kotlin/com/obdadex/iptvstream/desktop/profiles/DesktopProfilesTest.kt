/*
 * Drives the profile picker and editor functions the way the PROFILES screen does, passing in the
 * screen's mutable state holders, against an AccountStandIn server whose URL is set as the
 * accountApiUrl property. Each device() call makes a fresh database, signs an account client in
 * and restores a DesktopProfileManager, so two calls act as two devices on one account. The tests
 * cover creating a profile, choosing one with a PIN and being locked out, editing, deleting,
 * sign-out, the parental lock and history pulled on a profile switch. Temporary directories are
 * collected in dirs and deleted, and the server stopped, after each test.
 */
package com.obdadex.iptvstream.desktop.profiles

import androidx.compose.runtime.mutableStateOf
import com.obdadex.iptvstream.desktop.AccountStateCollector
import com.obdadex.iptvstream.desktop.account.DesktopAccountClient
import com.obdadex.iptvstream.desktop.data.db.DesktopDatabase
import com.obdadex.iptvstream.desktop.data.db.DesktopProfile
import com.obdadex.iptvstream.desktop.desktopAccountSignOutAction
import com.obdadex.iptvstream.desktop.desktopParentalEnabled
import com.obdadex.iptvstream.desktop.syncProfileData
import com.obdadex.iptvstream.stubs.AccountStandIn
import java.io.File
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The PROFILES picker and editor jobs against the account stand-in, as the screen calls them. */
class DesktopProfilesTest {
    private val server = AccountStandIn().start()
    private val dirs = mutableListOf<File>()
    /**
     * These stand in for the screen's Compose state: the picker functions read and write them, and
     * the tests assert on them.
     */
    private val pinTarget = mutableStateOf<DesktopProfile?>(null)
    private val pinInput = mutableStateOf("")
    private val pinError = mutableStateOf(false)
    private val pinPurpose = mutableStateOf("")
    private val editing = mutableStateOf<DesktopProfile?>(null)
    /**
     * Starts true, so a save that closes the editor shows up as false.
     */
    private val showEditor = mutableStateOf(true)

    init {
        System.setProperty("accountApiUrl", server.baseUrl)
    }

    @AfterTest
    fun tearDown() {
        server.stop()
        dirs.forEach { it.deleteRecursively() }
    }

    /** A device signed in to [user]'s account, with its profile manager restored as at start. */
    private fun device(user: String = "dana", register: Boolean = true) = runBlocking {
        val db = DesktopDatabase(Files.createTempDirectory("prof").toFile().also { dirs += it })
        val client = DesktopAccountClient(db).also { it.restore() }
        // loginDetailed returns null on success; register true creates the account, and false
        // signs in to one an earlier device made.
        assertNull(client.loginDetailed(user, "secret1", register))
        Triple(db, client, DesktopProfileManager(db, client).also { it.restore() })
    }

    private suspend fun DesktopProfileManager.newProfile(name: String, kids: Boolean = false, pin: String = "1234"): DesktopProfile {
        // A null first argument saves a new profile with avatar CAT; the profile is then found by
        // name, so names must be unique within a test.
        saveDesktopProfile(null, this, name, "CAT", kids, pin, false, showEditor, editing)
        return profiles.value.single { it.name == name }
    }

    private suspend fun enterPin(pm: DesktopProfileManager, target: DesktopProfile, pin: String, onDone: () -> Unit = {}) {
        pinInput.value = pin
        // Cleared before each try so the error flag reflects only this attempt.
        pinError.value = false
        verifyPinAndFinish(pm, target, onDone, pinPurpose, pinInput, pinTarget, editing, pinError)
    }

    @Test
    fun `a profile made in the editor is listed and pushed, a free account is refused a second, sign-out clears it`() = runBlocking {
        val (db, client, pm) = device()
        assertFalse(pm.profileGateNeeded())
        pm.newProfile("Ana")
        assertFalse(showEditor.value)
        // Once a profile exists the picker gate is needed, and the new profile has already been
        // pushed to the cloud.
        assertTrue(pm.profileGateNeeded())
        assertEquals(listOf("Ana"), client.cloudProfiles().map { it.name })
        // A second device on the same account sees the profile only after syncFromCloud.
        val other = device(register = false).third
        other.syncFromCloud()
        assertEquals(listOf("Ana"), other.profiles.value.map { it.name })

        desktopAccountSignOutAction(client, pm, mutableStateOf(emptyList()))
        // Sign-out clears the local profiles, including rows marked removed.
        assertTrue(pm.profiles.value.isEmpty() && db.profiles(includeRemoved = true).isEmpty())
    }

    @Test
    fun `a kids profile turns the lock on and the first profile takes the profile-less history`() = runBlocking {
        val (db, _, pm) = device()
        // Recorded while no profile exists; it is still listed after the first profile is
        // selected, so that profile has taken it over.
        db.recordHistory("video", "Film", "", "http://p.test/movie/1.mp4", 5_000, 90_000)
        val kid = pm.newProfile("Kid", kids = true, pin = "")
        // Creating a kids profile does not turn the lock on by itself; selecting it does.
        assertFalse(desktopParentalEnabled(db))
        assertTrue(pm.select(kid.id))
        assertTrue(desktopParentalEnabled(db))
        assertEquals(listOf("Film"), db.getHistory().map { it["name"] })
    }

    @Test
    fun `a PIN profile is chosen with the right PIN, refused a wrong one, and refused all after five`() = runBlocking {
        val (_, _, pm) = device()
        val p = pm.newProfile("Ana")
        var done = 0
        // For a profile with a PIN, choose opens the prompt by setting pinTarget instead of
        // finishing, so done stays 0.
        choose(pm, this, pinTarget, pinInput, pinError, pinPurpose, { done++ }, p)
        assertEquals(p, pinTarget.value)
        enterPin(pm, p, "0000") { done++ }
        assertTrue(pinError.value)
        enterPin(pm, p, "1234") { done++ }
        // The wrong PIN only set the error; the right one ran onDone once, closed the prompt and
        // made the profile active and chosen.
        assertEquals(1, done)
        assertNull(pinTarget.value)
        assertEquals(p.id, pm.activeProfile.value?.id)
        assertTrue(pm.profileChosen.value)

        // After five wrong PINs even the correct one is refused, and onDone does not run.
        repeat(5) { enterPin(pm, p, "0000") }
        enterPin(pm, p, "1234") { done++ }
        assertTrue(pinError.value)
        assertEquals(1, done)
    }

    @Test
    fun `manage asks the PIN, then the editor saves a new name and avatar and drops the PIN`() = runBlocking {
        val (_, client, pm) = device()
        val p = pm.newProfile("Ana")
        manage(pm, pinTarget, pinInput, pinError, pinPurpose, editing, p)
        // manage does not open the editor until the PIN is entered.
        assertNull(editing.value)
        enterPin(pm, p, "1234")
        assertEquals(p, editing.value)
        // With an empty PIN and true as the next argument, the saved profile is expected to need
        // no PIN, and the new avatar reaches the cloud.
        saveDesktopProfile(editing.value, pm, "Bea", "OWL", false, "", true, showEditor, editing)
        val saved = pm.profiles.value.single()
        assertEquals(listOf("Bea", "OWL", ""), listOf(saved.name, saved.avatar, pm.requiredPin(saved)))
        assertEquals("OWL", client.cloudProfiles().single().avatar)
        assertNull(editing.value)
    }

    @Test
    fun `deleting the chosen profile pushes the delete and makes the picker due again`() = runBlocking {
        val (_, client, pm) = device()
        val p = pm.newProfile("Ana", pin = "")
        assertTrue(pm.select(p.id))
        assertTrue(pm.profileChosen.value)
        pm.remove(p.id)
        // Removing the chosen profile resets profileChosen; the cloud keeps the profile, marked as
        // removed.
        assertFalse(pm.profileChosen.value)
        assertTrue(pm.profiles.value.isEmpty())
        assertTrue(client.cloudProfiles().single().removed)
    }

    @Test
    fun `switching to a profile pulls that profile's history`() = runBlocking {
        val (dbA, clientA, pmA) = device()
        val p = pmA.newProfile("Ana", pin = "")
        assertTrue(pmA.select(p.id))
        dbA.recordHistory("video", "Film", "", "http://p.test/movie/2.mp4", 5_000, 90_000)
        // Pushes device A's history for profile p to the account.
        syncProfileData(clientA, p.id, dbA)

        val (dbB, clientB, pmB) = device(register = false)
        val active = mutableStateOf<DesktopProfile?>(null)
        // The collector on device B is fed the account state directly; before any profile is
        // active it pulls no history.
        val collector = AccountStateCollector(Ref.BooleanRef(), pmB, Ref.ObjectRef(), active, clientB, dbB)
        collector.emit(clientB.state.value)
        assertTrue(dbB.getHistory().isEmpty())
        assertTrue(pmB.select(p.id))
        active.value = pmB.activeProfile.value
        // Emitting again with p active pulls p's history into B's database.
        collector.emit(clientB.state.value)
        assertEquals(listOf("Film"), dbB.getHistory().map { it["name"] })
    }
}
