/*
 * Shows the entries of a MarketPlace's market_place list as cards in a RecyclerView, one card for
 * each entry. getItemViewType picks a layout from each entry's sort: 0 gives the exchange card and
 * any other value gives a market card. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it with the entry's title and values. On every bind, two AppPreferences
 * flags, "isHashTag" and "isExchange", decide whether cards with sort 2 to 4 and the exchange card
 * show their figures and links or a "Coming Soon" label. Taps open TradeActivity with a
 * TAB_POSITION extra, or ManageHashtagActivity, BuyHashtagsActivity or ExchangeLandingActivity,
 * through the context given to the constructor.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Activity.ExchangeLandingActivity
import com.selvotec.android.Activity.General.TradeActivity
import com.selvotec.android.Activity.Hashtag.ManageHashtagActivity
import com.selvotec.android.Activity.Trade.BuyHashtagsActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.MarketPlace
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberFourDecimals
import com.selvotec.android.utils.formatNumberTwoToFourDecimals

/**
 * The MarketPlace may be passed as null, but every method below reads it through !!. The
 * RecyclerView therefore must not ask for a count or a binding until a non-null list is held.
 */
class MarketPlaceAdapter constructor(marketPlace: MarketPlace?, context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Readable from outside, but only the init block assigns it. A new list therefore needs a new
     * adapter instead of a reassignment.
     */
    var marketPlace: MarketPlace? = null
        private set
    /**
     * Set once from the non-null constructor argument, so the context!! reads in the bind code and
     * click handlers cannot fail. It is also the context that starts every activity launched from
     * a card.
     */
    var context: Context? = null
        private set
    /**
     * These two codes are what getItemViewType returns and what onCreateViewHolder matches on.
     * Changing one of them without the other sends an entry to the wrong layout or to the
     * exception branch.
     */
    private var viewTypeMarket: Int = 0
    private val viewTypeExchange: Int = 1

    init {
        this.marketPlace = marketPlace
        this.context = context
    }


    /**
     * Each layout is inflated with attachToRoot false, because the RecyclerView attaches the row
     * itself. Any code other than 0 or 1 ends in the IllegalArgumentException branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        when {
            // Market cards use item_social_mrk_place. That layout must hold every view that
            // onBindViewHolder and clearClickTargets look up for a MarketPlaceViewHolder.
            viewType == viewTypeMarket -> {
                val inflater = LayoutInflater.from(parent.context)
                val v1 = inflater.inflate(R.layout.item_social_mrk_place, parent, false)
                viewHolder = MarketPlaceViewHolder(v1)
            }
            // The exchange card uses its own layout, whose views carry the Itd-prefixed ids read
            // in the ExchangeViewHolder branch of onBindViewHolder.
            viewType == viewTypeExchange -> {
                val inflater = LayoutInflater.from(parent.context)
                val v1 = inflater.inflate(R.layout.item_social_mrk_place_exchange, parent, false)
                viewHolder = ExchangeViewHolder(v1)
            }
            else -> throw IllegalArgumentException("No item supported.")
        }
        return viewHolder
    }

    // Entries with sort 0 are shown as the exchange card, all others as market cards
    override fun getItemViewType(position: Int): Int {
        // For example, an entry with sort 3 gives viewTypeMarket (0) and the market layout, and an
        // entry with sort 0 gives viewTypeExchange (1). A negative sort also counts as a market
        // card, because only exactly 0 selects the exchange layout.
        return if (marketPlace!!.market_place[position].sort != 0) viewTypeMarket else viewTypeExchange
    }

    override fun getItemCount(): Int {
        // The size comes straight from the held list, so an empty list shows no cards and a null
        // MarketPlace fails here on !!.
        return marketPlace!!.market_place.size
    }

    /**
     * A disabled ("Coming Soon") card has no click targets.
     */
    private fun clearClickTargets(itemView: View) {
        // These seven views are looked up by R.id and receive a null listener, which removes any
        // handler an earlier bind attached. Each id must exist in the market layout, or the call
        // on the missing view fails.
        for (id in intArrayOf(R.id.tvAction, R.id.tvSubTitle1, R.id.tvSubTitle2, R.id.tvSubTitle3, R.id.tvValue1, R.id.tvValue2, R.id.tvValue3)) {
            itemView.findViewById<TextView>(id).setOnClickListener(null)
        }
    }

    /**
     * Rebound cards keep the visibility set for an earlier item, because nothing here resets it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both flags are read again on each bind, so a card follows the stored values the next
        // time it is bound, not at the moment a preference changes. "isExchange" falls back to
        // false when nothing is stored, which leaves the exchange card in its Coming Soon state.
        val hasHashTag = AppPreferences.getBoolean2(context!!, "isHashTag")
        val isExchange = AppPreferences.getBooleanWithDefault(context!!, "isExchange", false)
        when (holder) {
            is MarketPlaceViewHolder -> {
                // The sort-1 card ignores both preference flags. It always makes the value group
                // visible and binds its labels, figures and every click target on each bind.
                if (marketPlace!!.market_place[position].sort == 1) {
                    holder.itemView.findViewById<Group>(Id.group).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(Id.tvTitle).text =
                        marketPlace!!.market_place[position].title
                    holder.itemView.findViewById<TextView>(Id.tvAction).text =
                        "Go to image market"
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle1).text =
                        "Bid Sent"
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle2).text =
                        "Bid Received"
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle3).text =
                        "Trades"

                    // Only this branch puts a left-hand drawable on the title. The other market
                    // sorts set the title text only.
                    holder.itemView.findViewById<TextView>(Id.tvTitle)
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_post_2, 0, 0, 0)
                    // value1 to value3 map in order onto the three value views under the three
                    // subtitles, and each passes through formatNumberTwoToFourDecimals before
                    // display.
                    holder.itemView.findViewById<TextView>(Id.tvValue1).text =
                        marketPlace!!.market_place[position].value1.formatNumberTwoToFourDecimals()
                    holder.itemView.findViewById<TextView>(Id.tvValue2).text =
                        marketPlace!!.market_place[position].value2.formatNumberTwoToFourDecimals()
                    holder.itemView.findViewById<TextView>(Id.tvValue3).text =
                        marketPlace!!.market_place[position].value3.formatNumberTwoToFourDecimals()

                    // Each listener captures the bind-time position and reads
                    // market_place[position].sort only when the view is tapped. Its result goes to
                    // addFlags on the Intent that starts TradeActivity.
                    holder.itemView.findViewById<TextView>(Id.tvAction).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            context!!.startActivity(
                                Intent(
                                    context,
                                    TradeActivity::class.java
                                ).addFlags(marketPlace!!.market_place[position].sort)
                                    .putExtra("TAB_POSITION", 0)
                            )
                        }
                    })

                    // The tab mapping is the same for sort 1 and sort 2. The action text and the
                    // second row open TAB_POSITION 0, the first row opens 1, and the third row
                    // opens 2. For example, a tap on tvValue3 starts TradeActivity with
                    // TAB_POSITION 2.
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle1).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            context!!.startActivity(
                                Intent(
                                    context,
                                    TradeActivity::class.java
                                ).addFlags(marketPlace!!.market_place[position].sort)
                                    .putExtra("TAB_POSITION", 1)
                            )
                        }
                    })

                    holder.itemView.findViewById<TextView>(Id.tvValue1).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            context!!.startActivity(
                                Intent(
                                    context,
                                    TradeActivity::class.java
                                ).addFlags(marketPlace!!.market_place[position].sort)
                                    .putExtra("TAB_POSITION", 1)
                            )
                        }
                    })

                    // The second row repeats the action's target, tab 0, rather than a tab of its
                    // own.
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle2).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            context!!.startActivity(
                                Intent(
                                    context,
                                    TradeActivity::class.java
                                ).addFlags(marketPlace!!.market_place[position].sort)
                                    .putExtra("TAB_POSITION", 0)
                            )
                        }
                    })

                    holder.itemView.findViewById<TextView>(Id.tvValue2).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            context!!.startActivity(
                                Intent(
                                    context,
                                    TradeActivity::class.java
                                ).addFlags(marketPlace!!.market_place[position].sort)
                                    .putExtra("TAB_POSITION", 0)
                            )

                        }
                    })

                    // The third row, made up of the title and its value, leads to tab 2, the only
                    // place this adapter asks for that tab.
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle3).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            context!!.startActivity(
                                Intent(
                                    context,
                                    TradeActivity::class.java
                                ).addFlags(marketPlace!!.market_place[position].sort)
                                    .putExtra("TAB_POSITION", 2)
                            )
                        }
                    })

                    holder.itemView.findViewById<TextView>(Id.tvValue3).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View?) {
                            context!!.startActivity(
                                Intent(
                                    context,
                                    TradeActivity::class.java
                                ).addFlags(marketPlace!!.market_place[position].sort)
                                    .putExtra("TAB_POSITION", 2)
                            )
                        }
                    })
                }
                // The sort-2 card sets its title and subtitles before the flag check, so the same
                // labels are written in both the enabled and the Coming Soon state.
                if (marketPlace!!.market_place[position].sort == 2) {
                    holder.itemView.findViewById<TextView>(Id.tvTitle).text =
                        marketPlace!!.market_place[position].title
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle1).text = "Bid Sent"
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle2).text = "Bid Received"
                    holder.itemView.findViewById<TextView>(Id.tvSubTitle3).text = "Trades"
                    // The "Coming Soon" state hides the value group and drops the click targets
                    // an earlier bind may have set on this recycled card.
                    if (!hasHashTag) {
                        holder.itemView.findViewById<Group>(Id.group).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(Id.tvAction).text = "Coming Soon"
                        clearClickTargets(holder.itemView)
                    } else {
                        // This is the enabled hashtag-market state. Showing the group here undoes
                        // the GONE a Coming Soon bind may have left on the same recycled view.
                        holder.itemView.findViewById<Group>(Id.group).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(Id.tvAction).text =
                            "Go to hashtag market"

                        // These use the same formatter and value order as the sort-1 card.
                        holder.itemView.findViewById<TextView>(Id.tvValue1).text =
                            marketPlace!!.market_place[position].value1.formatNumberTwoToFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.tvValue2).text =
                            marketPlace!!.market_place[position].value2.formatNumberTwoToFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.tvValue3).text =
                            marketPlace!!.market_place[position].value3.formatNumberTwoToFourDecimals()

                        // Every listener set in this branch is the same as the sort-1 set:
                        // TradeActivity, with the sort read at tap time and passed to addFlags.
                        // Only the label on tvAction differs.
                        holder.itemView.findViewById<TextView>(Id.tvAction).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        TradeActivity::class.java
                                    ).addFlags(marketPlace!!.market_place[position].sort)
                                        .putExtra("TAB_POSITION", 0)
                                )

                            }
                        })

                        // A tap on the first subtitle or first value opens TAB_POSITION 1,
                        // matching the sort-1 card.
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle1).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        TradeActivity::class.java
                                    ).addFlags(marketPlace!!.market_place[position].sort)
                                        .putExtra("TAB_POSITION", 1)
                                )
                            }
                        })

                        holder.itemView.findViewById<TextView>(Id.tvValue1).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        TradeActivity::class.java
                                    ).addFlags(marketPlace!!.market_place[position].sort)
                                        .putExtra("TAB_POSITION", 1)
                                )
                            }
                        })

                        // The second row opens tab 0 and the third row opens tab 2, as on the
                        // sort-1 card.
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle2).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        TradeActivity::class.java
                                    ).addFlags(marketPlace!!.market_place[position].sort)
                                        .putExtra("TAB_POSITION", 0)
                                )
                            }
                        })

                        holder.itemView.findViewById<TextView>(Id.tvValue2).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        TradeActivity::class.java
                                    ).addFlags(marketPlace!!.market_place[position].sort)
                                        .putExtra("TAB_POSITION", 0)
                                )
                            }
                        })

                        holder.itemView.findViewById<TextView>(Id.tvSubTitle3).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        TradeActivity::class.java
                                    ).addFlags(marketPlace!!.market_place[position].sort)
                                        .putExtra("TAB_POSITION", 2)
                                )
                            }
                        })

                        holder.itemView.findViewById<TextView>(Id.tvValue3).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        TradeActivity::class.java
                                    ).addFlags(marketPlace!!.market_place[position].sort)
                                        .putExtra("TAB_POSITION", 2)
                                )
                            }
                        })
                    }
                }
                // The sort-3 card writes its title on every bind, but it relabels the subtitles
                // and values only when the hashtag flag is set.
                if (marketPlace!!.market_place[position].sort == 3) {
                    holder.itemView.findViewById<TextView>(Id.tvTitle).text =
                        marketPlace!!.market_place[position].title
                    // The disabled state matches sort 2: the group is hidden, the action reads
                    // Coming Soon, and the seven click targets lose their listeners through
                    // clearClickTargets.
                    if (!hasHashTag) {
                        holder.itemView.findViewById<Group>(Id.group).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(Id.tvAction).text = "Coming Soon"
                        clearClickTargets(holder.itemView)
                    } else {
                        // In the enabled state the subtitles read Owned, Last Payout and Lifetime
                        // Earning, and value1 to value3 fill them in that order.
                        holder.itemView.findViewById<Group>(Id.group).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(Id.tvAction).text =
                            "Manage your hashtags"
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle1).text = "Owned"
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle2).text = "Last Payout"
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle3).text =
                            "Lifetime Earning"
                        holder.itemView.findViewById<TextView>(Id.tvValue1).text =
                            marketPlace!!.market_place[position].value1.formatNumberTwoToFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.tvValue2).text =
                            marketPlace!!.market_place[position].value2.formatNumberTwoToFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.tvValue3).text =
                            marketPlace!!.market_place[position].value3.formatNumberTwoToFourDecimals()

                        // Only tvAction gets a listener in this branch. It opens
                        // ManageHashtagActivity without extras and does not read the entry's sort.
                        holder.itemView.findViewById<TextView>(Id.tvAction).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        ManageHashtagActivity::class.java
                                    )
                                )
                            }
                        })
                    }
                }
                // The sort-4 card follows the sort-3 pattern: title always, and labels, figures
                // and the link only when "isHashTag" is true.
                if (marketPlace!!.market_place[position].sort == 4) {
                    holder.itemView.findViewById<TextView>(Id.tvTitle).text =
                        marketPlace!!.market_place[position].title
                    if (!hasHashTag) {
                        holder.itemView.findViewById<Group>(Id.group).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(Id.tvAction).text = "Coming Soon"
                        clearClickTargets(holder.itemView)
                    } else {
                        holder.itemView.findViewById<Group>(Id.group).visibility = View.VISIBLE
                        // The subtitles become Sold, Owners and Current Price, so value3 is shown
                        // under Current Price after formatNumberTwoToFourDecimals.
                        holder.itemView.findViewById<TextView>(Id.tvAction).text = "Buy hashtag now"
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle1).text = "Sold"
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle2).text = "Owners"
                        holder.itemView.findViewById<TextView>(Id.tvSubTitle3).text = "Current Price"
                        holder.itemView.findViewById<TextView>(Id.tvValue1).text =
                            marketPlace!!.market_place[position].value1.formatNumberTwoToFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.tvValue2).text =
                            marketPlace!!.market_place[position].value2.formatNumberTwoToFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.tvValue3).text =
                            marketPlace!!.market_place[position].value3.formatNumberTwoToFourDecimals()

                        // A tap opens BuyHashtagsActivity with a plain Intent. As on the sort-3
                        // card, the subtitle and value views get no listener in this branch.
                        holder.itemView.findViewById<TextView>(Id.tvAction).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        BuyHashtagsActivity::class.java
                                    )
                                )
                            }
                        })
                    }
                }
            }
            is ExchangeViewHolder -> {
                // getItemViewType hands a row to this holder only when its sort is 0. This check
                // therefore passes for every row bound while the list stays unchanged.
                if (marketPlace!!.market_place[position].sort == 0) {
                    // The exchange card's title text and logo are fixed here, so the entry's own
                    // title field is not used for this card.
                    holder.itemView.findViewById<TextView>(Id.ItdtvTitle).text = "Buy & Sell ITD"
                    holder.itemView.findViewById<TextView>(Id.ItdtvTitle)
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_itd_logo, 0, 0, 0)
                    // The exchange card is gated by "isExchange", not "isHashTag". With the
                    // default false, itdgroup is hidden and the action reads Coming Soon.
                    if (!isExchange) {
                        holder.itemView.findViewById<Group>(Id.itdgroup).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(Id.ItdtvAction).text = "Coming Soon"
                    } else {
                        holder.itemView.findViewById<Group>(Id.itdgroup).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(Id.ItdtvAction).text = "Go to exchange"
                        // The action opens ExchangeLandingActivity without extras. The listener is
                        // attached on every enabled bind, so each rebind replaces the previous
                        // one.
                        holder.itemView.findViewById<TextView>(Id.ItdtvAction).setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(v: View?) {
                                context!!.startActivity(
                                    Intent(context, ExchangeLandingActivity::class.java)
                                )
                            }
                        })

                        // The exchange card shows four figures, value1 to value4, and each uses
                        // formatNumberFourDecimals instead of the two-to-four formatter used by
                        // the market cards.
                        holder.itemView.findViewById<TextView>(Id.ItdtvValue1).text =
                            marketPlace!!.market_place[position].value1.formatNumberFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.ItdtvValue2).text =
                            marketPlace!!.market_place[position].value2.formatNumberFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.ItdtvValue3).text =
                            marketPlace!!.market_place[position].value3.formatNumberFourDecimals()
                        holder.itemView.findViewById<TextView>(Id.ItdtvValue4).text =
                            marketPlace!!.market_place[position].value4.formatNumberFourDecimals()
                    }
                }
            }
        }
    }

    /**
     * Neither holder keeps fields; each holder is only a marker of which layout it wraps.
     * onBindViewHolder branches on this type and looks up every view again through findViewById on
     * each bind.
     */
    inner class MarketPlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class ExchangeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
