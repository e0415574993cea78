/*
 * Drives the app's post-creation flows end to end under Robolectric against an in-process stub
 * server. Each test signs in, opens the post tab, picks gallery, text, camera or video, and then
 * follows each started activity through the editors and the composer until a post lands in the
 * server's store. Navigation goes through the shared helpers postTab, textEditor, composer and
 * checked, which poll with TestApp.idleUntil instead of assuming the looper is already idle.
 * Server state is seeded and read directly through StubServer.store. Video tests feed finished
 * camera segments in through CameraView's internal callbacks and measure the results by reading
 * MP4 track durations.
 */
package com.selvotec.android.jobs

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputLayout
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.engine.CameraEngine
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.Activity__camera
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.FragmentPost
import com.selvotec.android.R
import com.selvotec.android.TestApp
import com.selvotec.android.TestApp.card
import com.selvotec.android.TestApp.dialog
import com.selvotec.android.TestApp.pickMenu
import com.selvotec.android.TestApp.rows
import com.selvotec.android.commons.widgets.ChipViewCreator
import com.selvotec.android.commons.widgets.MentionsListener
import com.selvotec.android.components.editor.EditImageActivity
import com.selvotec.android.components.editor.TrimmerActivity
import com.selvotec.android.components.photo.TextEditorFragment
import com.selvotec.android.components.video.CameraXVideoActivity
import com.selvotec.android.utils.ImageProcesing.ImageProcessor2
import com.selvotec.android.utils.getGalleryImagePaths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubserver.Post
import stubserver.StubServer
import java.io.File
import java.io.OutputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PostJobsTest {

    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After
    fun settle() = TestApp.settle()

    /**
     * A getter rather than a stored value, so each read reaches StubServer.store as it is at that
     * moment instead of a reference captured when the test instance was built.
     */
    private val store get() = StubServer.store

    @Test
    fun c1_postTabChoices() {
        val home = TestApp.signIn("ann@example.com")
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostGallery).performClick() // no photos on the device: an empty grid
        // The gallery fragment is placed in the post fragment's child container asynchronously, so
        // the test waits until it has a view before reading its grid.
        assertTrue(TestApp.idleUntil { post.childFragmentManager.findFragmentById(R.id.frame_post_container)?.view != null })
        assertEquals(0, rows(post.childFragmentManager.findFragmentById(R.id.frame_post_container)!!.requireView().findViewById(R.id.xGalleryRecyclerView)).size)
        post.requireView().findViewById<View>(R.id.txtPostText).performClick()
        assertTrue(TestApp.idleUntil { post.childFragmentManager.findFragmentById(R.id.frame_post_container) is TextEditorFragment })
        post.requireView().findViewById<View>(R.id.txtPostVideo).performClick()
        // Video and camera leave the post tab by starting separate activities, which the shadow
        // records; nextStartedActivity consumes one entry per call, so these checks read them in
        // click order.
        assertEquals(CameraXVideoActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        post.requireView().findViewById<View>(R.id.txtPostCamera).performClick()
        assertEquals(Activity__camera::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun c1b_emptyGalleryNextThenPasteIntoText() {
        val home = TestApp.signIn("ann@example.com")
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostGallery).performClick() // no photos on the device: nothing picked
        assertTrue(TestApp.idleUntil { post.childFragmentManager.findFragmentById(R.id.frame_post_container)?.view != null })
        val gallery = post.childFragmentManager.findFragmentById(R.id.frame_post_container)!!
        gallery.requireView().findViewById<View>(R.id.mIconNext).performClick() // nothing to go on with: nothing happens
        // A condition that is never true makes idleUntil run the looper for the full 1,000 ms, so
        // any delayed reaction to the click has time to appear before the assertions.
        TestApp.idleUntil(1_000) { false }
        assertNull(shadowOf(home).nextStartedActivity)
        assertSame(gallery, post.childFragmentManager.findFragmentById(R.id.frame_post_container))
        // textEditor switches the same post tab to the text editor and returns it only once it is
        // laid out.
        val text = textEditor(home).requireView().findViewById<EditText>(R.id.edtNewMessage)
        text.requestFocus()
        text.append("Hello ")
        // Puts plain text on the system clipboard, which the EditText's paste action then reads.
        home.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("clip", "world"))
        text.onTextContextMenuItem(android.R.id.paste) // the field's long-press menu: Paste
        assertEquals("Hello world", text.text.toString())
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
        // The counter shows the characters left out of 300: "Hello" has 5, so 300 − 5 = 295.
        assertEquals("295 /300", editor.requireView().findViewById<TextView>(R.id.lblTextWatcher).text.toString())
        done.performClick()
        // Done on non-blank text starts the composer. Its type extra is "3", the same type a
        // published text post is stored with in c11.
        val composer = TestApp.follow(home)
        assertTrue(composer is CreatePostFragment)
        assertEquals("3", composer.intent.getStringExtra("type"))
    }

    @Test
    fun c11_publishATextPostWithLimitShown() {
        val home = TestApp.signIn("ann@example.com")
        // The stored user is looked up so that the new post's creatorId can be compared with it.
        // The count taken next lets a new entry be detected.
        val ann = store.byHandle("ann")!!
        val before = store.posts.size
        val composer = composer(home, "Sunny day")
        // The composer shows the free-post allowance as text ending in " of 5". Waiting for it
        // ensures the limit check has answered before any field is filled.
        assertTrue(TestApp.idleUntil { composer.findViewById<TextView>(R.id.txtLimit).text.contains(" of 5") })
        composer.findViewById<EditText>(R.id.captiontxt).setText("My first words")
        clickPost(composer) // no hashtag yet: the field says so and nothing is sent
        assertNotNull(composer.findViewById<TextInputLayout>(R.id.input_hobby).error)
        // The trailing space commits the hashtag to a chip. The stored post keeps it without the #
        // sign, as asserted below.
        hobbies(composer).autoCompleteTextView.setText("#sunday ")
        composer.findViewById<View>(R.id.switchTrading).performClick()
        // Choosing the no-one option for comments is what the stored commentStatus of 2 is checked
        // against.
        composer.findViewById<View>(R.id.rdNoOne).performClick()
        clickPost(composer)
        assertTrue(TestApp.idleUntil { store.posts.size > before })
        // values.last() is taken as the newest post, which relies on the store keeping insertion
        // order.
        val p = store.posts.values.last()
        assertEquals(ann.id, p.creatorId)
        assertEquals("3", p.type)
        assertEquals("My first words", p.caption)
        assertEquals(listOf("sunday"), p.hashtags)
        assertEquals(2, p.commentStatus)
        assertNotNull(p.mediaId)
        // After a successful post, the composer returns to the bottom navigation activity.
        assertTrue(TestApp.idleUntil { shadowOf(composer).nextStartedActivity?.component?.className == BottomNavigationActivity::class.java.name })
    }

    @Test
    fun c8_atMostThreeHashtagChips() {
        val chips = hobbies(composer(TestApp.signIn("ann@example.com"), "Tags"))
        // Two tags typed together with no space between them still become two chips.
        chips.autoCompleteTextView.setText("#one#two ")
        chips.autoCompleteTextView.setText("#three #four ")
        // Only three chips are kept, so #four is dropped. The input field is emptied once its text
        // has become chips.
        assertEquals(listOf("#one", "#two", "#three"), (0 until chips.chipGroup.childCount).map { (chips.chipGroup.getChildAt(it) as TextView).text.toString() })
        assertEquals("", chips.autoCompleteTextView.text.toString())
    }

    @Test
    fun c10_paidPostWhenTheFreeLimitIsUsed() {
        val home = TestApp.signIn("ben@example.com")
        val ben = store.byHandle("ben")!!
        // Seeds posts directly into the store until the user owns five, so the free allowance is
        // used up and the next post must be paid. Each seeded post gets a fresh id from nextId.
        // The loop adds nothing if five already exist.
        while (store.posts.values.count { it.creatorId == ben.id } < 5)
            store.nextId().let { store.posts[it] = Post(it, ben.id, "3", "old", listOf(), 1, 1, null, null).apply { ownerId = ben.id } }
        val composer = composer(home, "Paid words")
        // With the allowance used up, the composer's limit check raises a fee dialog naming the 10
        // ITD cost.
        val fee = dialog(composer, "PostDialog")
        assertTrue(TestApp.texts(fee.requireView()).any { it.contains("costs 10 ITD") })
        assertEquals(View.VISIBLE, composer.findViewById<View>(R.id.card_post_charge).visibility)
        // Accepting the fee keeps the charge card visible and shows the amount in txtFee.
        fee.requireView().findViewById<View>(R.id.txtPositive).performClick()
        assertEquals("10 ITD", composer.findViewById<TextView>(R.id.txtFee).text.toString())
        hobbies(composer).autoCompleteTextView.setText("#paid ")
        val before = store.posts.size
        clickPost(composer)
        assertTrue(TestApp.idleUntil { store.posts.size > before })
        // single fails unless exactly one postCharge transaction was sent by this user. Its amount
        // must be 10 within 0.001.
        assertEquals(10.0, store.walletTxs.single { it.senderId == ben.id && it.type == "postCharge" }.amount, 0.001)
    }

    @Test
    fun c12_editMyPost() {
        val home = TestApp.signIn("fay@example.com")
        val fay = store.byHandle("fay")!!
        // Picks the user's first non-deleted post of type "1", so the composer's prefilled caption
        // can be compared with it.
        val post = store.posts.values.first { it.creatorId == fay.id && it.type == "1" && !it.deleted }
        card(home, "@fay").findViewById<View>(R.id.ivFeedMore).performClick()
        pickMenu("Edit Post")
        val composer = TestApp.follow(home)
        assertTrue(composer.intent.getBooleanExtra("isEdit", false))
        assertEquals(post.caption, composer.findViewById<EditText>(R.id.captiontxt).text.toString())
        composer.findViewById<EditText>(R.id.captiontxt).setText("Edited words")
        clickPost(composer)
        // The edit changes the same Post object held in the store, so the test polls its caption
        // rather than the post count.
        assertTrue(TestApp.idleUntil { post.caption == "Edited words" })
    }

    @Test
    fun c3_c7_cameraPhotoThroughFiltersToTheComposer() {
        val home = TestApp.signIn("ann@example.com")
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostCamera).performClick()
        // The camera intent is kept so that its result can be delivered back to the home activity
        // below.
        val camera = shadowOf(home).nextStartedActivity
        val photo = File(home.cacheDir, "shot.jpg")
        // A blank 64×64 bitmap saved as JPEG at quality 90 gives the editor a real file to decode.
        photo.outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result carries the photo as a file URI string under the "imageprofile" extra.
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("imageprofile", Uri.fromFile(photo).toString()))
        val edit = TestApp.follow(home)
        assertTrue(edit is EditImageActivity)
        // The edit tab shows the edit container. The filter tab is chosen next, and then the
        // toolbar's Next item is selected.
        edit.findViewById<View>(R.id.tabEdit).performClick()
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.editImageContainer).visibility)
        edit.findViewById<View>(R.id.tabFilter).performClick()
        edit.onOptionsItemSelected(edit.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit_next))
        val composer = TestApp.follow(edit)
        assertTrue(composer is CreatePostFragment)
        // Image posts reach the composer with type "1".
        assertEquals("1", composer.intent.getStringExtra("type"))
    }

    @Test
    fun c2_pickAGalleryPhotoOrGif() {
        val home = TestApp.signIn("ann@example.com")
        // the device's media store holds a GIF and a photo, put there as a camera or browser app does
        val gif = mediaStoreImage("fun.gif", "image/gif") { it.write(Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==")) }
        val photo = mediaStoreImage("beach.jpg", "image/jpeg") { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostGallery).performClick()
        assertTrue(TestApp.idleUntil { post.childFragmentManager.findFragmentById(R.id.frame_post_container)?.view != null })
        val gallery = post.childFragmentManager.findFragmentById(R.id.frame_post_container)!!.requireView()
        val cells = rows(gallery.findViewById(R.id.xGalleryRecyclerView))
        val order = getGalleryImagePaths(home) // the grid's order: newest first
        assertEquals(2, cells.size)
        // Cells are picked by the path's index in the grid order, not by insertion order. tap
        // sends real touch events, because the thumbnail responds to touches.
        tap(cells[order.indexOf(photo)].findViewById(R.id.mMediaThumb))
        gallery.findViewById<View>(R.id.mIconNext).performClick()
        // A still photo goes to the image editor first.
        assertTrue(TestApp.follow(home) is EditImageActivity)
        // A GIF skips the editor. The composer starts directly with MimeType "GIF", and the file
        // path is saved in encrypted preferences under finalImage.
        tap(cells[order.indexOf(gif)].findViewById(R.id.mMediaThumb))
        gallery.findViewById<View>(R.id.mIconNext).performClick()
        val composer = shadowOf(home).nextStartedActivity
        assertEquals(CreatePostFragment::class.java.name, composer.component!!.className)
        assertEquals("GIF", composer.getStringExtra("MimeType"))
        assertEquals(gif, AppPreferences.getEncryptedString(home, "finalImage"))
    }

    @Test
    fun c4_recordAVideoInSegments() {
        val video = videoScreen(TestApp.signIn("ann@example.com"))
        val camera = video.findViewById<CameraView>(R.id.mCameraPhotoView)
        // One click turns the flash on and the other switches to the front camera; both are read
        // back from the CameraView.
        video.findViewById<View>(R.id.mFlashPhoto).performClick()
        video.findViewById<View>(R.id.mSwitchCamera).performClick()
        assertEquals(Flash.ON, camera.flash)
        assertEquals(Facing.FRONT, camera.facing)
        val trimmer = recordTwoSegments(video)
        // Two 3 s segments are merged, so the video handed to the trimmer lasts 3 + 3 = 6 s.
        assertEquals(6.0, seconds(File(trimmer.getParcelableExtra<Uri>(ImageProcessor2.videoUriExtra)!!.path!!)), 0.01)
    }

    @Test
    fun c5_trimTheVideo() {
        val home = TestApp.signIn("ann@example.com")
        val intent = recordTwoSegments(videoScreen(home))
        // what the device's media framework reads from the merged file
        ShadowMediaMetadataRetriever.addMetadata(intent.getParcelableExtra<Uri>(ImageProcessor2.videoUriExtra)!!.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000")
        // The trimmer is built directly from the captured intent, so the duration registered above
        // is already in place when it reads the file.
        val trimmer = Robolectric.buildActivity(TrimmerActivity::class.java, intent).setup().get()
        val start = trimmer.findViewById<SeekBar>(R.id.seekTrimStart)
        // The seek bars count whole seconds here; the end is set to 4.
        trimmer.findViewById<SeekBar>(R.id.seekTrimEnd).progress = 4
        start.progress = 5 // past the end: held a second before it
        // The start is held one second before the end: 4 − 1 = 3.
        assertEquals(3, start.progress)
        // A start of 1 and an end of 4 give a 3 s clip, which is checked on the file saved under
        // finalImage.
        start.progress = 1
        trimmer.findViewById<View>(R.id.btnTrimNext).performClick()
        val composer = checked(TestApp.follow(trimmer, CreatePostFragment::class.java))
        assertEquals(3.0, seconds(File(Uri.parse(AppPreferences.getEncryptedString(trimmer, "finalImage")).path!!)), 0.01)
        hobbies(composer).autoCompleteTextView.setText("#clip ")
        val before = store.posts.size
        clickPost(composer) // the trimmed clip goes on to be posted
        assertTrue(TestApp.idleUntil { store.posts.size > before })
        // Video posts are stored with type "2".
        assertEquals("2", store.posts.values.last().type)
    }

    @Test
    fun c9_mentionSomeoneWhileTyping() {
        val caption = composer(TestApp.signIn("ann@example.com"), "Look").findViewById<MentionsListener>(R.id.captiontxt)
        caption.requestFocus()
        // Typing @ followed by a partial handle makes the field search for users. The suggestions
        // arrive asynchronously, so the test waits for the adapter to fill.
        caption.append("Hi @be")
        assertTrue(TestApp.idleUntil { caption.adapter.count > 0 })
        // The first suggestion row is built by hand, with the caption's parent as its parent.
        val row = caption.adapter.getView(0, null, caption.parent as ViewGroup)
        assertEquals("ben", row.findViewById<TextView>(R.id.txtSearchUserEmail).text.toString())
        row.performClick()
        // Choosing the row replaces the partial handle with the full one and adds a trailing
        // space.
        assertEquals("Hi @ben ", caption.text.toString())
    }

    // ---- helpers (this group only) ----

    /** Puts an image into the device's media store through the content resolver; its file path. */
    private fun mediaStoreImage(name: String, mime: String, write: (OutputStream) -> Unit): String {
        val resolver = TestApp.app.contentResolver
        // The insert creates a media row with a display name and a MIME type and returns its URI.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name); put(MediaStore.Images.Media.MIME_TYPE, mime)
        })!!
        // Reads back the file path held in the row's DATA column; use closes the cursor.
        val path = resolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)!!.use { it.moveToFirst(); it.getString(0) }
        // The test writes the bytes to that path itself, creating the parent directories first.
        File(path).apply { parentFile!!.mkdirs() }.outputStream().use(write)
        return path
    }

    private fun tap(v: View) {
        // A down and an up at (1,1) with time 0 make a complete tap, delivered through the view's
        // own touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun videoScreen(home: BottomNavigationActivity): Activity {
        postTab(home).requireView().findViewById<View>(R.id.txtPostVideo).performClick()
        // The video choice starts CameraXVideoActivity, and follow returns that activity.
        return TestApp.follow(home, CameraXVideoActivity::class.java)
    }

    /** Record: the camera hands over two 3 s segments → Save; the trimmer's intent. */
    private fun recordTwoSegments(video: Activity): Intent {
        // Pressing record starts the recording. Save stays invisible until a segment has been
        // reported.
        video.findViewById<View>(R.id.mBtnTakePhoto).performClick()
        assertEquals(View.INVISIBLE, video.findViewById<View>(R.id.saveVideo).visibility)
        // The timer counts down from 60 s, so 00:58 shows that two seconds have passed and
        // recording is running.
        assertTrue(TestApp.idleUntil { video.findViewById<TextView>(R.id.txtTimer).text.toString() == "00:58" }) // 60 s in all
        val camera = video.findViewById<CameraView>(R.id.mCameraPhotoView)
        // Each segment is a copy of the c4_segment.mp4 test resource. They are written as 1.mp4
        // and 2.mp4 in the files directory and reported one at a time.
        for (i in 1..2) cameraRecorded(camera, File(video.filesDir, "$i.mp4").apply { writeBytes(PostJobsTest::class.java.getResourceAsStream("/c4_segment.mp4")!!.readBytes()) })
        video.findViewById<View>(R.id.saveVideo).performClick()
        // Save starts the trimmer, and its intent carries the merged video's URI.
        val trimmer = shadowOf(video).nextStartedActivity
        assertEquals(TrimmerActivity::class.java.name, trimmer.component!!.className)
        return trimmer
    }

    /** The device camera's report of a finished segment, through CameraView's own dispatch. */
    private fun cameraRecorded(camera: CameraView, file: File) {
        // VideoResult.Stub's constructor is not public, so reflection creates one, and only its
        // file is set. It is then passed to the engine callback held in CameraView's
        // mCameraCallbacks field, as a real camera report would be.
        val stub = VideoResult.Stub::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        stub.file = file
        (CameraView::class.java.getDeclaredField("mCameraCallbacks").apply { isAccessible = true }.get(camera) as CameraEngine.Callback).dispatchOnVideoTaken(stub)
        // Gives the activity half a second to handle each segment before the next one is reported.
        TestApp.idleUntil(500) { false }
    }

    /**
     * A track's length in seconds is its duration divided by its timescale, e.g. 180000 units at
     * 60000 per second gives 3.0. The longest track is taken, so tracks of slightly different
     * lengths yield the larger value.
     */
    private fun seconds(mp4: File) = MovieCreator.build(mp4.path).tracks.maxOf { it.duration.toDouble() / it.trackMetaData.timescale }

    private fun postTab(home: BottomNavigationActivity): FragmentPost {
        home.findViewById<View>(R.id.action_item_post).performClick()
        // Navigation happens asynchronously, so the helper waits until the current fragment is the
        // post fragment and it has a view.
        assertTrue(TestApp.idleUntil { home.navController.currentFrag is FragmentPost && home.navController.currentFrag!!.view != null })
        return home.navController.currentFrag as FragmentPost
    }

    private fun textEditor(home: BottomNavigationActivity): TextEditorFragment {
        val post = postTab(home)
        post.requireView().findViewById<View>(R.id.txtPostText).performClick()
        // Waits for a nonzero width, not just a view, so the editor has been laid out before any
        // text is set.
        assertTrue(TestApp.idleUntil { (post.childFragmentManager.findFragmentById(R.id.frame_post_container) as? TextEditorFragment)?.view?.width ?: 0 > 0 })
        return post.childFragmentManager.findFragmentById(R.id.frame_post_container) as TextEditorFragment
    }

    /** Post tab → text post with [text] → Done: the composer, once its limit check has run. */
    private fun composer(home: BottomNavigationActivity, text: String): Activity {
        val editor = textEditor(home)
        editor.requireView().findViewById<EditText>(R.id.edtNewMessage).setText(text)
        editor.requireView().findViewById<View>(R.id.imgTextDone).performClick()
        // follow yields the composer started by Done, and checked then waits for its limit check.
        return checked(TestApp.follow(home))
    }

    /** [composer], once its limit check has shown the post limit or the fee. */
    private fun checked(composer: Activity) = composer.also {
        // check throws IllegalStateException if the wait ends with neither the limit card nor the
        // charge card visible.
        check(TestApp.idleUntil { listOf(R.id.card_post_limit, R.id.card_post_charge).any { id -> it.findViewById<View>(id).visibility == View.VISIBLE } })
    }

    private fun hobbies(composer: Activity) = composer.findViewById<ChipViewCreator>(R.id.edt_user_hobbies)

    private fun clickPost(composer: Activity) {
        // The permission is granted just before the menu click, because posting asks for location.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) // the user allows the location prompt
        shadowOf(composer).clickMenuItem(R.id.item_create_post)
        // Runs the looper for the full 12 s so that the upload and the server round trip can
        // finish. Callers still poll the store afterwards.
        TestApp.idleUntil(12_000) { false }
    }

    private fun layout(v: View) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 30000)
    }
}
