/*
 * Lists keyword entries from a paged source, each row showing the keyword and its interaction
 * count. Tapping a row opens a hashtag screen. AppUtils.accountMode, read at tap time, picks the
 * screen: mode 1 opens ManageHashtagDetailedActivity, any other value opens HashtagActivity. Both
 * screens receive the tapped keyword, with "#" removed, under the extra key "hastagName".
 */
package com.selvotec.android.Adapter

import com.selvotec.android.IdResources.ViewIds
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Activity.Hashtag.ManageHashtagDetailedActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Model.keywordAccountModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

class KeywordAccountAdapter(val baseActivity: BaseActivity) :
    PagedListAdapter<keywordAccountModel.keywordAccountList, RecyclerView.ViewHolder>(
        DIFF_CALLBACK
    ) {
    companion object {
        /**
         * Rows are identified by post_id, so an entry with the same post_id but changed fields
         * keeps its row. Full equality then decides whether that row is rebound.
         */
        private val DIFF_CALLBACK =
            object : DiffUtil.ItemCallback<keywordAccountModel.keywordAccountList>() {
                override fun areItemsTheSame(oldItem: keywordAccountModel.keywordAccountList, newItem: keywordAccountModel.keywordAccountList): Boolean {
                    return (oldItem.post_id == newItem.post_id)
                }

                override fun areContentsTheSame(
                    oldItem: keywordAccountModel.keywordAccountList,
                    newItem: keywordAccountModel.keywordAccountList
                ): Boolean {
                    return oldItem == newItem
                }
            }
    }

    inner class KeywordViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<ConstraintLayout>(ViewIds.consHashtag).setOnClickListener {
                // The mode is checked on every tap rather than when the holder is created, so a
                // mode change also affects rows already on screen.
                if (AppUtils.accountMode == 1) {
                    baseActivity.startActivity(
                        Intent(
                            baseActivity,
                            ManageHashtagDetailedActivity::class.java
                        ).putExtra(
                            "hastagName",
                            getItem(adapterPosition)?.keyword?.replace("#", "")
                        )
                    )
                } else {
                    baseActivity.startActivity(
                        Intent(
                            baseActivity,
                            HashtagActivity::class.java
                        ).putExtra(
                            "hastagName",
                            getItem(adapterPosition)?.keyword?.replace("#", "")
                        )
                    )
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(baseActivity)
            .inflate(R.layout.template_account_keyword, parent, false)
        return KeywordViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItem can return null for a placeholder. The safe calls then pass null as the keyword
        // text, and toString on the null interaction yields the string "null".
        val keywordAccountIndex = getItem(position)
        holder.itemView.findViewById<TextView>(ViewIds.txtKeyword).text =
            keywordAccountIndex?.keyword

        holder.itemView.findViewById<TextView>(ViewIds.txtInteraction).text =
            keywordAccountIndex?.interaction.toString()
    }
}
