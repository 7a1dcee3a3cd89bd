package kr.melnetra.gwiro

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.PopupMenu
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Jobs 2, 3, 7, 8, 9, 10 and 11: the list screen and its menus. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app get() = Host.app
    private lateinit var main: MainActivity

    @Before fun open() {
        Host.setUp()
        Host.signIn()
    }
    @After fun tearDown() = Host.tearDown()

    private fun start() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(Host.waitFor { titles().size == 3 })
    }

    private fun adapter() = main.b.list.adapter as ItemAdapter
    private fun titles() = adapter().currentList.map { it.item.title }
    private fun holder(title: String): ItemAdapter.Holder {
        Host.waitFor(200) { false }
        return main.b.list.findViewHolderForAdapterPosition(titles().indexOf(title)) as ItemAdapter.Holder
    }
    private fun item(title: String) = adapter().currentList.first { it.item.title == title }.item

    /** Opens a row's menu and picks the entry with [label]. */
    private fun rowMenu(title: String, label: String) {
        main.onMore(item(title), holder(title).b.more)
        val pop: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val entry = (0 until pop.menu.size()).map { pop.menu.getItem(it) }.first { it.title == label }
        shadowOf(pop).onMenuItemClickListener.onMenuItemClick(entry)
    }

    @Test fun listShowsEveryItemAndEachSortOrdersThem() {
        start()
        assertEquals(listOf("회의 녹음", "산책 노트", "아침 강의"), titles())
        assertEquals("3개 · 0분 · 안 들은 것 3개", main.b.toolbar.subtitle)
        val walk = holder("산책 노트").b
        assertTrue(walk.meta.text.toString(), walk.meta.text.endsWith("0:05 · 78 KB"))
        assertTrue(Host.waitFor { (walk.thumb.drawable as? BitmapDrawable)?.bitmap?.width == 64 })
        Host.menu(main, R.id.m_sort_old)
        assertTrue(Host.waitFor { titles() == listOf("아침 강의", "산책 노트", "회의 녹음") })
        assertEquals(SORT_OLD, app.prefs.sort)
        assertTrue(main.b.toolbar.menu.findItem(R.id.m_sort_old).isChecked)
    }

    @Test fun aRowIsDownloadedThenDeleted() {
        start()
        rowMenu("아침 강의", "지금 받기")
        assertTrue(Host.waitFor { Host.networkUp(); holder("아침 강의").b.meta.text.endsWith("받아 둠") })
        val file = app.downloads.file(item("아침 강의").id)
        assertEquals(48044, file.length())
        rowMenu("아침 강의", "받은 파일 지우기")
        assertTrue(Host.waitFor { !holder("아침 강의").b.meta.text.endsWith("받아 둠") })
        assertTrue(!file.exists())
    }

    @Test fun doneMovesTheItemDownUnderTodo() {
        start()
        Host.menu(main, R.id.m_sort_todo)
        rowMenu("회의 녹음", "다 들은 것으로")
        assertTrue(Host.waitFor { titles().last() == "회의 녹음" })
        assertEquals("다 들음", holder("회의 녹음").b.tags.text.toString())
        val id = item("회의 녹음").id
        assertTrue(runBlocking { app.api.item(id) }.done)
        rowMenu("회의 녹음", "안 들은 것으로")
        assertTrue(Host.waitFor { titles().first() == "회의 녹음" })
    }

    @Test fun wifiTogglesTheScheduledPrefetch() {
        start()
        fun periodic() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("prefetch-periodic").get().single().state
        assertEquals(WorkInfo.State.ENQUEUED, periodic())
        Host.menu(main, R.id.m_wifi)
        assertTrue(!app.prefs.wifiDl && !main.b.toolbar.menu.findItem(R.id.m_wifi).isChecked)
        assertEquals(WorkInfo.State.CANCELLED, periodic())
        Host.menu(main, R.id.m_wifi)
        assertEquals(WorkInfo.State.ENQUEUED, periodic())
        // On Wi-Fi the kicked prefetch fetches every item's audio and the thumbnail.
        assertTrue(Host.waitFor { Host.networkUp(); app.downloads.readyCount() == 3 })
        assertTrue(app.thumbs.cachedFile(item("산책 노트").id) != null)
    }

    @Test fun clearReportsTheCount() {
        start()
        assertEquals(Downloads.Result.DONE, app.downloads.fetch(item("산책 노트")))
        Host.menu(main, R.id.m_clear)
        assertTrue(Host.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("받아 둔 소리 파일 1개(78 KB)를 지울까요?", shadowOf(dialog).message)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(Host.waitFor { ShadowToast.getTextOfLatestToast() == "소리 파일 1개를 지웠습니다." })
        assertEquals(0, app.downloads.readyCount())
    }

    @Test fun aNewerApkShowsTheBanner() {
        val apk = File(Host.dir, "app-2-1.1.apk").apply { writeText("apk") }
        try {
            start()
            assertTrue(Host.waitFor { main.b.banner.visibility == View.VISIBLE })
            assertEquals("새 판 1.1이 나왔습니다.", main.b.bannerText.text.toString())
            main.b.bannerGo.performClick()
            val open = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals("${System.getProperty("gwiro.server")}/download/app-2-1.1.apk", open.dataString)
        } finally {
            apk.delete()
        }
    }

    @Test fun siteOpensInTheBrowser() {
        start()
        Host.menu(main, R.id.m_site)
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("${System.getProperty("gwiro.server")}/", open.dataString)
    }
}
