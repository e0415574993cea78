/*
 * Lists earnings per referral level, one row each showing the level, its user count, rewards and
 * total. onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder, and
 * tapping a row's users area opens the user list for that level.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Model.InviteAndEarnModel.LevelEarning
import com.selvotec.android.R
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoDecimals

class LevelAdapter(
    val context: Context,
    private val alData: MutableList<LevelEarning>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // createHolder only ever builds LevelViewHolder, so this cast holds for every holder this
        // adapter creates.
        bindHolder(holder as LevelViewHolder,position)
    }



    /**
     * viewType is ignored because there is only one row layout.
     */
    fun createHolder(parent: ViewGroup, viewType: Int): LevelViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_invite_and_earn, parent, false)
        return LevelViewHolder(view)
    }

    override fun getItemCount(): Int {
        return alData.size
    }

    @SuppressLint("SetTextI18n")
    fun bindHolder(holder: LevelViewHolder, position: Int) {

        holder.itemView.findViewById<TextView>(Id.txt_level).text = "Level: " + alData[position].level
        // User counts use the compact count format, while rewards and total are shown with two
        // decimals.
        holder.itemView.findViewById<TextView>(Id.txt_users).text = formatCompactCount(alData[position].users)
        holder.itemView.findViewById<TextView>(Id.txt_rewards).text = formatNumberTwoDecimals(alData[position].rewards)
        holder.itemView.findViewById<TextView>(Id.txt_total).text = formatNumberTwoDecimals(alData[position].total)

        // The click handler captures the position from this bind and passes that row's level to
        // UserListActivity in level-users mode.
        holder.itemView.findViewById<RelativeLayout>(Id.rlUsers).setOnClickListener {
            context.startActivity(UserListActivity.createIntent(context, UserListActivity.UserListMode.MODE_LEVEL_USERS, level = alData[position].level))
        }
    }

    class LevelViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
