/*
 * Runs each data repository against a LocalServer seeded with sample data, through the app's own
 * HTTP setup. setUp starts the server, points OkHttpProvider's server property at it, and stores a
 * token from the app's own exchange in AppPreferences. This order matters: the exchange must reach
 * this server, and the repositories' requests need the stored token. Several tests stop the server
 * partway through to show that a repository then answers from what it last fetched. tearDown stops
 * the server again after each test.
 */
package com.selbevex.bavoice.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.selbevex.bavoice.R
import com.selbevex.bavoice.data.model.filteredByStudentSearchQuery
import com.selbevex.bavoice.network.NetworkFault
import com.selbevex.bavoice.network.OkHttpProvider
import com.selbevex.bavoice.stubserver.LocalServer
import com.selbevex.bavoice.stubserver.seedSample
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories of data/ against the local server, with the client token got by the app's own exchange. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built on the same application context as the repositories, so the tests expect tokens
     * written here to be used by their requests.
     */
    private val prefs = AppPreferences(context)
    private lateinit var server: LocalServer

    @Before
    fun setUp() = runBlocking {
        // The assertions below assume this sample: four academies, six students in all, two
        // banners, two announcements, two versions and two store packs.
        server = LocalServer().start().seedSample()
        System.setProperty(OkHttpProvider.SERVER_PROPERTY, server.baseUrl)
        // getOrThrow fails setup at once if the exchange fails, instead of every test failing
        // later with an unclear error.
        prefs.accessToken = ClientAuthRepository().exchangeToken().getOrThrow()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun academyListSyncUpdatesThenIsUnchangedThenServesCache() = runBlocking {
        val repo = AcademyRepository(context)
        // The first sync on an empty cache gives Updated with all 4 academies, and a second sync
        // with nothing changed gives Unchanged. After addAcademy the next sync gives Updated with
        // 5, and with the server stopped loadAcademyList still returns those 5.
        val updated = repo.syncAcademyListIfNeeded()
        assertEquals(4, (updated as AcademyListSyncResult.Updated).list.size)
        assertEquals(AcademyListSyncResult.Unchanged, repo.syncAcademyListIfNeeded())
        server.addAcademy("newone", "新学院")
        assertEquals(5, (repo.syncAcademyListIfNeeded() as AcademyListSyncResult.Updated).list.size)
        server.stop()
        assertEquals(5, repo.loadAcademyList().getOrThrow().size)
    }

    @Test
    fun studentsOfAcademyAndSearchAcrossAcademies() = runBlocking {
        val data = StudentRepository(context).loadStudents("whitetower").getOrThrow()
        assertEquals("白塔学院", data.academyDisplayName)
        // Checks the order as well as the members of whitetower's students.
        assertEquals(listOf("xinghe", "zhounian"), data.students.map { it.code })
        val all = StudentSearchRepository(context).loadAllStudentsIndexed().getOrThrow()
        assertEquals(6, all.size)
        // The search runs over the index of all academies, and single() fails on zero or on
        // several matches, so exactly one student must match.
        val hit = all.filteredByStudentSearchQuery("星河").single()
        assertEquals("白塔学院", hit.academyName)
    }

    @Test
    fun contentBannersLinksRolesContactsAnnouncements() = runBlocking {
        assertEquals(2, ClientBannerRepository(context).fetchList().getOrThrow().list!!.size)
        val links = ClientLinkSetRepository(context)
        assertEquals("常用链接", links.fetchClientLinkSet().getOrThrow().linkSet?.name)
        // The public link set is fetched by the client's public id, not through the client token's
        // own set.
        assertEquals(2, links.fetchPublicLinkSet(server.clientPublicId).getOrThrow().links!!.size)
        assertEquals(listOf("小林", "阿青"), ClientRoleRepository(context).loadRoles().getOrThrow().map { it.name })
        assertEquals(2, OfficialContactsRepository(context).load().getOrThrow().contacts.size)
        val ann = AnnouncementRepository(context)
        assertEquals("新学院上线", ann.fetchLatest().getOrThrow().data?.title)
        // Asks for page 1 with 10 per page; total counts all announcements, not only those on the
        // page.
        assertEquals(2, ann.fetchList(1, 10).getOrThrow().pagination?.total)
        server.stop()
        // A failed request serves the last good body.
        assertEquals("新学院上线", ann.fetchLatest().getOrThrow().data?.title)
    }

    @Test
    fun latestVersionAndHistory() = runBlocking {
        val repo = ClientVersionRepository(context)
        val latest = repo.fetchLatest(currentVersionCode = 1).getOrThrow()
        // The server's latest version has code 2. Asked with 1 it reports an update; asked with 2
        // it reports none.
        assertEquals(true, latest.hasUpdate)
        assertEquals(2L, latest.latest?.versionCode)
        assertFalse(repo.fetchLatest(currentVersionCode = 2).getOrThrow().hasUpdate!!)
        val list = repo.fetchVersionList(1, 20).getOrThrow()
        assertEquals(2, list.data!!.size)
        assertEquals(2, list.pagination?.total)
        server.stop()
        // The cached reply is worked out again for the version asked about.
        assertEquals(true, repo.fetchLatest(currentVersionCode = 1).getOrThrow().hasUpdate)
    }

    @Test
    fun loginMeStoreListAndLike() = runBlocking {
        val auth = UserAuthRepository()
        val (token, user) = auth.login("sensei", "sensei123").getOrThrow()
        // The session token must be in prefs before fetchCurrentUser and the store calls, which
        // need a signed-in user.
        prefs.userSessionToken = token
        assertEquals(user.username, auth.fetchCurrentUser().getOrThrow().username)
        val store = ResourcePackRepository(context)
        val items = store.fetchStoreList().getOrThrow().list!!
        assertEquals(2, items.size)
        val liked = store.like(items.first().id).getOrThrow()
        // The pack starts unliked, so one like gives liked true and a count of 1.
        assertEquals(true, liked.liked)
        assertEquals(1, liked.likeCount)
        assertEquals(items.first().packName, store.fetchDetail(items.first().id).getOrThrow().data?.packName)
    }

    @Test
    fun expiredSessionAndConnectivityFailure() = runBlocking {
        val auth = UserAuthRepository()
        prefs.userSessionToken = auth.login("sensei", "sensei123").getOrThrow().first
        // After this the stored session is rejected, so the like fails with the repository's
        // message for an expired login.
        server.expireSessions()
        val packId = server.packs.first().id
        assertEquals("登录已失效，请重新登录", ResourcePackRepository(context).like(packId).exceptionOrNull()?.message)
        server.stop()
        // With the server stopped the exchange cannot connect, and NetworkFault classes that as
        // connectivity and maps it to the common network error string.
        val e = ClientAuthRepository().exchangeToken().exceptionOrNull()!!
        assertTrue(NetworkFault.isConnectivityFailure(e))
        assertEquals(context.getString(R.string.common_network_error), NetworkFault.userMessage(context, e))
    }
}
