/*
 * Provides a text field that suggests users to mention. As the user types, SearchFilter takes the
 * @-word ending at the cursor and sends it to the mention list API. The response replaces the
 * adapter's users on the main thread and refreshes the dropdown. Tapping a row calls the
 * constructor's listener, which swaps that partial @-word for the chosen account handle; both
 * steps read the field's shared selectionStart.
 */
package com.selvotec.android.commons.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.UserDataModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class MentionsListener : AutoCompleteTextView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // The pick listener rebuilds the text from three parts: the part before the cursor with
        // its last mention replaced, then the part after the cursor, then a space.
        userlistAdapter = UserSearchListAdapter(this.context, { it ->
            val beginning = text.toString().subSequence(0, selectionStart)
            val ending = text.toString().subSequence(selectionStart, text.length)
            var str = beginning.toString()

            //collect the mentions typed before the cursor and replace the last one with the picked handle
            val list = ArrayList<String>()
            val pattern = Pattern.compile("\\B@[a-z.A-Z0-9_]+")
            val matcher = pattern.matcher(str)
            while (matcher.find()) {
                val match = matcher.group()
                list.add(match)
            }
            if (list.isNotEmpty()) {
                val string_to_be_replaced = list[list.size - 1]
                // Example: with "hi @jo" before the cursor and handle john, the last match "@jo"
                // is replaced only where it ends the string, giving "hi @john". If that mention
                // does not end the string, the text stays as it is.
                str = str.replace(Regex(string_to_be_replaced + "$"), "@" + it.accountHandle)
            }
            // Clearing and then appending leaves the cursor at the end of the new text, after the
            // trailing space.
            setText("")
            append(str + ending + ' ')
            dismissDropDown()
        })
        // Setting the adapter makes the field pass typed text to its filter and show its rows in
        // the dropdown.
        this.setAdapter(userlistAdapter)
    }

    inner class UserSearchListAdapter(private val context: Context, val clickListener: (UserDataModel) -> Unit) : BaseAdapter(), Filterable {

        /**
         * setUsers replaces this list whole; it starts empty, so getCount is zero until a search
         * returns.
         */
        private var users: List<UserDataModel> = ArrayList()
        override fun getItem(position: Int): Any {
            return getUser(position)
        }

        fun setUsers(users: List<UserDataModel>) {
            this.users = users
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getFilter(): Filter {
            return SearchFilter()
        }

        @SuppressLint("SetTextI18n")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowView: View
            val viewHolder: ViewHolder
            // Rows are recycled: a new row keeps its ViewHolder in its tag and a reused row reads
            // it back, so findViewById runs once per row.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                rowView = inflater.inflate(R.layout.taggeduser_list_row, parent, false)
                viewHolder = ViewHolder(rowView)
                rowView.tag = viewHolder
            } else {
                rowView = convertView
                viewHolder = rowView.tag as ViewHolder
            }

            val user = getUser(position)
            viewHolder.nameView.text = user.firstName + " " + user.lastName
            viewHolder.emailView.text = user.accountHandle.toString()
            Glide.with(parent.context)
                    .load(user.image)
                    .apply(RequestOptions.placeholderOf(R.drawable.default_profile_image))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .apply(RequestOptions.circleCropTransform())
                    .into(viewHolder.avatarView)

            // The listener is set again on every bind, so a reused row reports the user now at its
            // position.
            rowView.setOnClickListener {
                clickListener.invoke(user)
            }
            return rowView
        }

        override fun getCount(): Int {
            return users.size
        }

        fun getUser(position: Int): UserDataModel {
            return users[position]
        }

        inner class ViewHolder(view: View) {
            val nameView: TextView = view.findViewById(R.id.txtSearchUserName)
            val emailView: TextView = view.findViewById(R.id.txtSearchUserEmail)
            val avatarView: ImageView = view.findViewById(R.id.imgSearchUser)
        }

        inner class SearchFilter : Filter() {

            /**
             * Runs on the filter's worker thread and starts the network search. It returns results
             * with no entries, so publishResults never notifies, and onSearchResponse fills the
             * list later.
             */
            override fun performFiltering(searchString: CharSequence?): Filter.FilterResults {
                searchString?.subSequence(selectionStart, searchString.length)
                val search_text = searchString.toString()
                val beginning = search_text.subSequence(0, selectionStart)

                //get last mention string
                val pattern = Pattern.compile("(@[a-z.A-Z0-9]+)$")
                val matcher = pattern.matcher(beginning)
                var tags = ""
                while (matcher.find()) {
                    tags = matcher.group()
                }
                if (tags.count() > 0) {
                    search(tags.replace("@", ""))
                }
                return Filter.FilterResults()
            }

            override fun publishResults(searchString: CharSequence?, results: Filter.FilterResults) {
                if (results.count > 0) {
                    notifyDataSetChanged()
                }
            }

            /**
             * The request runs on the io scheduler, and its response is handled on the main
             * thread, where the adapter may be changed.
             */
            fun search(keyword: String) {
                ApiUtils.getApiService().getMentionList(keyword)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWithResponse {
                            onSearchResponse(it)
                        }
            }

            private fun onSearchResponse(response: BaseResponse<List<UserDataModel>>) {
                // Codes 200 and -1 both count as success; null data clears the suggestions.
                if (response.errCode == 200 || response.errCode == -1) {
                    setUsers(response.data ?: emptyList())
                    notifyDataSetChanged()
                }
            }
        }
    }

    lateinit var userlistAdapter: UserSearchListAdapter
}
