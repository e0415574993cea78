/*
 * Shows a paged list of contacts in a RecyclerView and asks for the next page when the user
 * scrolls to the end. A scroll listener set up at construction calls loadMoreListener with page.
 * updateContacts either replaces the list or appends to it, then advances page. showLoading and
 * hideLoading add and remove one null entry that draws as the loading row, and the loading flag
 * stops further requests while it is set. Each contact row shows the name, handle, verified badge
 * and a Glide avatar over a coloured first-letter placeholder, and sends taps to the optional
 * listeners.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds.Id
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.selvotec.android.Model.Contact
import com.selvotec.android.R
import de.hdodenhof.circleimageview.CircleImageView

/**
 * A listener left null makes its tap do nothing. When binding, a showActions of null is treated
 * like false.
 */
class ContactListAdapter(private val recyclerView: RecyclerView,
                         val showActions: Boolean?,
                         private val contactClickListener: ((Contact) -> Unit)? = null,
                         var sendListener: ((String) -> Unit)? = null,
                         var receiveListener: ((String) -> Unit)? = null,
                         var optionListener: ((String) -> Unit)? = null,
                         val deleteListener: ((Contact) -> Unit)? = null,
                         val itemClickListener: ((Contact) -> Unit)? = null,
                         val loadMoreListener: (Int) -> Unit,
                         val hideDelete: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Returned for a null entry in contacts, which is the loading row.
     */
    private val VIEW_TYPE_LOADING = 0

    private val VIEW_TYPE_ITEM = 1
    /**
     * While this is true the scroll listener asks for no page. It is set by showLoading and
     * cleared by hideLoading.
     */
    var loading: Boolean = false
        private set
    /**
     * The next page to request. updateContacts sets it to pageNumber + 1, so after page 1 arrives
     * it is 2.
     */
    var page = 1
    /**
     * When true, scrolling never asks for a page. Only callers set it.
     */
    var loadDisabled = false
    /**
     * Holds at most one null, the loading row. It alone sets the item count and the view types.
     */
    var contacts: MutableList<Contact?>
        private set

    init {
        // Paging on scroll is set up only if the layout manager is a LinearLayoutManager at
        // construction. With any other manager the listener is never added.
        val layoutMManager = recyclerView.layoutManager
        if (layoutMManager is LinearLayoutManager) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val totalCount = layoutMManager.itemCount
                    val lastVisibleItem = layoutMManager.findLastVisibleItemPosition()
                    if (!loadDisabled) {
                        // Example: with 20 rows and row 19 the last visible, 20 <= 20, so page is
                        // requested. onScrolled fires many times, and only the loading flag keeps
                        // the same page from being requested again. An empty list never asks.
                        if (totalCount > 0 && !loading && totalCount <= lastVisibleItem + 1) {
                            loadMoreListener.invoke(page)
                        }
                    }
                }
            })
        }
        contacts = mutableListOf()
    }

    fun showLoading() {
        loading = true
        // A null entry stands for the loading row. It is added in the same posted step that
        // announces it, so the insert notification does not run during a scroll or layout pass
        // and no layout sees the row before its notification.
        recyclerView.post {
            // The check keeps the list to a single loading row even if showLoading is called
            // twice.
            if (!contacts.contains(null)) {
                contacts.add(null)
                notifyItemInserted(contacts.size - 1)
            }
        }
    }

    fun hideLoading() {
        if (loading) {
            // Posted behind the step of showLoading, so the row is added before it is removed.
            recyclerView.post {
                val index = contacts.indexOf(null)
                if (index >= 0) {
                    contacts.removeAt(index)
                    notifyItemRemoved(index)
                }
            }
        }
        // Cleared at once, before the posted removal runs, so scrolling can ask again straight
        // away.
        loading = false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType returns only these two types, so the else branch is reached only by an
        // unexpected type.
        return when (viewType) {
            VIEW_TYPE_LOADING ->
                LoadingViewHolder(
                        LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_loading, parent, false))

            VIEW_TYPE_ITEM ->
                ContactViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_contact_list, parent, false))
            else ->
                throw IllegalArgumentException("Unknown Type")
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (contacts[position] == null)
            VIEW_TYPE_LOADING
        else
            VIEW_TYPE_ITEM
    }

    override fun getItemCount(): Int {
        return contacts.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading row has nothing to bind.
        val item = contacts[position] ?: return
        if (holder is ContactViewHolder) {
            holder.bind(item)
        }
    }

    /**
     * Page 1 replaces the whole list. Any other page appends. Example: updateContacts(items, 3)
     * appends and sets page to 4. Appended items go after any loading row still in the list, and
     * hideLoading finds that row by indexOf wherever it sits.
     */
    fun updateContacts(contacts: List<Contact?>, pageNumber: Int) {
        if (pageNumber != 1) {
            this.contacts.addAll(contacts)
        } else {
            this.contacts.clear()
            this.contacts = contacts.toMutableList()
        }
        this.page = pageNumber + 1
        // The whole list is redrawn, because replacing the list changes every position.
        notifyDataSetChanged()
    }

    inner class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Listeners read the current position on each click, so they follow the row even after
         * items shift. A tap while the position is unknown, as during a removal, is ignored.
         */
        init {
            itemView.findViewById<TextView>(Id.tvContactSend).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                sendListener?.let {
                    // The !! holds because these listeners exist only on contact rows, whose
                    // entries are not null.
                    it(contacts[adapterPosition]!!.username)
                }
            }

            itemView.findViewById<TextView>(Id.tvContactRecieve).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                receiveListener?.let {
                    it(contacts[adapterPosition]!!.username)
                }
            }

            itemView.findViewById<ImageView>(Id.tvContactDelete).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                deleteListener?.let {
                    it(contacts[adapterPosition]!!)
                }
            }

            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                itemClickListener?.let {
                    it(contacts[adapterPosition]!!)
                }
            }

            // A long press opens the contact for editing its note.
            itemView.setOnLongClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnLongClickListener false
                contactClickListener?.invoke(contacts[adapterPosition]!!)
                // The long press is consumed only when a listener exists. Without one, it falls
                // through.
                contactClickListener != null
            }

            itemView.findViewById<TextView>(Id.transactOption).setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                optionListener?.let {
                    // This button passes the contact id, while send and receive pass the username.
                    it(contacts[adapterPosition]!!.id)
                }
            }
        }

        fun bind(item: Contact) {
            // Clearing the recycled view cancels a Glide load still running for the contact bound
            // here before, so its image cannot land on this row.
            val requestManager = Glide.with(itemView)
            requestManager.clear(itemView.findViewById<CircleImageView>(Id.ivUserImage))

            itemView.findViewById<ImageView>(Id.tvContactDelete)
                    .visibility = if (hideDelete) View.GONE else View.VISIBLE


            itemView.findViewById<TextView>(Id.txtUserName).text =
                    "${item.first_name} ${item.last_name}"
            itemView.findViewById<TextView>(Id.txtUserHandle).text = "@${item.username}"

            itemView.findViewById<ConstraintLayout>(Id.const_actions)
                    .visibility = if (showActions == true) View.VISIBLE else View.GONE

            val verify = itemView.findViewById<ImageView>(Id.ivIsUserVerified)
            // The badge shows only when is_verify is exactly 1.
            verify.visibility =   if (item.is_verify == 1) View.VISIBLE else View.GONE
            itemView.findViewById<ImageView>(Id.tvContactDelete).visibility = if (showActions == true) View.VISIBLE else View.GONE

            // The placeholder is set first, so a recycled view never shows the last contact's
            // picture. A blank image keeps it.
            showPlaceholder(item)

            if (item.image.isNotBlank()) {
                // thumbnail(0.5F) first shows a copy at half the resolution while the full image
                // loads.
                Glide.with(itemView.context).load(Uri.parse(item.image))
                        .thumbnail(0.5F)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?,
                                                      model: Any?,
                                                      target: Target<Drawable>?,
                                                      isFirstResource: Boolean): Boolean {
                                showPlaceholder(item)
                                // Returning true tells Glide the failure is handled, so it sets no
                                // error drawable and the placeholder stays.
                                return true
                            }

                            override fun onResourceReady(resource: Drawable?,
                                                         model: Any?,
                                                         target: Target<Drawable>?,
                                                         dataSource: DataSource?,
                                                         isFirstResource: Boolean): Boolean {
                                // INVISIBLE keeps the letter's space in the layout. Returning
                                // false lets Glide put the image into the view.
                                itemView.findViewById<TextView>(Id.txtFirstLetter).visibility =
                                        View.INVISIBLE
                                return false
                            }

                        })
                        .into(itemView.findViewById<CircleImageView>(Id.ivUserImage))
            }
        }

        fun showPlaceholder(item: Contact) {
            itemView.findViewById<TextView>(Id.txtFirstLetter)
                    .visibility = View.VISIBLE
            itemView.findViewById<CircleImageView>(Id.ivUserImage)
                    .setImageDrawable(ColorDrawable(
                            ContextCompat.getColor(itemView.context, R.color.colorPrimary)))
            // take(1) gives an empty string for an empty first name instead of throwing.
            itemView.findViewById<TextView>(Id.txtFirstLetter)
                    .text = item.first_name.take(1)
        }
    }

    /**
     * Holds only the inflated loading layout. onBindViewHolder does nothing for it.
     */
    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
