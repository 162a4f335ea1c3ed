/*
 * Binds the shop layout, which is inflated with no parent. It covers the action and ad buttons, a
 * price label and buy button per coin pack, the unlock-all card, and two included subscription
 * cards. Each card gets its own nested binding whose lookups start at the card's root. Both cards
 * use the ids price and card, so searching from the shop root would return the first match for
 * both.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import mirilor.com.grubl.live.wallpapers3d.R

/** View binding of layout shop (ShopActivity), with its two included subscription cards. */
class ShopBinding private constructor(val root: View) {
    val settingsButton: Button = root.findViewById(R.id.settingsButton)
    val firstActionButton: Button = root.findViewById(R.id.firstActionButton)
    val secondActionButton: Button = root.findViewById(R.id.secondActionButton)
    val thirdActionButton: Button = root.findViewById(R.id.thirdActionButton)
    val rewardAdButton: Button = root.findViewById(R.id.rewardAdButton)
    val adProgress: ProgressBar = root.findViewById(R.id.adProgress)
    val freeTokenFb: Button = root.findViewById(R.id.freeTokenFb)
    val inAppSection: View = root.findViewById(R.id.inAppSection)
    val tokenDescription: TextView = root.findViewById(R.id.tokenDescription)
    /**
     * Price labels and buttons come in pairs, one pair for each coin pack from coins5 to coins250.
     */
    val coins5Price: TextView = root.findViewById(R.id.coins5Price)
    val coins5Button: Button = root.findViewById(R.id.coins5Button)
    val coins10Price: TextView = root.findViewById(R.id.coins10Price)
    val coins10Button: Button = root.findViewById(R.id.coins10Button)
    val coins25Price: TextView = root.findViewById(R.id.coins25Price)
    val coins25Button: Button = root.findViewById(R.id.coins25Button)
    val coins50Price: TextView = root.findViewById(R.id.coins50Price)
    val coins50Button: Button = root.findViewById(R.id.coins50Button)
    val coins125Price: TextView = root.findViewById(R.id.coins125Price)
    val coins125Button: Button = root.findViewById(R.id.coins125Button)
    val coins250Price: TextView = root.findViewById(R.id.coins250Price)
    val coins250Button: Button = root.findViewById(R.id.coins250Button)
    val unlockAllPrice: TextView = root.findViewById(R.id.unlockAllPrice)
    val unlockAllCard: View = root.findViewById(R.id.unlockAllCard)
    val unlockAllButton: Button = root.findViewById(R.id.unlockAllButton)
    /**
     * Found by the include's id, which becomes the id of the included card's root.
     */
    val trialSubscription = TrialSubscriptionBinding(root.findViewById(R.id.trialSubscription))
    val premiumSubscription = PremiumSubscriptionBinding(root.findViewById(R.id.premiumSubscription))

    /** Layout shop_trial_subscription. */
    class TrialSubscriptionBinding(val root: View) {
        val firstHiddenView: View = root.findViewById(R.id.firstHiddenView)
        val secondHiddenView: View = root.findViewById(R.id.secondHiddenView)
        val trialBadge: TextView = root.findViewById(R.id.trialBadge)
        val description: TextView = root.findViewById(R.id.description)
        // Shares its id with the premium card's price; the lookup stays inside this card.
        val price: TextView = root.findViewById(R.id.price)
        val startButton: Button = root.findViewById(R.id.startButton)
        val card: View = root.findViewById(R.id.card)
    }

    /** Layout shop_premium_subscription. */
    class PremiumSubscriptionBinding(val root: View) {
        val hiddenView: View = root.findViewById(R.id.hiddenView)
        /**
         * Found inside the premium card, so it cannot return the trial card's view with the same
         * id.
         */
        val price: TextView = root.findViewById(R.id.price)
        val card: View = root.findViewById(R.id.card)
        val buyButton: Button = root.findViewById(R.id.buyButton)
    }

    /**
     * inflate passes no parent and never attaches, so the caller places root.
     */
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) = ShopBinding(inflater.inflate(R.layout.shop, null, false))
    }
}
