/*
 * Shows a message that carries a pick. After the base binding it passes the pick and the four
 * click listeners given at construction to PickViewHolderUtils.bindPick. The bound pick is kept so
 * that setMessageViewed can skip locked picks and the remaining-time refresh can redraw the pick's
 * countdown.
 */
package lorvivik.ideappsolutions.com.ui.channels.channel;

import android.view.View;

import lorvivik.ideappsolutions.com.models.Message;
import lorvivik.ideappsolutions.com.models.Pick;
import lorvivik.ideappsolutions.com.ui.picks.PickViewHolderUtils;

public class MessagePickViewHolder extends MessageViewHolder
{
	/**
	 * The pick of the last bound message; null before the first bind or when that message has no
	 * pick.
	 */
	private Pick pick;
	private boolean channelIsFree;
	private PickViewHolderUtils.OnClickListener pickDetailsClickListener;
	private PickViewHolderUtils.OnClickListener pickCorrectClickListener;
	private PickViewHolderUtils.OnClickListener bookieAffiliationLinkClickListener;
	private PickViewHolderUtils.OnClickListener pickReportClickListener;

	/**
	 * The factory in MessageViewHolder always passes false for the menu flag, so pick rows get no
	 * context menu.
	 */
	public MessagePickViewHolder(final View itemView, boolean showTotalViews, boolean crearMenuContextual,
		boolean channelIsFree,
		PickViewHolderUtils.OnClickListener pickDetailsClickListener,
		PickViewHolderUtils.OnClickListener pickCorrectClickListener,
		PickViewHolderUtils.OnClickListener bookieAffiliationLinkClickListener,
		PickViewHolderUtils.OnClickListener pickReportClickListener)
	{
		super(itemView, showTotalViews, crearMenuContextual);

		this.channelIsFree = channelIsFree;
		this.pickDetailsClickListener = pickDetailsClickListener;
		this.pickCorrectClickListener = pickCorrectClickListener;
		this.bookieAffiliationLinkClickListener = bookieAffiliationLinkClickListener;
		this.pickReportClickListener = pickReportClickListener;
	}

	public void bind(final Message message, boolean showUnreadMessages, long totalUnreadMessages)
    {
        super.bind(message, showUnreadMessages, totalUnreadMessages);

		this.pick = message.pick;

        if(pick != null)
		{
			PickViewHolderUtils.bindPick(itemView, pick, channelIsFree,
				pickDetailsClickListener,
				pickCorrectClickListener,
				bookieAffiliationLinkClickListener,
				pickReportClickListener);
		}
    }

	/**
	 * A locked pick (isUnlocked false) is never reported as viewed. With no pick, or with an
	 * unlocked one, the base rule applies: at most one report per bind.
	 */
	public void setMessageViewed(String channelOwnerUid, String channelUid)
	{
		if(pick != null &&
		!pick.isUnlocked)
		{
			return;
		}

		super.setMessageViewed(channelOwnerUid, channelUid);
	}

	/**
	 * Redraws the remaining time of the bound pick's event from the item view; it does nothing
	 * before a pick is bound.
	 */
	public void actualizarTiempoRestanteEvento()
	{
		if(pick != null)
		{
			PickViewHolderUtils.actualizarTiempoRestanteEvento(itemView, pick);
		}
	}
}
