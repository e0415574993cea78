/*
 * Shows a hashtag's header and its posts. onCreate reads the hashtag name from the intent and
 * starts a keyword-details request, then sets the collapsing toolbar title and places a
 * HashtagPostsFragment for that name. When the response arrives on the main thread,
 * showKeywordDetails passes the keyword and owner ids to that fragment and fills the header views.
 */
package com.selvotec.android.Activity.NewsFeed

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.selvotec.android.Fragment.Feed.HashtagPostsFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.KeywordDetailsModel
import com.selvotec.android.R
import com.selvotec.android.ViewIds
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.widgets.FollowUnFollowView
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HashtagNonTradeActivity : BaseActivity() {

    /**
     * Set from the "hastagName" extra in getDecorRoot, then used for the toolbar title, the name
     * label and the posts fragment.
     */
    private var hashtagName: String ?= null

    /**
     * Assigned in showOverlayNow during onCreate, before the main-thread response callback can run
     * showKeywordDetails, which reads it.
     */
    private lateinit var hastagPostsFragment: HashtagPostsFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hashtag)
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.Id.toolbar_hashtag)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        // Order matters: getDecorRoot sets hashtagName synchronously, before showOverlayNow builds
        // the title and fragment from it.
        getDecorRoot()
        showOverlayNow()
    }

    /**
     * Clears any earlier Glide load on imgUser first, then loads the URL with full disk caching
     * and default_img shown until it arrives.
     */
    fun loadUserImage(imageUrl: String) {
            Glide.with(applicationContext).clear(findViewById<de.hdodenhof.circleimageview.CircleImageView>(ViewIds.Id.imgUser))
                Glide.with(applicationContext)
                        .load(Uri.parse(imageUrl))
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.default_img))
                        .into(findViewById<de.hdodenhof.circleimageview.CircleImageView>(ViewIds.Id.imgUser))
    }

    private fun getDecorRoot() {
        hashtagName = intent.getStringExtra("hastagName")
        val subscribe = ApiUtils.getAPIService().getKeywordDetails(hashtagName)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        subscribeWithResponse(subscribe) {
                        showKeywordDetails(it)
        }


    }

    /**
     * Only errCode 200 fills the header, with empty-string fallbacks for missing ids and image
     * URL. A 404 puts errMsg in the handle label, and every non-200 response ends in an indefinite
     * snackbar.
     */
    private fun showKeywordDetails(response: BaseResponse<KeywordDetailsModel>) {
        if(response.errCode==200){
            hastagPostsFragment.updateKeyword(response.data?.keyword_id ?: "",response.data?.owner_id ?: "")
            loadUserImage(response.data?.post_image ?: "")
            findViewById<TextView>(ViewIds.Id.txtNoOfPosts).text=response.data?.post_count.toString()
            findViewById<TextView>(ViewIds.Id.txtUserName).text="#" + hashtagName
            findViewById<TextView>(ViewIds.Id.txtNoOfTraded).text=response.data?.interaction
            findViewById<FollowUnFollowView>(ViewIds.Id.btnFollowUnFollow).setFollowState(false,response.data?.follow_status,response.data?.keyword_id.toString())
        }else{
            if(response.errCode==404){
                findViewById<TextView>(ViewIds.Id.txtUserHandle).text=response.errMsg
                var btnEdit = findViewById<FollowUnFollowView>(ViewIds.Id.btnFollowUnFollow)
                if(btnEdit.visibility== android.view.View.VISIBLE){
                }
            }
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    /**
     * The expanded title color is transparent and the collapsed one is black, so the title only
     * shows once collapsed. replace() swaps whatever is in the container.
     */
    private fun showOverlayNow() {
        intent?.let {
            findViewById<CollapsingToolbarLayout>(ViewIds.Id.collapsing_toolbar).title="#" + hashtagName
            findViewById<CollapsingToolbarLayout>(ViewIds.Id.collapsing_toolbar).setExpandedTitleColor(ContextCompat.getColor(this,R.color.transparent))
            findViewById<CollapsingToolbarLayout>(ViewIds.Id.collapsing_toolbar).setCollapsedTitleTextColor(Color.rgb(0,0,0))


            hastagPostsFragment = HashtagPostsFragment.newInstance(hashtagName ?: "")
            supportFragmentManager.beginTransaction().replace(R.id.frameLayoutHashtagContainer,hastagPostsFragment)
                    .commit()
        }
    }
}
