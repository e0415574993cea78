/*
 * Puts ChatListFragment in frameChatList and adds a toolbar search and a New chat item. Each query
 * that SearchObservables emits from the search view goes to the fragment's search. The
 * subscription is registered with addDisposable. New chat opens UserListActivity in chat-followers
 * mode.
 */
package com.selvotec.android.Activity.NewsFeed

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.selvotec.android.Fragment.Feed.ChatListFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.SearchObservables

/**
 * Hosts the chat list; the toolbar search filters it by name.
 */
class ChatListActivity : BaseActivity() {

    /**
     * The search callback calls this field directly, so it has to be the same instance that is
     * shown.
     */
    private val chatListFragment = ChatListFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        setupToolbar()
        title = "Chats"
        // There is no savedInstanceState check, so every create puts this activity's own instance
        // in the container and keeps the field and the shown fragment the same.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameChatList, chatListFragment)
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_people, menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = "Search"
        // The ?. skips the background change when no search_plate view is found.
        searchView.findViewById<View>(R.id.search_plate)
            ?.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        addDisposable(SearchObservables.observeSearchView(searchView)
            .subscribe { query -> chatListFragment.search(query) })
        // A new chat starts from the people this user follows (UserListActivity chat mode).
        menu.add(Menu.NONE, MENU_NEW_CHAT, Menu.NONE, "New chat")
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // MENU_NEW_CHAT is the id given to the item added in onCreateOptionsMenu; other items go
        // to the base class.
        if (item.itemId == MENU_NEW_CHAT) {
            startActivity(UserListActivity.createIntent(this, UserListActivity.UserListMode.MODE_CHAT_FOLLOWERS))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val MENU_NEW_CHAT = 1
    }
}
