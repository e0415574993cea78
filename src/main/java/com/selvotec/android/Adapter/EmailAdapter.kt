/*
 * Lists contacts by e-mail with an avatar and a send button, and sends a referral e-mail for a row
 * when its button is tapped. The adapter holds the list it was built with and a set of addresses
 * whose request got a 200 reply, and binding reads that set so a recycled row shows its own state.
 * A tap passes the row's label and progress views to sendEmail, which runs the request on an IO
 * thread and updates those views on the main thread as the request starts, fails or succeeds. The
 * label text doubles as the state checked before another send is allowed.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selvotec.android.Model.EmailModel
import com.selvotec.android.Model.EmailRespModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class EmailAdapter(
    val context: Context,
    private val alUserData: ArrayList<EmailModel>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Addresses confirmed sent for the adapter's life; a second success for the same address adds
     * nothing new.
     */
    private val sent = HashSet<String>()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindHolder(holder as EmailViewHolder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        inflateHolder(parent, viewType)

    fun inflateHolder(parent: ViewGroup, i: Int): EmailViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_contacts, parent, false)
        return EmailViewHolder(view)
    }

    override fun getItemCount(): Int {
        return alUserData.size
    }

    @SuppressLint("SetTextI18n")
    fun bindHolder(holder: EmailViewHolder, position: Int) {

        val textView = holder.itemView.findViewById(Id.txt_email) as TextView
        textView.text = alUserData[position].email
        // Loading a new url into a recycled view replaces Glide's earlier request for that target.
        Glide.with(context).load(alUserData[position].url)
            .into(holder.itemView.findViewById(Id.ivUserImage) as CircleImageView)
        // A recycled row takes the state of its own e-mail, not of the row it showed before.
        val isSent = alUserData[position].email in sent
        (holder.itemView.findViewById(Id.txt_send) as TextView).apply {
            // "Sent " keeps its trailing space; the tap check accepts only "Send" or "Try again",
            // so tapping a sent row does nothing.
            text = if (isSent) "Sent " else "Send"
            setTextColor(ContextCompat.getColor(context, if (isSent) R.color.colorPrimary else R.color.white))
            setBackgroundColor(ContextCompat.getColor(context, if (isSent) R.color.white else R.color.colorPrimary))
        }
        (holder.itemView.findViewById(Id.pbLoading) as ProgressBar).visibility = View.GONE
        (holder.itemView.findViewById(Id.txt_send) as TextView).setOnClickListener {

            // Only send on the first attempt or after a failed one
            if (((holder.itemView.findViewById(Id.txt_send) as TextView).text == "Send" || (holder.itemView.findViewById(
                        Id.txt_send
                    ) as TextView).text == "Try again") &&
                (holder.itemView.findViewById(Id.pbLoading) as ProgressBar).visibility != View.VISIBLE
            ) {
                // The e-mail and link come from the position captured at bind time, and the two
                // views passed are this row's, so sendEmail updates whatever row holds them when
                // the reply comes.
                sendEmail(
                    alUserData[position].email,
                    alUserData[position].link,
                    holder.itemView.findViewById(Id.txt_send),
                    holder.itemView.findViewById(Id.pbLoading)
                )
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun sendEmail(email: String, link: String, sendView: TextView, progressBar: ProgressBar) {
        // subscribeOn(io) keeps the network call off the main thread and observeOn(main) lets
        // every callback below touch views.
        subscribeWithResponse(
            ApiUtils.getAccountService().sendReferralEmail(email, link).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(object : Consumer<Disposable> {
                    // When the request starts the label turns colorPrimary, the same colour as its
                    // background, so only the spinner shows.
                    override fun accept(t: Disposable) {
                        sendView.setTextColor(
                            ContextCompat.getColor(
                                context,
                                R.color.colorPrimary
                            )
                        )
                        progressBar.visibility = View.VISIBLE
                        // SRC_IN tints the spinner white so it stands out on the primary
                        // background.
                        progressBar.indeterminateDrawable
                            .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    }
                }).doOnError(object : Consumer<Throwable> {
                    // On failure the label reads "Try again" and the spinner hides, which together
                    // let the tap check pass again.
                    override fun accept(t: Throwable) {
                        sendView.text = "Try again"
                        sendView.setTextColor(ContextCompat.getColor(context, R.color.white))
                        progressBar.visibility = View.GONE
                    }
                }).doOnSuccess(object : Consumer<Response<EmailRespModel>> {
                    override fun accept(t: Response<EmailRespModel>) {
                        // The spinner hides on any reply; the label is then chosen below from
                        // errCode.
                        progressBar.visibility = View.GONE
                    }
                })
        ) {
            // Only a 200 reply is shown as sent; any other reply offers "Try again".
            if (it.errCode == 200) {
                // Recording the address makes later binds of this e-mail show "Sent ".
                sent += email
                sendView.text = "Sent "
                sendView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorPrimary
                    )
                )
                sendView.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            } else {
                // The background is not touched here, so the white label stays on the primary
                // background it had before.
                sendView.text = "Try again"
                sendView.setTextColor(ContextCompat.getColor(context, R.color.white))
            }
        }
    }

    /**
     * The holder keeps no view references; each bind and tap looks its views up by id.
     */
    class EmailViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
