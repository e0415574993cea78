package com.selvotec.android.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.Activity__camera
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.FragmentPost
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.commons.widgets.ChipViewCreator
import com.selvotec.android.components.editor.EditImageActivity
import com.selvotec.android.components.photo.TextEditorFragment
import com.selvotec.android.components.video.CameraXVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import stubserver.Post
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PostJobsTest {

    private val store get() = StubServer.store

    @Test
    fun c1_postTabChoices() {
        val home = TestApp.signIn("ann@example.com")
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostText).performClick()
        assertTrue(TestApp.idleUntil { post.childFragmentManager.findFragmentById(R.id.frame_post_container) is TextEditorFragment })
        post.requireView().findViewById<View>(R.id.txtPostVideo).performClick()
        assertEquals(CameraXVideoActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        post.requireView().findViewById<View>(R.id.txtPostCamera).performClick()
        assertEquals(Activity__camera::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun c6_textOnColourPost() {
        val home = TestApp.signIn("ann@example.com")
        val editor = textEditor(home)
        val done = editor.requireView().findViewById<View>(R.id.imgTextDone)
        editor.requireView().findViewById<EditText>(R.id.edtNewMessage).setText("   ")
        done.performClick() // blank text is not saved
        TestApp.idleUntil(1_000) { false }
        assertNull(shadowOf(home).nextStartedActivity)
        editor.requireView().findViewById<EditText>(R.id.edtNewMessage).setText("Hello")
        assertEquals("295 /300", editor.requireView().findViewById<TextView>(R.id.lblTextWatcher).text.toString())
        done.performClick()
        val composer = TestApp.follow(home)
        assertTrue(composer is CreatePostFragment)
        assertEquals("3", composer.intent.getStringExtra("type"))
    }

    @Test
    fun c11_publishATextPostWithLimitShown() {
        val home = TestApp.signIn("ann@example.com")
        val ann = store.byHandle("ann")!!
        val before = store.posts.size
        val composer = composer(home, "Sunny day")
        assertTrue(TestApp.idleUntil { composer.findViewById<TextView>(R.id.txtLimit).text.contains(" of 5") })
        composer.findViewById<EditText>(R.id.captiontxt).setText("My first words")
        clickPost(composer) // no hashtag yet: the field says so and nothing is sent
        assertNotNull(composer.findViewById<TextInputLayout>(R.id.input_hobby).error)
        hobbies(composer).autoCompleteTextView.setText("#sunday ")
        composer.findViewById<View>(R.id.switchTrading).performClick()
        composer.findViewById<View>(R.id.rdNoOne).performClick()
        clickPost(composer)
        assertTrue(TestApp.idleUntil { store.posts.size > before })
        val p = store.posts.values.last()
        assertEquals(ann.id, p.creatorId)
        assertEquals("3", p.type)
        assertEquals("My first words", p.caption)
        assertEquals(listOf("sunday"), p.hashtags)
        assertEquals(2, p.commentStatus)
        assertNotNull(p.mediaId)
        assertTrue(TestApp.idleUntil { shadowOf(composer).nextStartedActivity?.component?.className == BottomNavigationActivity::class.java.name })
    }

    @Test
    fun c8_atMostThreeHashtagChips() {
        val chips = hobbies(composer(TestApp.signIn("ann@example.com"), "Tags"))
        chips.autoCompleteTextView.setText("#one#two ")
        chips.autoCompleteTextView.setText("#three #four ")
        assertEquals(listOf("#one", "#two", "#three"), (0 until chips.chipGroup.childCount).map { (chips.chipGroup.getChildAt(it) as TextView).text.toString() })
        assertEquals("", chips.autoCompleteTextView.text.toString())
    }

    @Test
    fun c10_paidPostWhenTheFreeLimitIsUsed() {
        val home = TestApp.signIn("ben@example.com")
        val ben = store.byHandle("ben")!!
        while (store.posts.values.count { it.creatorId == ben.id } < 5)
            store.nextId().let { store.posts[it] = Post(it, ben.id, "3", "old", listOf(), 1, 1, null, null).apply { ownerId = ben.id } }
        val composer = composer(home, "Paid words")
        val fee = dialog(composer, "PostDialog")
        assertTrue(TestApp.texts(fee.requireView()).any { it.contains("costs 10 ITD") })
        assertEquals(View.VISIBLE, composer.findViewById<View>(R.id.card_post_charge).visibility)
        fee.requireView().findViewById<View>(R.id.txtPositive).performClick()
        assertEquals("10 ITD", composer.findViewById<TextView>(R.id.txtFee).text.toString())
        hobbies(composer).autoCompleteTextView.setText("#paid ")
        val before = store.posts.size
        clickPost(composer)
        assertTrue(TestApp.idleUntil { store.posts.size > before })
        assertEquals(10.0, store.walletTxs.single { it.senderId == ben.id && it.type == "postCharge" }.amount, 0.001)
    }

    @Test
    fun c12_editMyPost() {
        val home = TestApp.signIn("fay@example.com")
        val fay = store.byHandle("fay")!!
        val post = store.posts.values.first { it.creatorId == fay.id && it.type == "1" && !it.deleted }
        val rv = (home.findViewById<ViewPager>(R.id.viewpagerTimeline).adapter as FragmentPagerAdapter).getItem(0).requireView().findViewById<RecyclerView>(R.id.rvNewsFeed)
        assertTrue(TestApp.idleUntil { rows(rv).any { it.findViewById<TextView>(R.id.txtFeedUserHandle)?.text == "@fay" } })
        rows(rv).first { it.findViewById<TextView>(R.id.txtFeedUserHandle)?.text == "@fay" }.findViewById<View>(R.id.ivFeedMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == "Edit Post" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        val composer = TestApp.follow(home)
        assertTrue(composer.intent.getBooleanExtra("isEdit", false))
        assertEquals(post.caption, composer.findViewById<EditText>(R.id.captiontxt).text.toString())
        composer.findViewById<EditText>(R.id.captiontxt).setText("Edited words")
        clickPost(composer)
        assertTrue(TestApp.idleUntil { post.caption == "Edited words" })
    }

    @Test
    fun c3_c7_cameraPhotoThroughFiltersToTheComposer() {
        val home = TestApp.signIn("ann@example.com")
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostCamera).performClick()
        val camera = shadowOf(home).nextStartedActivity
        val photo = File(home.cacheDir, "shot.jpg")
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("imageprofile", Uri.fromFile(photo).toString()))
        val edit = TestApp.follow(home)
        assertTrue(edit is EditImageActivity)
        edit.findViewById<View>(R.id.tabEdit).performClick()
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.editImageContainer).visibility)
        edit.findViewById<View>(R.id.tabFilter).performClick()
        edit.onOptionsItemSelected(edit.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit_next))
        val composer = TestApp.follow(edit)
        assertTrue(composer is CreatePostFragment)
        assertEquals("1", composer.intent.getStringExtra("type"))
    }

    // ---- helpers (this group only) ----

    private fun postTab(home: BottomNavigationActivity): FragmentPost {
        home.findViewById<View>(R.id.action_item_post).performClick()
        assertTrue(TestApp.idleUntil { home.navController.currentFrag is FragmentPost && home.navController.currentFrag!!.view != null })
        return home.navController.currentFrag as FragmentPost
    }

    private fun textEditor(home: BottomNavigationActivity): TextEditorFragment {
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostText).performClick()
        assertTrue(TestApp.idleUntil { (post.childFragmentManager.findFragmentById(R.id.frame_post_container) as? TextEditorFragment)?.view?.width ?: 0 > 0 })
        return post.childFragmentManager.findFragmentById(R.id.frame_post_container) as TextEditorFragment
    }

    /** Post tab → text post with [text] → Done: the composer, once its limit check has run. */
    private fun composer(home: BottomNavigationActivity, text: String): Activity {
        val editor = textEditor(home)
        editor.requireView().findViewById<EditText>(R.id.edtNewMessage).setText(text)
        editor.requireView().findViewById<View>(R.id.imgTextDone).performClick()
        val composer = TestApp.follow(home)
        TestApp.idleUntil(2_000) { false }
        return composer
    }

    private fun hobbies(composer: Activity) = composer.findViewById<ChipViewCreator>(R.id.edt_user_hobbies)

    private fun clickPost(composer: Activity) {
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // the user allows the location prompt
        shadowOf(composer).clickMenuItem(R.id.item_create_post)
        TestApp.idleUntil(12_000) { false }
    }

    private fun dialog(activity: Activity, tag: String): DialogFragment {
        val fm = (activity as FragmentActivity).supportFragmentManager
        assertTrue("no dialog $tag", TestApp.idleUntil { fm.findFragmentByTag(tag)?.view != null })
        return fm.findFragmentByTag(tag) as DialogFragment
    }

    private fun rows(rv: RecyclerView): List<View> {
        layout(rv)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun layout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 30000)
    }
}
